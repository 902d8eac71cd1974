/*
 * Stand-in for ExoPlayer 2's ui.AspectRatioFrameLayout: a FrameLayout that shrinks one side of its
 * measured size so that it has the aspect ratio (width / height) it was given.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AspectRatioFrameLayout extends FrameLayout {

    private float aspectRatio;

    public AspectRatioFrameLayout(Context context) {
        super(context);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float widthHeightRatio) {
        if (this.aspectRatio != widthHeightRatio) {
            this.aspectRatio = widthHeightRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Always fits, even for a tiny mismatch; ExoPlayer's class has other resize modes and
        // leaves ratios within one percent alone.
        if (aspectRatio <= 0 || width == 0 || height == 0)
            return;
        // Fit: the side that is too long for the ratio is shortened.
        if (aspectRatio > (float) width / height)
            height = (int) (width / aspectRatio);
        else
            width = (int) (height * aspectRatio);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
