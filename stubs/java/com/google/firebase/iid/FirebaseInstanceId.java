/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId. getToken() gives the push
 * token of this install: made once (a random instance id and secret) for the app's sender id, kept
 * in the app's private preferences, and the same on every later call until the app data is cleared.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseInstanceId {

    private static final String PREFERENCES = "com.google.android.gms.appid";
    private static final Map<FirebaseApp, FirebaseInstanceId> instances = new HashMap<>();

    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        synchronized (instances) {
            FirebaseInstanceId instanceId = instances.get(app);
            if (instanceId == null) {
                instanceId = new FirebaseInstanceId(app);
                instances.put(app, instanceId);
            }
            return instanceId;
        }
    }

    /** The instance id of this install. */
    private String getId() {
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences preferences = preferences();
            String id = preferences.getString("|S|id", null);
            if (id == null) {
                id = randomString(8);
                preferences.edit().putString("|S|id", id).commit();
            }
            return id;
        }
    }

    /** The push token of this install for the app's sender id. */
    public String getToken() {
        // Never null here: Firebase's getToken() gives null until the token has been fetched in
        // the background, while this one makes and stores it on the spot, with no network call.
        String senderId = app.getOptions() != null ? app.getOptions().getGcmSenderId() : null;
        String key = "|T|" + senderId + "|*";
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences preferences = preferences();
            String token = preferences.getString(key, null);
            if (token == null) {
                token = getId() + ":" + randomString(105);
                preferences.edit().putString(key, token).commit();
            }
            return token;
        }
    }

    private SharedPreferences preferences() {
        return app.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String randomString(int bytes) {
        byte[] random = new byte[bytes];
        new SecureRandom().nextBytes(random);
        return Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
