/*
 * Stand-in for ExoPlayer 2's subtitle cue (text.Cue). A cue is a piece of text to show.
 */
package com.google.android.exoplayer2.text;

public class Cue {

    /**
     * Only the text is kept; ExoPlayer's Cue also carries position, line, size and alignment.
     */
    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }
}
