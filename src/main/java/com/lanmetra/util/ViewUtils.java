/*
 * Static helpers that inflate layouts, set text, visibility, alpha and text appearance on views,
 * and theme bar layouts with the theming instance's top bar colour. They also read the status bar
 * height and size margins from the screen width. Most helpers do nothing when given a null or
 * mismatched view, so the result of findViewById can be passed straight in. Only animateVisibility
 * moves itself to the UI thread; the others touch views directly and must be called there.
 */
package com.lanmetra.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.databinding.ViewDataBinding;
import android.graphics.Typeface;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * Static view helpers.
 */
public class ViewUtils {

    /**
     * Fade length in milliseconds, the unit ViewPropertyAnimator.setDuration takes.
     */
    private static final long FADE_DURATION = 250;

    /**
     * Inflates without attaching; the parent, when given, only supplies the layout params.
     */
    public static View inflate(int layoutRes, ViewGroup parent, Context context) {
        // Because nothing is attached, the caller must add the returned view to a parent itself.
        return LayoutInflater.from(context).inflate(layoutRes, parent, false);
    }

    /**
     * Sets the text of the TextView with viewId inside root and shows it. With hideWhenEmpty, a
     * null or empty text hides the view (GONE) instead. A missing view is skipped.
     */
    public static void setText(View root, int viewId, String text, boolean hideWhenEmpty) {
        if (root == null)
            return;
        View view = root.findViewById(viewId);
        if (!(view instanceof TextView))
            return;
        ((TextView) view).setText(text);
        // Without hideWhenEmpty the view is always made VISIBLE, even for null text. With it, ""
        // or null gives GONE, which also frees the space the view took.
        view.setVisibility(!hideWhenEmpty || StringUtils.isNotEmpty(text) ? View.VISIBLE : View.GONE);
    }

    /**
     * VISIBLE or GONE. A null view is skipped.
     */
    public static void setVisible(View view, boolean visible) {
        if (view != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Restyles a title text view as body text: the platform body appearance, not bold.
     */
    public static void setBodyStyle(View root, int viewId) {
        View view = root != null ? root.findViewById(viewId) : null;
        if (view instanceof TextView) {
            // Typeface.DEFAULT is set afterwards and replaces whatever typeface the view held, so
            // the result is never bold.
            TextViewCompat.setTextAppearance((TextView) view, android.R.style.TextAppearance_Material_Body1);
            ((TextView) view).setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * Applies a text appearance style to a text view. Null or another kind of view is skipped.
     */
    public static void setTextAppearance(View view, int styleRes) {
        if (view instanceof TextView)
            TextViewCompat.setTextAppearance((TextView) view, styleRes);
    }

    /**
     * Themes a bar layout with the top bar colour of the theming instance. A collapsing toolbar
     * gets it as its status bar scrim and, with contentScrim, as its collapsed (content) scrim;
     * any other layout gets it as its background.
     */
    public static void applyStyle(ViewGroup group, boolean contentScrim) {
        if (group == null)
            return;
        int color = ApplicationInstance.getInstanceForTheming().getTopBarColor();
        if (group instanceof CollapsingToolbarLayout) {
            CollapsingToolbarLayout toolbarLayout = (CollapsingToolbarLayout) group;
            toolbarLayout.setStatusBarScrimColor(color);
            if (contentScrim)
                toolbarLayout.setContentScrimColor(color);
        } else {
            group.setBackgroundColor(color);
        }
    }

    /**
     * The platform's status bar height in px, 0 if it has none.
     */
    public static int getStatusBarHeight() {
        Resources resources = TheChurchApp.getInstance().getResources();
        // The dimension is looked up by name in the platform's "android" package. getIdentifier
        // returns 0 when no such resource exists, which gives a height of 0.
        int resId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resId != 0 ? resources.getDimensionPixelSize(resId) : 0;
    }

    public static void setAlpha(View view, float alpha) {
        if (view != null)
            view.setAlpha(alpha);
    }

    /**
     * Fades the view in (VISIBLE) or out (then GONE) on the activity's UI thread, so it may be
     * called from any thread. A null view or activity is skipped.
     */
    public static void animateVisibility(final View view, final boolean visible, Activity activity) {
        if (view == null || activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancelling first stops a running fade. A cancelled fade-out does not run its end
                // action, so a view that is fading out and is then shown again is not hidden
                // afterwards.
                view.animate().cancel();
                if (visible) {
                    // Only a hidden view restarts from alpha 0. A visible one, say halfway through
                    // a fade-out at alpha 0.5, fades back up from 0.5.
                    if (view.getVisibility() != View.VISIBLE) {
                        view.setAlpha(0f);
                        view.setVisibility(View.VISIBLE);
                    }
                    view.animate().alpha(1f).setDuration(FADE_DURATION);
                } else if (view.getVisibility() == View.VISIBLE) {
                    view.animate().alpha(0f).setDuration(FADE_DURATION).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Gives the binding's root equal left and right margins: the float dimen is a percentage of
     * the screen width, e.g. 5 on a 1080px screen gives 54px each side.
     */
    public static void applyMargins(ViewDataBinding binding, int dimenRes) {
        View root = binding != null ? binding.getRoot() : null;
        // A root with null or non-margin layout params is skipped, since there are no margins to
        // set.
        if (root == null || !(root.getLayoutParams() instanceof ViewGroup.MarginLayoutParams))
            return;
        // Dividing by 100 turns the percentage into a fraction, and Math.round gives whole pixels:
        // 2.5 on a 1080px screen gives 27.
        int margin = Math.round(DeviceUtils.getScreenWidth() * AppUtil.getResourceFloat(dimenRes) / 100f);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
        params.leftMargin = margin;
        params.rightMargin = margin;
        // The params are set again so the parent lays the view out with the new margins.
        root.setLayoutParams(params);
    }
}
