/*
 * An ImageView that adds no behaviour; its three constructors pass straight to ImageView so
 * layouts can inflate it.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView of the splash layout (SplashBinding's image fields).
 */
public class BetterImageView extends ImageView {

    public BetterImageView(Context context) {
        super(context);
    }

    public BetterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BetterImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
