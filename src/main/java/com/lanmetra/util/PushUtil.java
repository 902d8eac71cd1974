/*
 * Keeps a per-app-key record of push notification consent and registers the device with Firebase
 * Cloud Messaging. The record is a map from app key to Boolean, saved as JSON in the app's shared
 * preferences. Every read or write reloads it from preferences first and each change is committed
 * back at once, so the static map only caches the stored copy. registerForPush fetches the device
 * token on a background task, stores it, then hands it to updatePushToken, which sends it to the
 * handler's push token URL and, inside a container app, for the root app as well. A server reply
 * is parsed as table data and its navigation items are dispatched.
 */
package com.lanmetra.util;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.util.http.HttpCallback;
import com.lanmetra.util.http.HttpClient;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for managing push notifications
 */
public class PushUtil {
    /**
     * Maps app key to a consent flag: an absent key means never recorded, false is stored just
     * before a prompt is dispatched, and true means registered.
     */
    private static HashMap<String,Boolean> pushRegistry = new HashMap<String,Boolean>();

    private static void loadRegistry() {
        String pushStringJson = TheChurchApp.getPreferences().getString("pushNotificationAppKeyRegistry", null);
        // With nothing stored, the cached map is kept as it is rather than cleared.
        if (pushStringJson == null)
            return;

        pushRegistry = registryGsonBuilder().create().fromJson(pushStringJson, registryType());
    }

    /**
     * Registers if push notifications are supported for the given handler.
     * If the user has previously registered it'll just silently do it again, otherwise it'll prompt
     * the user for permission.
     */
    public static void registerPushIfSupported(AppHandler appHandler) {
        // No registration happens while the root instance has an active showcase handler, or for a
        // null handler or one without push support.
        if (ApplicationInstance.getRootInstance().activeShowcaseHandler != null || appHandler == null || !appHandler.supportsPushNotifications())   //special: don't register push if we're in showcase mode
            return;

        setRegistration(appHandler, true);  //TODO: this is sort of backwards - we record the record before the user has actually assented - what if the user does NOT register?
        if (isPushEnabled(appHandler)) {
            registerForPush(appHandler);
        } else {
            // When appKey is null, nothing was stored above, so isPushEnabled is false and this
            // path runs: the handler is asked to prompt the user.
            Boolean reg = PushUtil.getRegistration(appHandler);
            if (reg == null) {
                //dispatch an event to allow the user to register for push
                PushUtil.setRegistration(appHandler, false);

                appHandler.dispatchPromptForPushNotification();
            }
        }
    }

    public static void updatePushToken(AppHandler appHandler, String token) {
        sendTokenToServer(appHandler, token);

        // In a container app, a child app's token is also sent for the root app; the root itself
        // is sent only once.
        if (ApplicationInstance.getRootInstance().isContainerApp() && appHandler != ApplicationInstance.getRootInstance())
            sendTokenToServer(ApplicationInstance.getRootInstance(), token);    //also update the handler in the "showcase" context
    }

    private static void setRegistration(AppHandler appHandler, boolean registered) {
        if (appHandler == null || appHandler.appKey == null)
            return;

        // Reloading before the put keeps any entries saved since the last load; a null handler or
        // app key is ignored.
        loadRegistry();

        //update the registration for this key
        pushRegistry.put(appHandler.appKey, new Boolean(registered));

        //save the registry
        saveRegistry();
    }

    private static void saveRegistry() {
        Gson gson = registryGsonBuilder().create();
        String pushStringJson = gson.toJson(pushRegistry, registryType());

        SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
        editor.putString("pushNotificationAppKeyRegistry", pushStringJson);
        // commit writes synchronously, so a following loadRegistry reads the change.
        editor.commit();
    }

    public static void registerForPush(AppHandler appHandler) {
        if (appHandler == null || !appHandler.supportsPushNotifications())
            return;

        // Consent is recorded before the token request, so the key counts as enabled even if
        // fetching the token fails.
        setRegistration(appHandler, true);
        if ("YOUR_FCM_SENDER_ID".length() > 0) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Log.d(PushUtil.class.getSimpleName(), "Trying to register for push notifications");

                        FirebaseApp firebaseApp = TheChurchApp.getFirebaseApp();
                        if (firebaseApp == null) {
                            Log.e(PushUtil.class.getSimpleName(), "Failed to register for push notifications: Unable to initialize FCM");
                            return null;
                        }

                        String token = FirebaseInstanceId.getInstance(firebaseApp).getToken();

                        // A null token is logged and is neither stored nor sent.
                        if (token != null) {
                            Log.d(PushUtil.class.getSimpleName(), "Got token=" + token);
                            SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
                            editor.putString("PushDeviceToken", token);
                            editor.commit();

                            updatePushToken(appHandler, token);
                        } else {
                            Log.e(PushUtil.class.getSimpleName(), "Unable to register for push notifications yet: Device token unavailable");
                        }

                    } catch (Exception ex) {
                        Log.e(PushUtil.class.getSimpleName(), "Failed to register for push notifications: " + ex.getMessage());
                    }
                    return null;
                }
            }.execute();
        }
    }

    private static void sendTokenToServer(AppHandler appHandler, String token) {
        if (appHandler == null || appHandler.getPushTokenUrl() == null)
            return;

        // The token and the install id are appended as query parameters to the handler's URL; a
        // handler without that URL is skipped.
        String url = String.format("%s?token=%s&suiid=%s", appHandler.getPushTokenUrl(), token, AppUtil.getInstallId());
        HttpClient httpClient = new HttpClient(new HttpCallback() {
            @Override
            public void onResponse(byte[] body, int statusCode, Map<String, String> headers) {
                TableHandler tableHandler = new TableHandler();
                // Only a 200 reply with a body is used; it is decoded with the platform charset,
                // and items are dispatched only if TableHandler parses it.
                if (statusCode == HttpURLConnection.HTTP_OK && body != null) {
                    String data = new String(body);
                    if (tableHandler.parseJson(data)) {
                        tableHandler.dispatchNavigationItems();
                    }
                }
            }
        });
        httpClient.execute(url);
    }

    private static GsonBuilder registryGsonBuilder() {
        // The instance creator gives Gson a concrete HashMap for the registry's generic type.
        return new GsonBuilder().registerTypeAdapter(registryType(), new InstanceCreator<HashMap<String,Boolean>>() {
            @Override
            public HashMap<String, Boolean> createInstance(Type type) {
                return new HashMap<String, Boolean>();
            }
        });
    }

    public static Boolean getRegistration(AppHandler appHandler) {
        if (appHandler == null || appHandler.appKey == null)
            return null;

        loadRegistry();
        return pushRegistry.get(appHandler.appKey);
    }

    private static Type registryType() {
        return new TypeToken<HashMap<String,Boolean>>(){}.getType();
    }

    public static void unregisterPush(AppHandler appHandler) {
        if (appHandler == null || appHandler.appKey == null)
            return;

        loadRegistry();

        //remove the registration for this key
        pushRegistry.remove(appHandler.appKey);

        //save the registry
        saveRegistry();
    }

    public static boolean isPushEnabled(AppHandler appHandler) {
        Boolean registration = getRegistration(appHandler);
        // A missing record counts as disabled.
        if (registration != null)
            return registration;
        return false;
    }
}
