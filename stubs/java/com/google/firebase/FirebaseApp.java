/*
 * Stand-in for Firebase's com.google.firebase.FirebaseApp: the app's Firebase instance, made once
 * with initializeApp and then got with getInstance (which throws while there is none).
 */
package com.google.firebase;

import android.content.Context;

/**
 * Keeps only the default app, in one static field, and its application context; Firebase itself
 * also keeps named apps under other names.
 */
public class FirebaseApp {

    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static FirebaseApp defaultApp;

    private final Context applicationContext;
    private final FirebaseOptions options;

    private FirebaseApp(Context applicationContext, FirebaseOptions options) {
        this.applicationContext = applicationContext;
        this.options = options;
    }

    public static FirebaseApp getInstance() {
        synchronized (FirebaseApp.class) {
            if (defaultApp == null)
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
            return defaultApp;
        }
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        synchronized (FirebaseApp.class) {
            if (defaultApp != null)
                throw new IllegalStateException("FirebaseApp name " + DEFAULT_APP_NAME + " already exists!");
            Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            defaultApp = new FirebaseApp(applicationContext, options);
            return defaultApp;
        }
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
