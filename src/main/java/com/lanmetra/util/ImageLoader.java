/*
 * Gives list cells a tinted logo placeholder that sits behind their image and is reused across
 * calls, and sizes every ImageView in a cell's view tree, recursing through nested groups. Both
 * work directly on the views' layout params.
 */
package com.lanmetra.util;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.util.presenter.Presenter;

/**
 * View-side helpers for image loading.
 */
public class ImageLoader {

    /** Tag of the placeholder showLogoLoader adds, so a second call reuses it. */
    private static final String LOGO_LOADER_TAG = "logoLoader";

    /**
     * Shows the app logo, tinted with colorInt, centred in a width x height area at the back of
     * the container, as the placeholder while the container's image loads. The image drawn over
     * it hides it.
     */
    public static void showLogoLoader(Presenter presenter, ViewGroup container, int width, int height, int colorInt) {
        if (container == null)
            return;

        // Searches the container's whole view tree, so repeated calls for the same container find
        // the placeholder and reuse it instead of stacking new ones.
        ImageView logo = container.findViewWithTag(LOGO_LOADER_TAG);
        if (logo == null) {
            logo = new ImageView(container.getContext());
            logo.setTag(LOGO_LOADER_TAG);
            logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Index 0 puts the logo first among the children, so it is drawn first and later
            // children cover it.
            container.addView(logo, 0, new ViewGroup.LayoutParams(width, height));
        } else {
            ViewGroup.LayoutParams params = logo.getLayoutParams();
            // Reused views get the new size, since a cell may be laid out at a different size than
            // before.
            params.width = width;
            params.height = height;
            logo.setLayoutParams(params);
        }
        logo.setImageDrawable(ContextCompat.getDrawable(container.getContext(), AppUtil.getActionBarIconResId()));
        // Every call sets the tint again, so a reused logo takes the latest colour.
        logo.setColorFilter(colorInt);
    }

    /**
     * Sizes the image views of a list item to w x h px, e.g. a grid cell's album art to the
     * cell's base width. Other views keep their size.
     */
    public static void resize(ListDisplayOptions displayOptions, View view, int w, int h) {
        if (view instanceof ImageView) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Layout params are only replaced when the size differs, so an unchanged size causes
            // no new layout pass. An ImageView without layout params is skipped.
            if (params != null && (params.width != w || params.height != h)) {
                params.width = w;
                params.height = h;
                view.setLayoutParams(params);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first over all descendants, so image views nested at any depth are resized to
            // the same w x h.
            for (int i = 0; i < group.getChildCount(); i++)
                resize(displayOptions, group.getChildAt(i), w, h);
        }
    }

    /**
     * A null view is skipped.
     */
    public static void setVisibility(View view, int visibility) {
        if (view != null)
            view.setVisibility(visibility);
    }
}
