/*
 * Stand-in for the Cast framework's com.google.android.gms.cast.framework.SessionManager.
 *
 * The user's route choice comes as startSession(CastDevice) (the cast button, a test or the
 * driver): the session is connecting at once and connected on the next main-looper turn.
 * endCurrentSession(stopCasting) ends it and, if asked, stops the receiver's media.
 */
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {

    private final CastContext castContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
    private CastSession currentSession;

    SessionManager(CastContext castContext) {
        this.castContext = castContext;
    }

    @SuppressWarnings("unchecked")
    public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        // Only listeners registered for CastSession are kept; any other class is dropped without
        // error and the listener is never called, whereas the Cast framework also reports Cast
        // sessions to listeners registered for the Session base class.
        if (sessionClass == CastSession.class)
            listeners.add((SessionManagerListener<CastSession>) listener);
    }

    public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /** Starts a session with the receiver; a running session is ended first. */
    public void startSession(CastDevice device) {
        if (currentSession != null)
            endCurrentSession(false);
        final CastSession session = new CastSession(device, castContext.receiverOf(device),
                castContext.getCastOptions() != null ? castContext.getCastOptions().getReceiverApplicationId() : null);
        currentSession = session;
        castContext.updateCastState();
        for (SessionManagerListener<CastSession> l : listeners)
            l.onSessionStarting(session);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (currentSession != session)
                    return;
                session.setConnected();
                castContext.updateCastState();
                String sessionId = UUID.randomUUID().toString();
                for (SessionManagerListener<CastSession> l : listeners)
                    l.onSessionStarted(session, sessionId);
            }
        });
    }

    /** Ends the current session; with stopCasting the receiver stops its media. */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null)
            return;
        for (SessionManagerListener<CastSession> l : listeners)
            l.onSessionEnding(session);
        RemoteMediaClient receiver = session.getRemoteMediaClient();
        if (stopCasting && receiver != null)
            receiver.stop();
        session.setDisconnected();
        currentSession = null;
        castContext.updateCastState();
        for (SessionManagerListener<CastSession> l : listeners)
            l.onSessionEnded(session, 0);
    }
}
