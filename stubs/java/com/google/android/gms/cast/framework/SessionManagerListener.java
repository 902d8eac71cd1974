/*
 * Stand-in for the Cast framework's com.google.android.gms.cast.framework.SessionManagerListener.
 */
package com.google.android.gms.cast.framework;

/**
 * Callbacks for a session's lifecycle; T has no bound here, while the Cast framework requires T
 * extends Session.
 */
public interface SessionManagerListener<T> {
    void onSessionStarting(T session);

    void onSessionStartFailed(T session, int error);

    void onSessionStarted(T session, String sessionId);

    void onSessionResumed(T session, boolean wasSuspended);

    void onSessionResumeFailed(T session, int error);

    void onSessionEnding(T session);

    void onSessionResuming(T session, String sessionId);

    /** error is 0 when it ended normally */
    void onSessionEnded(T session, int error);

    void onSessionSuspended(T session, int reason);
}
