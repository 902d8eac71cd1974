/*
 * Base screen that tracks whether it is resumed, reports itself to TheChurchApp on each resume and
 * pause, and themes the support action bar from the current app instance once creation has
 * finished. Subclasses reach the theming through getActionBarController, which returns null while
 * there is no action bar.
 */
package com.lanmetra.thechurchapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lanmetra.util.ActivityTheme;

/**
 * The common base of the app's screens. It tells TheChurchApp which activity is current, knows
 * whether it is resumed, and themes its action bar with the app instance's colors.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Themes the support action bar; refreshed again whenever a new one is set.
     */
    public class ActionBarController {
        public void refresh() {
            ActivityTheme.applyInstanceTheme(BaseActivity.this);
        }
    }

    private final ActionBarController actionBarController = new ActionBarController();
    private boolean active = false;

    /**
     * True between onResume and onPause.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Null while this screen has no support action bar.
     */
    public ActionBarController getActionBarController() {
        return getSupportActionBar() != null ? actionBarController : null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Theming waits until onPostCreate so a subclass's onCreate has set its content and action
        // bar; before that getSupportActionBar may still be null.
        super.onPostCreate(savedInstanceState);
        if (getActionBarController() != null) {
            getActionBarController().refresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // active is set before TheChurchApp hears of the resume, so anything it calls back already
        // sees isActive() as true.
        active = true;
        TheChurchApp.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
        TheChurchApp.onActivityPause();
    }
}
