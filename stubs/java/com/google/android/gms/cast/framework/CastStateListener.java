/*
 * Stand-in for the Cast framework's com.google.android.gms.cast.framework.CastStateListener;
 * a(int) is onCastStateChanged in the app's obfuscated Play services build. States: 1 no devices
 * available, 2 not connected, 3 connecting, 4 connected.
 */
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void a(int newState);
}
