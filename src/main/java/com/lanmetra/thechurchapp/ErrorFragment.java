/*
 * Shows a full-screen error layout whose image, title, text and optional retry button come from
 * the fragment's arguments. The same filling logic is also offered as static helpers, so any view
 * that uses the error layout's ids can reuse it. onCreateView reads the arguments and passes them
 * to showError, which only changes the parts given a positive resource id.
 */
package com.lanmetra.thechurchapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ViewUtils;

public class ErrorFragment extends HandlerFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout params are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.error, null);

        // populate the UI (according to arguments)
        Bundle bundle = getArguments();
        // Without arguments the layout is returned as inflated, and the options-menu flag is left
        // as it was.
        if (bundle != null) {
            // 0 means no image, because showError skips any id that is not positive.
            int imageResourceId = bundle.getInt("errorBackgroundImage", 0);
            int errorTitleId = bundle.getInt("errorTitleId", R.string.error_default_title);
            int errorTextId = bundle.getInt("errorTextId", R.string.error_default_text);
            boolean showDefaultRetryAction = bundle.getBoolean("showDefaultRetryAction", false);
            View.OnClickListener listener = null;
            if (showDefaultRetryAction) {
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Retry restarts MainActivity in a fresh task, since NEW_TASK plus
                        // CLEAR_TASK drop the current back stack. It passes the current instance's
                        // app key in upper case.
                        MainActivity.launch(ApplicationInstance.getCurrentInstance().getAppKey().toUpperCase(), getContext(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                };
            }

            ErrorFragment.showError(view, imageResourceId, errorTitleId, errorTextId, listener);

            // show the options menu if requested
            setHasOptionsMenu(bundle.getBoolean("showOptionsMenu", true));
        }

        return view;
    }

    /**
     * Same as the five-argument form with no listener, so the button keeps the visibility the
     * layout gives it.
     */
    public static void showError(View view, int imageResourceId, int errorTitleId, int errorTextId) {
        showError(view, imageResourceId, errorTitleId, errorTextId, null);
    }

    public static void showError(View view, int imageResourceId, int errorTitleId, int errorTextId, View.OnClickListener listener) {
        // populate image
        ImageView imageView = view.findViewById(R.id.error_background_image);
        // A missing image view is tolerated; the image is shown only when both a positive id and
        // the view exist.
        if (imageResourceId > 0 && imageView != null) {
            imageView.setImageResource(imageResourceId);
            imageView.setVisibility(View.VISIBLE);
        }

        // populate title and text
        if (errorTitleId > 0) {
            // Strings are resolved through the application context, not the view's context.
            String title = TheChurchApp.getInstance().getResources().getString(errorTitleId);
            ViewUtils.setText(view, R.id.error_title, title, true);
        }
        if (errorTextId > 0) {
            String text = TheChurchApp.getInstance().getResources().getString(errorTextId);
            ViewUtils.setText(view, R.id.error_text, text, true);
        }

        // add button listener if needed
        if (listener != null) {
            // When a listener is passed, the layout must contain R.id.button; this is the only
            // place it is made visible.
            View button = view.findViewById(R.id.button);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(listener);
        }
    }
}
