/*
 * Error screen that hosts an ErrorFragment fed with this activity's own intent extras and adds
 * action bar items for Now Playing and Retry. Retry starts MainActivity again for the current app
 * key in a fresh task, so the failed screens below are cleared.
 */
package com.lanmetra.thechurchapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lanmetra.thechurchapp.awakeningyouth.R;
import com.lanmetra.thechurchapp.media.MediaManager;
import com.lanmetra.util.ApplicationInstance;

/**
 * Hosts an ErrorFragment, which reads this intent's extras as its arguments. Unless
 * "showOptionsMenu" is false, the action bar offers Retry, and Now Playing when
 * "showNowPlayingButton" is set.
 */
public class ErrorActivity extends BaseActivity {
    /**
     * Menu.FIRST is a small id that shares the onOptionsItemSelected switch with resource ids such
     * as R.id.nowPlayingButton.
     */
    private static final int MENU_RETRY = Menu.FIRST;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            ErrorFragment fragment = new ErrorFragment();
            // An empty Bundle is used when the intent has no extras, so the fragment always gets
            // arguments.
            fragment.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!getIntent().getBooleanExtra("showOptionsMenu", true)) {
            // Returning false shows no menu at all, neither Retry nor Now Playing.
            return false;
        }

        if (getIntent().getBooleanExtra("showNowPlayingButton", false)) {
            menu.add(Menu.NONE, R.id.nowPlayingButton, Menu.NONE, R.string.nowplaying_button)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        menu.add(Menu.NONE, MENU_RETRY, Menu.NONE, R.string.error_retry).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The items added above are the menu; the superclass result decides whether it is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nowPlayingButton:
                MediaManager.getInstance().showNowPlaying(this);
                return true;

            case MENU_RETRY:
                // the same relaunch as the ErrorFragment's default retry button
                MainActivity.launch(ApplicationInstance.getCurrentInstance().getAppKey().toUpperCase(), this, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
