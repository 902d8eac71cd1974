/*
 * Stand-in for the Cast framework's com.google.android.gms.cast.framework.CastStateListener.
 * States: 1 no devices available, 2 not connected, 3 connecting, 4 connected.
 */
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
