/*
 * Stand-in for the Cast framework's com.google.android.gms.cast.framework.CastSession. A session
 * with one receiver, made by the SessionManager stand-in; the receiver's media client is reachable
 * while it is connected.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {

    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    private static final int DISCONNECTED = 3;

    private final CastDevice device;
    private final RemoteMediaClient receiver;
    private final String applicationId;
    private int state = CONNECTING;

    CastSession(CastDevice device, RemoteMediaClient receiver, String applicationId) {
        this.device = device;
        this.receiver = receiver;
        this.applicationId = applicationId;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return state == CONNECTED ? receiver : null;
    }

    public CastDevice getCastDevice() {
        return device;
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }

    public boolean isConnecting() {
        return state == CONNECTING;
    }

    /** The receiver application this session runs. */
    public String getApplicationId() {
        return applicationId;
    }

    void setConnected() {
        state = CONNECTED;
    }

    void setDisconnected() {
        state = DISCONNECTED;
    }
}
