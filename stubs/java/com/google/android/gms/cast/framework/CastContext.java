/*
 * Stand-in for the Cast framework's com.google.android.gms.cast.framework.CastContext.
 *
 * A simulated Cast network: receivers are added and removed with addDevice/removeDevice (by a test
 * or the driver); each receiver keeps its loaded media, state and position (its RemoteMediaClient)
 * across sessions. The cast state follows: 1 no devices available, 2 not connected, 3 connecting,
 * 4 connected. The options come from the app's OptionsProvider named in the manifest meta-data.
 * There is one per application: a new application (a new app process) starts with a fresh one.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CastContext {

    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    static final int NO_DEVICES_AVAILABLE = 1;
    static final int NOT_CONNECTED = 2;
    static final int CONNECTING = 3;
    static final int CONNECTED = 4;

    private static CastContext sharedInstance;

    private final Context context;
    private final CastOptions castOptions;
    private final SessionManager sessionManager;
    private final List<CastStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<CastDevice> devices = new ArrayList<>();
    private final Map<CastDevice, RemoteMediaClient> receivers = new HashMap<>();
    private int castState = NO_DEVICES_AVAILABLE;

    private CastContext(Context context, CastOptions castOptions) {
        this.context = context;
        this.castOptions = castOptions;
        this.sessionManager = new SessionManager(this);
    }

    public static CastContext getSharedInstance(Context context) {
        synchronized (CastContext.class) {
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            // A call with a different application context replaces the shared instance here,
            // dropping its listeners, devices and receivers; the Cast framework creates its
            // instance once and keeps returning it.
            if (sharedInstance == null || sharedInstance.context != appContext) {
                OptionsProvider provider = optionsProvider(appContext);
                sharedInstance = new CastContext(appContext, provider.getCastOptions(appContext));
            }
            return sharedInstance;
        }
    }

    private static OptionsProvider optionsProvider(Context context) {
        String className = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null)
                className = metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (className == null)
            throw new IllegalStateException("The fully qualified name of the implementation of OptionsProvider must be provided as a metadata in the AndroidManifest.xml with key " + OPTIONS_PROVIDER_CLASS_NAME_KEY + ".");
        try {
            return (OptionsProvider) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to initialize CastContext.", e);
        }
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void addCastStateListener(CastStateListener listener) {
        stateListeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        stateListeners.remove(listener);
    }

    /** The cast state (1 to 4). */
    public int getCastState() {
        return castState;
    }

    public CastOptions getCastOptions() {
        return castOptions;
    }

    /** A receiver appears on the network. */
    public void addDevice(CastDevice device) {
        if (!devices.contains(device))
            devices.add(device);
        updateCastState();
    }

    /** A receiver leaves the network; a session with it ends. */
    public void removeDevice(CastDevice device) {
        CastSession session = sessionManager.getCurrentCastSession();
        if (session != null && session.getCastDevice() == device)
            sessionManager.endCurrentSession(false);
        devices.remove(device);
        updateCastState();
    }

    /** The receivers on the network, in the order they were found. */
    public List<CastDevice> getDevices() {
        return new ArrayList<>(devices);
    }

    /** The media channel of a receiver: its loaded media, state and position. */
    RemoteMediaClient receiverOf(CastDevice device) {
        RemoteMediaClient client = receivers.get(device);
        if (client == null) {
            client = new RemoteMediaClient(context);
            receivers.put(device, client);
        }
        return client;
    }

    void updateCastState() {
        CastSession session = sessionManager.getCurrentCastSession();
        int state;
        if (session != null && session.isConnected())
            state = CONNECTED;
        else if (session != null && session.isConnecting())
            state = CONNECTING;
        else
            state = devices.isEmpty() ? NO_DEVICES_AVAILABLE : NOT_CONNECTED;
        if (state == castState)
            return;
        castState = state;
        for (CastStateListener listener : stateListeners)
            listener.onCastStateChanged(state);
    }
}
