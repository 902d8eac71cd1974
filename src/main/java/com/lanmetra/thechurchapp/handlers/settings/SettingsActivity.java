/*
 * Hosts the settings screen in its own activity. The handler arrives in the intent, and the screen
 * is a SettingsFragment placed over the whole content area. The toolbar's home button closes the
 * activity.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.os.Bundle;
import android.view.MenuItem;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Shows the SettingsFragment of the handler passed under "keyHandlerParcel". The fragment brings
 * the collapsing toolbar and sets it as the action bar, so the theme has none.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // on a re-creation the fragment manager restores the fragment itself
        if (savedInstanceState != null) {
            return;
        }

        // With no handler in the intent, the activity stays empty rather than failing.
        NavigationHandler handler = getIntent().getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        if (handler != null) {
            // Replacing android.R.id.content puts the fragment in place of the activity's whole
            // content view, so no layout of its own is needed.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment(handler)).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // the toolbar's up arrow
        if (item.getItemId() == android.R.id.home) {
            // Closing the activity returns to whatever opened it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
