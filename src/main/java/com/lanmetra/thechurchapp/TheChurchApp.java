/*
 * Application class that holds process-wide static state and helpers: the application context, the
 * activity in front, a session id, the pause time and a deferred permission request. It also gives
 * access to shared preferences for the launch count and analytics. Activities report resume and
 * pause here. onActivityResume replays a permission request that was deferred while no activity
 * was available, and restarts the app through its launch intent if more than 12 hours passed since
 * the last pause. On creation the app registers device headers with HttpUtil, schedules queued
 * uploads for 30 seconds later and initializes casting.
 */
package com.lanmetra.thechurchapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.lanmetra.thechurchapp.api.ApiClient;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.media.MediaManager;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.HttpUtil;
import com.lanmetra.util.Logger;
import com.lanmetra.util.ResourceManager;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.cast.CastUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class TheChurchApp extends Application {
    /**
     * Milliseconds of the last pause, or 0 once an activity has been registered since; 0 disables
     * the restart check.
     */
    private static long pausedAt = 0;
    /**
     * Static, so it starts true in every new process and only clearFirstRun turns it off.
     */
    private static boolean firstRun = true;
    private static Object instanceObject;

    private static String sessionId;

    private static Activity currentActivity;
    private static TheChurchApp instance;
    /**
     * Only one permission can wait at a time; a second deferred request before the next resume
     * replaces the first.
     */
    private static String pendingPermission;
    /**
     * Returns the application object as a Context. It is set in the constructor, so it is
     * available once the Application has been created.
     */
    public static Context getInstance() {
        return instance;
    }

    public static void setCurrentActivity(Context context) {
        // A context that is not an activity does not change the current activity, but it still
        // resets the pause time.
        if (context != null && context instanceof Activity) {
            currentActivity = (Activity)context;
        }
        pausedAt = 0L;
    }

    public TheChurchApp() {
        instance = this;
    }

    public static void setInstanceObject(Object value) {
        instanceObject = value;
    }

    public static void addAnalyticsParams(List<Pair<String, String>> params) {
        SharedPreferences settings = getPreferences();
        // Values come from preferences: the launch count defaults to 0, and the push token to
        // "none" when it was never stored.
        params.add(Pair.create("analytics_launch_count", Integer.toString(settings.getInt("analytics_launch_count", 0))));
        params.add(Pair.create("PushDeviceToken", settings.getString("PushDeviceToken", "none")));
    }

    public static boolean requestPermission(String permission) {
        // special case for fine location
        int requestCode = Manifest.permission.ACCESS_FINE_LOCATION.equalsIgnoreCase(permission) ? 1 : 0;
        // Fine location uses request code 1 and every other permission uses 0, so result handling
        // can tell them apart.
        return requestPermission(permission, requestCode);
    }

    public static boolean requestPermission(String permission, int requestCode) {
        // Returns true only when the permission is already granted. False means a request was
        // shown or deferred, and its outcome arrives later.
        if (hasPermission(permission)) {
            return true;
        } else if (getCurrentActivity() != null) {
            // request permission
            ActivityCompat.requestPermissions(getCurrentActivity(), new String[] {permission}, requestCode);
            return false;
        } else {
            // With no activity to show the dialog, the request is stored and sent from
            // onActivityResume.
            pendingPermission = permission;
            return false;
        }
    }

    public static FirebaseApp getFirebaseApp() {
        FirebaseApp result = null;
        // The exception getInstance throws when no default app exists is swallowed, leaving result
        // null.
        try {
            result = FirebaseApp.getInstance();
        } catch (Exception e) {
        }

        if (result == null) {
            // create a firebase instance
            FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId("YOUR_FIREBASE_APP_ID")
                .setGcmSenderId("YOUR_GCM_SENDER_ID")
                .build();
            FirebaseApp.initializeApp(TheChurchApp.getInstance(), options);
        }

        try {
            // Looked up again after initialization; if this still throws, null is returned.
            result = FirebaseApp.getInstance();
        } catch (Exception e) {
        }

        return result;
    }

    public static List<Header> addAuthorizationHeader(List<Header> headers) {
        boolean hasAuth = false;
        if (headers != null) {
            for (Header header: headers) {
                // The name match is exact and case-sensitive, so a header named "authorization"
                // does not count.
                if ("Authorization".equals(header.getName())) {
                    hasAuth = true;
                    break;
                }
            }
        }
        // The caller's list is not modified. When a bearer token is added, a new list with the old
        // headers plus Authorization is returned; otherwise the same list, possibly null, comes
        // back.
        if (!hasAuth && ApplicationInstance.getRootInstance().getGuestToken() != null) {
            Header authHeader = new BasicHeader("Authorization", String.format("Bearer %s", ApplicationInstance.getRootInstance().getGuestToken()));
            List<Header> newHeaders = new ArrayList<Header>();
            if (headers != null) {
                newHeaders.addAll(headers);
            }
            newHeaders.add(authHeader);
            return newHeaders;
        } else {
            return headers;
        }
    }

    public static void onActivityResume(Context context) {
        // set current activity
        if (context instanceof Activity) {
            currentActivity = (Activity)context;

            // check for pending permission
            if (pendingPermission != null) {
                // Uses the same request-code rule as requestPermission; the pending entry is then
                // cleared so it is sent only once.
                int requestCode = Manifest.permission.ACCESS_FINE_LOCATION.equalsIgnoreCase(pendingPermission) ? 1 : 0;
                ActivityCompat.requestPermissions(currentActivity, new String[] {pendingPermission}, requestCode);
                pendingPermission = null;
            }
        }

        // Example: paused at 08:00 and resumed at 21:00 is 13 hours, more than 43,200,000 ms, so
        // the app restarts; resuming at 19:00, after 11 hours, keeps it running.
        if (pausedAt > 0) {
            long now = AppUtil.getCurrentTimeMillis();
            // if greater than 12 hours, restart
            if ( now - pausedAt > 12 * 60 * 60 * 1000L ) {
                restartApp(context);
            }
        }
    }

    public static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(TheChurchApp.getInstance(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void restartApp(Context context) {
        // Registering the context also zeroes pausedAt, so the next resume does not trigger
        // another restart.
        setCurrentActivity(context);

        ResourceManager.getInstance().release();

        // reset session id
        resetSessionId();

        // fire the launch intent for this package
        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
        if (mStartActivity != null) {
            // CLEAR_TASK discards the existing task, so the launch activity starts on an empty
            // stack. The launch intent already carries NEW_TASK, which CLEAR_TASK needs.
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(mStartActivity);
        }
    }

    public static boolean isDevBuild() {
        return false;
    }

    public static String getSessionId() {
        // Created lazily, so a session id exists even if resetSessionId was never called.
        if (sessionId == null) {
            resetSessionId();
        }
        return sessionId;
    }

    public static void resetSessionId() {
        // The id is the current time in milliseconds as a decimal string, so two resets in the
        // same millisecond give the same id.
        sessionId = Long.toString(System.currentTimeMillis());
    }

    public static SharedPreferences getPreferences() {
        Context ctx = TheChurchApp.getInstance();
        // Every preference helper here uses this private file, whose name comes from a string
        // resource.
        return ctx.getSharedPreferences(ctx.getString(R.string.preferences), MODE_PRIVATE);
    }

    public static void clearFirstRun() {
        firstRun = false;
    }

    public static boolean isFirstRun() {
        return firstRun;
    }

    /**
     * Called from onStop. While the current activity is null, requestPermission defers its request
     * to the next resume.
     */
    public static void onActivityPause() {
        currentActivity = null;
        pausedAt = AppUtil.getCurrentTimeMillis();
    }

    public static void clearState() {
        // clear the instance object
        setInstanceObject(null);

        // clean up the media manager
        MediaManager.cleanUp();
    }

    public static void incrementLaunchCount() {
        Logger.log("TCA", "Incrementing application launches");
        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        // The new count is written with commit, which writes synchronously, so getLaunchCount sees
        // it right away.
        int launches = settings.getInt("analytics_launch_count", 0) + 1;

        // update the number of sessions
        editor.putInt("analytics_launch_count", launches);

        editor.commit();
    }

    public static int getLaunchCount() {
        if (isDevBuild()) {
            // isDevBuild returns false here, so the stored count is returned.
            return 9999;
        }

        return getPreferences().getInt("analytics_launch_count", 0);
    }

    public static void clearAnalyticsData() {
        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        String[] keys = new String[] {
                "analytics_session_start",
                "analytics_session_end",
                "analytics_last_pause",
                "analytics_event_history",
                "analytics_log_post"
        };
        // Only keys that exist are removed; commit applies the removals synchronously.
        for (String key : keys) {
            if (settings.contains(key)) {
                editor.remove(key);
            }
        }

        editor.commit();
    }

    public static Object getInstanceObject() {
        return instanceObject;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static String LOCK_TAG = "LOCK";
    private static String SAP_VERSION_NAME = "3.8.0";

    public static ArrayList<ActionHandler> pendingHandlers = new ArrayList<ActionHandler>();

    private void sendDeviceHeaders() {
        // The offset is in whole hours, truncated toward zero: a +5:30 zone gives 5 and a -3:00
        // zone gives -3. With "%03d00" these become "00500" and "-0300".
        int timezoneOffset = (TimeZone.getDefault().getOffset((new Date()).getTime()) / (1000 * 60 * 60)) % 24;

        HttpUtil.addGlobalHeader(new BasicHeader("sap-app-version", SAP_VERSION_NAME));
        HttpUtil.addGlobalHeader(new BasicHeader("sap-device-language", Locale.getDefault().toString()));
        HttpUtil.addGlobalHeader(new BasicHeader("sap-device-model", Build.MODEL));
        HttpUtil.addGlobalHeader(new BasicHeader("sap-device-os", "Android"));
        HttpUtil.addGlobalHeader(new BasicHeader("sap-device-os-version", Build.VERSION.RELEASE));
        HttpUtil.addGlobalHeader(new BasicHeader("sap-device-type", DeviceUtils.isTablet() ? "tablet" : "handset"));
        HttpUtil.addGlobalHeader(new BasicHeader("sap-device-timezone-offset", String.format("%03d00", timezoneOffset)));
        HttpUtil.addGlobalHeader(new BasicHeader("sap-user-install-id", AppUtil.getInstallId()));


        DisplayMetrics displayMetrics = DeviceUtils.getDisplayMetrics();
        // The short side comes first, so the header is the same in portrait and landscape, e.g.
        // 1080x1920 for both.
        String resolution = String.format("%dx%d", Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels), Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels));
        HttpUtil.addGlobalHeader(new BasicHeader("sap-device-resolution", resolution));

        String packageSource = "undefined";
        // When the package manager reports no installer, "undefined" is sent.
        String installer = getPackageManager().getInstallerPackageName(getPackageName());
        if (installer != null) {
            packageSource = installer;
        }
        HttpUtil.addGlobalHeader(new BasicHeader("sap-package-source", packageSource));

        // add debug headers
        sendDebugHeaders();
    }

    private void sendDebugHeaders() {
        boolean isAppUtilityEnabled = ApiClient.isAppUtilityEnabled();

        // send app utility debug header
        if (isAppUtilityEnabled) {
            // Added only when the app utility is enabled, so its value is always "1".
            HttpUtil.addGlobalHeader(new BasicHeader("sap-app-debug-apputility", isAppUtilityEnabled? "1" : "0"));
        }

        // send branch and commit debug headers if they exist
        if (StringUtils.hasValue("release-3.8.0")) {
            HttpUtil.addGlobalHeader(new BasicHeader("sap-app-debug-branch", "HEAD"));
            HttpUtil.addGlobalHeader(new BasicHeader("sap-app-debug-commit", "release-3.8.0"));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Headers are registered first, before the delayed upload and the casting setup.
        sendDeviceHeaders();
        // transmit queued uploads after 30 seconds
        Handler handler = new Handler();
        // The Handler is created in onCreate on the main thread, so the upload is triggered from
        // that thread 30 seconds after creation.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AsyncDataUploader.transmitQueuedItems();
            }
        }, 30000L);
        CastUtil.initCast();
    }
}
