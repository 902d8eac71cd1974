/*
 * Models an app entry as a navigation handler with its key, home flag and per-state navigation
 * items, all read from JSON. Each prompt shows a dialog on the current activity. When the user
 * confirms, it either registers for push through PushUtil or makes this app the default through
 * ApiClient. Push support and the other capability getters return null or false in this class.
 */
package com.lanmetra.thechurchapp.handlers.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiClient;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationState;
import com.lanmetra.util.PushUtil;

import java.util.HashMap;
import java.util.Locale;

/**
 * Describes one (sub-)app: its key, whether it is the user's home app, its navigation states (such
 * as a loading screen) and the prompts for push opt-in and for "set as home".
 */
public class AppHandler extends NavigationHandler {

    /**
     * The app's navigation items by state name ("loading", ...), each a handler JSON object.
     */
    public static class States extends HashMap<String, JsonElement> {
        /**
         * Null when the state has no item.
         */
        public ActionHandler getNavigationItemForState(NavigationState state) {
            // The key is the lowercased state name, so LOADING is looked up as "loading".
            JsonElement item = get(state.name().toLowerCase(Locale.US));
            // A value that is not a JSON object, such as a string or an array, gives null. An
            // object is wrapped as a one-element JSON array string before it is passed to
            // CreateHandler.
            return (item != null && item.isJsonObject()) ? ActionHandler.CreateHandler("[" + item + "]") : null;
        }
    }

    @Expose public String appKey;

    @SerializedName("is_home")
    @Expose public boolean isHome;

    @Expose public States states;

    /**
     * Only an app's own instance knows its push token url.
     */
    public String getPushTokenUrl() {
        return null;
    }

    public boolean supportsPushNotifications() {
        // Returns false whenever getPushTokenUrl returns null, which in this class it always does.
        return getPushTokenUrl() != null;
    }

    public DisplayOptions getDisplayOptions() {
        return null;
    }

    public boolean getGeoTriggerEnabledState() {
        return false;
    }

    public boolean isLaunchedFromNetworkApp() {
        return false;
    }

    /**
     * Asks the user whether this app may send push notifications, and registers if so.
     */
    public void dispatchPromptForPushNotification() {
        prompt(R.string.push_prompt, new Runnable() {
            @Override
            public void run() {
                PushUtil.registerForPush(AppHandler.this);
            }
        });
    }

    /**
     * Asks the user whether this app should become the home app, and makes it so if yes.
     */
    public void dispatchPromptForSetAsHome() {
        prompt(R.string.set_as_home_prompt, new Runnable() {
            @Override
            public void run() {
                ApiClient.setDefaultApp(AppHandler.this);
            }
        });
    }

    /**
     * Shows the question on the current activity; without one there is nobody to ask.
     */
    private void prompt(int messageId, final Runnable onAccept) {
        // Without a current activity no dialog can be shown, so the question is dropped and
        // onAccept never runs.
        Activity activity = TheChurchApp.getCurrentActivity();
        if (activity == null) {
            return;
        }
        // Only the OK button runs onAccept; Cancel has no listener and just dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(getTitle())
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onAccept.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
