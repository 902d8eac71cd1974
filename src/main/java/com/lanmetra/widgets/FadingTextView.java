/*
 * Sets a TextView to one line, no ellipsis and a horizontal fading edge in every constructor.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line title that fades out at its edge instead of ending in an ellipsis when it is too
 * long.
 */
public class FadingTextView extends TextView {

    public FadingTextView(Context context) {
        super(context);
        init();
    }

    public FadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FadingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs after the superclass constructor has read the XML attributes, so these settings
     * override any singleLine or ellipsize given in a layout.
     */
    private void init() {
        setSingleLine(true);
        setEllipsize(null);
        setHorizontalFadingEdgeEnabled(true);
    }
}
