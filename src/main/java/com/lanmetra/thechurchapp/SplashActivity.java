/*
 * Entry screen that prepares each launch and then routes it. It logs the display, clears
 * per-session analytics and starts a new session id. On handsets it either opens the app utility
 * screen or resolves an incoming link and starts MainActivity; tablets get a phone-only error
 * screen. An https link with no direct SAP handler is probed with a HEAD request, and a short-URL
 * response header leads to a second request whose content is parsed as the link to queue. Each
 * routing path finishes this activity so it is not left behind the next screen.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.lanmetra.thechurchapp.api.ApiClient;
import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.HttpUtil;
import com.lanmetra.util.Logger;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.http.HttpCallback;
import com.lanmetra.util.http.HttpClient;
import com.lanmetra.util.http.HttpOptions;
import com.lanmetra.util.http.UrlTracker;

import java.util.Map;

public class SplashActivity extends Activity {

    private void initApp() {
        logDeviceInfo();

        getWindow().setFormat(PixelFormat.RGBA_8888);

        // clear analytics data left from the previous session
        TheChurchApp.clearAnalyticsData();
        // Every splash launch gets a new session id, so analytics from here on belong to a fresh
        // session.
        TheChurchApp.resetSessionId();
    }

    private void logDeviceInfo() {
        Logger.log("SplashActivity", getPackageName());
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Logged as width x height in the current orientation, e.g. 1080x1920 on a portrait
        // handset.
        Logger.log("SplashActivity", metrics.widthPixels + "x" + metrics.heightPixels);
        Logger.log("SplashActivity", metrics.toString());
    }

    private void launchAppUtility() {
        // Skips starting the app utility screen when this activity is already finishing.
        if (!isFinishing()) {
            // launch the app utility
            Intent appUtilityIntent = new Intent(this, AppUtilityActivity.class);
            // CLEAR_TOP removes any activities above an existing app utility instance in the task.
            appUtilityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(appUtilityIntent);
            finish();
        }
    }

    private void showPhoneOnlyError() {
        Intent intent = new Intent(this, ErrorActivity.class);
        intent.putExtra("showOptionsMenu", false);
        // These extras use the same keys ErrorFragment reads from its arguments.
        intent.putExtra("errorTitleId", R.string.empty_string);
        intent.putExtra("errorTextId", R.string.error_phoneonly);
        // NO_HISTORY keeps the error screen out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void handleDeepLink() {
        if (isFinishing()) {
            return;
        }

        // Registering this activity also zeroes TheChurchApp's pause time, so the 12-hour restart
        // check does not count the time before this launch.
        TheChurchApp.setCurrentActivity(this);

        Intent intent = getIntent();
        Uri uri = intent.getData();

        // handle SAP links first
        if (uri != null) {
            // A link that maps straight to a SAP handler is queued without any network call; other
            // links are probed only when their scheme is https.
            final ActionHandler sapActionHandler = NavigationHandler.getSapHandlerFromUri(uri);
            final Uri nativeUrl = uri;
            if (sapActionHandler != null) {
                NavigationHandler.queueSapHandler(sapActionHandler);
            } else if ("https".equals(uri.getScheme())) {
                // no SAP action, make a head request and look for the SAP-SHORT-URL header - if present, handle that URL
                HttpOptions options = new HttpOptions();
                options.method = "HEAD";

                HttpClient client = new HttpClient(new HttpCallback() {
                    @Override
                    public void onResponse(String content) {
                        ActionHandler actionHandler = NavigationHandler.getSapHandlerFromUri(StringUtils.parseUri("SplashActivity", content));
                        if (actionHandler != null) {
                            UrlTracker.track(nativeUrl.toString());

                            // queue the action handler
                            NavigationHandler.queueSapHandler(actionHandler);
                        }
                    }

                    @Override
                    public void onResponse(byte[] content, int responseCode, Map<String, String> headers) {
                        // A missing header map, a missing header or a value that does not parse
                        // gives null, and nothing more happens.
                        Uri shortLink = StringUtils.parseUri("SplashActivity", headers != null ? headers.get("X-Sap-Short-Url") : null);
                        // Error status codes are ignored even when the response carries the
                        // header.
                        if (!HttpUtil.isErrorStatus(responseCode) && shortLink != null) {
                            HttpClient client = new HttpClient(new HttpCallback() {
                                @Override
                                public void onResponse(String content) {
                                    ActionHandler actionHandler = NavigationHandler.getSapHandlerFromUri(StringUtils.parseUri("SplashActivity", content));
                                    if (actionHandler != null) {
                                        UrlTracker.track(shortLink.toString());

                                        // queue the action handler
                                        NavigationHandler.queueSapHandler(actionHandler);
                                    }
                                }
                            });
                            // The short link is requested with the same HEAD options. The string
                            // callback parses the content as a URI and queues a handler only if
                            // one maps to it, tracking the short link rather than the original
                            // URL.
                            client.execute(shortLink.toString(), null, options);
                        }
                    }
                });
                client.execute(uri.toString(), null, options);
            }
        }

        // start the main activity
        MainActivity.launch("FRVBDN", this, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // MainActivity is started on every path that reaches this point, whether or not a SAP
        // handler was found, and then the splash closes.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initApp();

        // Handsets are locked to portrait, either way up via the sensor; tablets never reach the
        // app utility or link handling.
        if (!DeviceUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

            if (ApiClient.isAppUtilityEnabled()) {
                launchAppUtility();
                // Returning here means the incoming link is not handled while the app utility is
                // enabled.
                return;
            }

            handleDeepLink();
        } else {
            showPhoneOnlyError();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the current activity and records the pause time that TheChurchApp compares on the
        // next resume.
        TheChurchApp.onActivityPause();
    }
}
