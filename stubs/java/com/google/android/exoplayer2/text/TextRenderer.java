/*
 * Stand-in for ExoPlayer 2's text renderer (text.TextRenderer). Only its output interface is used:
 * a player hands each change of the current cues to its outputs.
 */
package com.google.android.exoplayer2.text;

import java.util.List;

public class TextRenderer {

    /** Text output: receives the cues to show now. */
    public interface Output {
        void onCues(List<Cue> cues);
    }
}
