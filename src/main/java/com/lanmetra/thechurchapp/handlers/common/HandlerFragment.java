/*
 * Base fragment for a screen that shows a navigation handler. Subclasses supply a page id and
 * redraw from the handler in updateContent. onCreate turns on the options menu, so
 * onCreateOptionsMenu can add the app's default action bar items unless showDefaultMenu is false.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;

import com.lanmetra.util.AppUtil;

/**
 * A fragment that shows a {@link NavigationHandler}.
 */
public class HandlerFragment extends Fragment {

    /**
     * Whether onCreateOptionsMenu adds the app's default action bar items.
     */
    public boolean showDefaultMenu = true;

    /**
     * Stays null when the no-argument constructor is used, which is how Android recreates a
     * fragment, so subclasses must allow for a missing handler.
     */
    public NavigationHandler navigationHandler = null;

    public HandlerFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public HandlerFragment(NavigationHandler navigationHandler) {
        super();
        this.navigationHandler = navigationHandler;
    }

    /**
     * Override to give the page id of this screen.
     */
    public int getPageId() {
        return 0;
    }

    /**
     * Override to redraw the content from the handler.
     */
    public void updateContent() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call Android never invokes onCreateOptionsMenu for this fragment, so the
        // default items would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (showDefaultMenu) {
            AppUtil.setupActionBarMenu(menu, getActivity());
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
}
