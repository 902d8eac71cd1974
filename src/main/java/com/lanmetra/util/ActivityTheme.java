package com.lanmetra.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.mediarouter.R;
import android.view.View;
import android.view.ViewGroup;

public class ActivityTheme {

    /***************************************************
     * Public
     ***************************************************/

    public static void applyInstanceTheme(Activity activity) {
        // Try to apply the theme of an associated app instance (if one exists in the intent)
        ApplicationInstance assoc = AppUtil.getInstanceFromIntent(activity);
        // When the associated instance is the current one, the default theming instance is used
        // instead.
        if (assoc == null || ApplicationInstance.getCurrentInstance() == assoc) {
            ActivityTheme.applyDefaultTheme(activity);
        }
        else {
            // A null rootView makes the views be looked up on the whole activity.
            applyInstanceColor(activity, null, assoc);
        }
    }

    public static void applyThemeToView(Activity activity, ViewGroup rootView) {
        // Apply the theme of the instance used for theming; an associated instance is not used here.
        ActivityTheme.applyInstanceColor(activity, rootView, ApplicationInstance.getInstanceForTheming());
    }

    public static void applyBackgroundColor(Activity activity, ViewGroup rootView, int color) {
        // action_bar_container comes from the support library's resources and app_bar from the
        // app's own.
        int[] ancestralLayoutIds = new int[] { R.id.action_bar_container, com.lanmetra.thechurchapp.awakeningyouth.R.id.app_bar };
        boolean foundActionBar = false;

        // Apply color to our known layout views so they mesh
        if (color != 0) {
            for (int layoutId : ancestralLayoutIds) {
                View layout;
                if (rootView != null) {
                    layout = rootView.findViewById(layoutId);
                }
                else {
                    layout = activity.findViewById(layoutId);
                }

                if (layout != null) {
                    layout.setBackgroundColor(color);
                    if (layoutId == R.id.action_bar_container) {
                        foundActionBar = true;
                    }
                }
            }
        }

        // Apply color to window, for slide transitions and such
        ColorDrawable windowDrawable = (foundActionBar) ?
                new ColorDrawable(color)
                : null;
        activity.getWindow().setBackgroundDrawable(windowDrawable);

        // If we both got our window prepared and we're above Lollipop, prep the task description too
        if (foundActionBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription("Example Church",
                    null,
                    color);
            activity.setTaskDescription(taskDescription);
        }
    }

    /**
     * A null instance leaves the views and the window unchanged.
     */
    public static void applyInstanceColor(Activity activity, ViewGroup rootView, ApplicationInstance instance) {
        if (instance == null) {
            return;
        }

        int topBarColor = instance.getTopBarColor();
        // When ColorUtil.isDistinct reports the top bar color as not distinct from white, black is
        // used instead.
        int color = (!ColorUtil.isDistinct(topBarColor, Color.WHITE)) ? Color.BLACK : topBarColor;
        applyBackgroundColor(activity, rootView, color);
    }

    public static void applyDefaultTheme(Activity activity) {
        applyThemeToView(activity, null);
    }

}
