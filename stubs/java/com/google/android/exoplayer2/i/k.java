/*
 * Stand-in for ExoPlayer 2's text renderer (text.TextRenderer), under the name the app's
 * (obfuscated) ExoPlayer build gives it: com.google.android.exoplayer2.i.k. Only its output
 * interface is used: a player hands each change of the current cues to its outputs.
 */
package com.google.android.exoplayer2.i;

import java.util.List;

public class k {

    /** Text output (TextRenderer.Output): receives the cues to show now. */
    public interface a_2 {
        void a(List<b_2> cues);
    }
}
