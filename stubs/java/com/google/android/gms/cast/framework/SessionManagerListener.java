/*
 * Stand-in for the Cast framework's com.google.android.gms.cast.framework.SessionManagerListener,
 * with the member names of the app's obfuscated Play services build (the meaning of each as the
 * SessionManager stand-in calls it).
 */
package com.google.android.gms.cast.framework;

public interface SessionManagerListener<T> {
    /** onSessionStarting */
    void a(T session);

    /** onSessionStartFailed, with the error code */
    void a(T session, int error);

    /** onSessionStarted, with the session id */
    void a(T session, String sessionId);

    /** onSessionResumed */
    void a(T session, boolean wasSuspended);

    /** onSessionResumeFailed */
    void c(T session, int error);

    /** onSessionEnding */
    void b(T session);

    /** onSessionResuming */
    void b(T session, String sessionId);

    /** onSessionEnded, with the error code (0 when it ended normally) */
    void b(T session, int error);

    /** onSessionSuspended, with the reason */
    void d(T session, int reason);
}
