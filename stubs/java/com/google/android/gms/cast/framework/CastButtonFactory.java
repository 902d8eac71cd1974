/*
 * Stand-in for the Cast framework's com.google.android.gms.cast.framework.CastButtonFactory.
 *
 * Makes the menu item the cast button (as the media router's action provider would): it shows
 * while receivers are on the network (cast state other than 1) and follows the cast state for as
 * long as the menu lives. A tap starts a session with the first receiver found, or ends the running
 * session (stopping the receiver's media).
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.CastDevice;

import java.lang.ref.WeakReference;
import java.util.List;

public class CastButtonFactory {

    /**
     * Returns nothing here, whereas the Cast framework's setUpMediaRouteButton returns the menu
     * item it set up.
     */
    public static void setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item == null)
            throw new IllegalArgumentException("menu doesn't contain a menu item whose ID is " + menuResourceId + ".");
        final CastContext castContext = CastContext.getSharedInstance(context);
        final WeakReference<MenuItem> itemRef = new WeakReference<>(item);
        castContext.addCastStateListener(new CastStateListener() {
            @Override
            public void onCastStateChanged(int newState) {
                MenuItem button = itemRef.get();
                if (button == null)
                    castContext.removeCastStateListener(this);
                else
                    button.setVisible(newState != CastContext.NO_DEVICES_AVAILABLE);
            }
        });
        item.setVisible(castContext.getCastState() != CastContext.NO_DEVICES_AVAILABLE);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                SessionManager sessionManager = castContext.getSessionManager();
                if (sessionManager.getCurrentCastSession() != null) {
                    sessionManager.endCurrentSession(true);
                } else {
                    List<CastDevice> devices = castContext.getDevices();
                    if (!devices.isEmpty())
                        sessionManager.startSession(devices.get(0));
                }
                return true;
            }
        });
    }
}
