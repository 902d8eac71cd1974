/*
 * Stand-in for ExoPlayer 2's subtitle cue (text.Cue), under the name the app's (obfuscated)
 * ExoPlayer build gives it: com.google.android.exoplayer2.i.b_2. A cue is a piece of text to show.
 */
package com.google.android.exoplayer2.i;

public class b_2 {

    public final CharSequence text;

    public b_2(CharSequence text) {
        this.text = text;
    }
}
