/*
 * Stand-in for ExoPlayer 2's ui.SubtitleView: setCues(List) sets the cues shown, setUserDefaultStyle()
 * takes the style from the system caption settings, setUserDefaultTextSize() the text size (the system
 * caption font scale times a fraction of the view height).
 * The cues are shown as text, one line each.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.accessibility.CaptioningManager;
import android.widget.TextView;

import com.google.android.exoplayer2.text.Cue;

import java.util.List;

public class SubtitleView extends TextView {

    /** Text size as a fraction of the view height, before the user's font scale. */
    private static final float DEFAULT_TEXT_SIZE_FRACTION = 0.0533f;

    private float textSizeFraction = DEFAULT_TEXT_SIZE_FRACTION;

    public SubtitleView(Context context) {
        this(context, null);
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        setTextColor(Color.WHITE);
    }

    /** Shows the given cues; null or empty clears them. */
    public void setCues(List<Cue> cues) {
        StringBuilder text = new StringBuilder();
        if (cues != null) {
            for (Cue cue : cues) {
                if (cue.text == null)
                    continue;
                if (text.length() > 0)
                    text.append('\n');
                text.append(cue.text);
            }
        }
        // Cues become plain lines at the bottom, with none of the positions, alignment or bitmaps
        // ExoPlayer's view draws.
        setText(text);
    }

    /** Uses the caption style the user chose in the system settings. */
    public void setUserDefaultStyle() {
        CaptioningManager captioningManager = (CaptioningManager) getContext().getSystemService(Context.CAPTIONING_SERVICE);
        CaptioningManager.CaptionStyle style = (captioningManager != null && captioningManager.isEnabled())
                ? captioningManager.getUserStyle() : CaptioningManager.CaptionStyle.DEFAULT;
        // The style's edge type, edge color and window color are not applied here, unlike
        // ExoPlayer's view.
        if (style.hasForegroundColor())
            setTextColor(style.foregroundColor);
        if (style.hasBackgroundColor())
            setBackgroundColor(style.backgroundColor);
        if (style.getTypeface() != null)
            setTypeface(style.getTypeface());
    }

    /** Uses the caption font scale the user chose in the system settings. */
    public void setUserDefaultTextSize() {
        CaptioningManager captioningManager = (CaptioningManager) getContext().getSystemService(Context.CAPTIONING_SERVICE);
        float fontScale = (captioningManager != null && captioningManager.isEnabled())
                ? captioningManager.getFontScale() : 1f;
        textSizeFraction = DEFAULT_TEXT_SIZE_FRACTION * fontScale;
        applyTextSize(getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyTextSize(h);
    }

    private void applyTextSize(int height) {
        if (height > 0)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, height * textSizeFraction);
    }
}
