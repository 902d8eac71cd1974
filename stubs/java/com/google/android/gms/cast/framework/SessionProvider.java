/*
 * Stand-in for the Cast framework's com.google.android.gms.cast.framework.SessionProvider: a
 * provider of sessions of another kind than Cast. The app supplies none.
 */
package com.google.android.gms.cast.framework;

/**
 * Empty here, unlike the Cast framework's class, which declares createSession for subclasses.
 */
public abstract class SessionProvider {
}
