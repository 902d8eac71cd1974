/*
 * Shows, full screen, the fragment of a NavigationHandler passed in the intent; without a handler,
 * or with a handler that has no fragment, it adds nothing itself.
 */
package com.lanmetra.thechurchapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * The activity that hosts the list fragments (their selection action modes start on it). Given a
 * handler under "keyHandlerParcel", it shows that handler's fragment full screen; MainActivity
 * hosts its tabs' fragments itself.
 */
public class FragmentHostActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // on a re-creation the fragment manager restores the fragment itself
        NavigationHandler handler = getIntent().getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        // A missing extra is not an error: subclasses such as MainActivity set their own content
        // after this returns.
        if (savedInstanceState != null || handler == null) {
            return;
        }

        Fragment fragment = handler.getFragment();
        if (fragment != null) {
            // replace on android.R.id.content puts the fragment over the whole window content.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
