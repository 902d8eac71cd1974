/*
 * Extends TextView with one switch, setFadingEdge, that turns the horizontal or vertical fading
 * edge on and the ellipsis off.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose overflowing text can fade out at its edges instead of ending in an ellipsis.
 */
public class TypefaceTextView extends TextView {

    public enum FadingEdge { NONE, HORIZONTAL, VERTICAL }

    public TypefaceTextView(Context context) {
        super(context);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A fading edge replaces the ellipsis on that axis; NONE turns both off.
     */
    public void setFadingEdge(FadingEdge edge) {
        setHorizontalFadingEdgeEnabled(edge == FadingEdge.HORIZONTAL);
        setVerticalFadingEdgeEnabled(edge == FadingEdge.VERTICAL);
        // NONE leaves the current ellipsize setting as it is, so switching back does not restore
        // an ellipsis.
        if (edge != FadingEdge.NONE)
            setEllipsize(null);
    }
}
