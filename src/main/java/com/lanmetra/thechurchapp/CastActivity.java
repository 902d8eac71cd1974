/*
 * Shows the playlist that CastUtil rebuilds from the remote media as one full-screen fragment, or
 * closes at once when there is none.
 */
package com.lanmetra.thechurchapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.cast.CastUtil;

/**
 * The expanded Cast controller: the player screen for the playlist rebuilt from the media loaded on
 * the receiver. Without Cast media it closes at once.
 */
public class CastActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On re-creation the fragment manager restores the fragment, so a second one is not added.
        if (savedInstanceState != null) {
            return;
        }

        ActionHandler handler = CastUtil.buildPlaylistHandler();
        // Only a NavigationHandler can supply a fragment; any other handler, or null, ends the
        // screen.
        Fragment fragment = (handler instanceof NavigationHandler) ? ((NavigationHandler) handler).getFragment() : null;
        if (fragment == null) {
            finish();
            return;
        }
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
