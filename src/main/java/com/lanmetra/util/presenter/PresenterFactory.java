/*
 * Builds Presenters from a fragment or a context; each call makes a new Presenter bound to that
 * context.
 */
package com.lanmetra.util.presenter;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Makes Presenters.
 */
public class PresenterFactory {

    /**
     * A presenter bound to the fragment's context.
     */
    public static Presenter create(Fragment fragment) {
        return new Presenter(fragment.getContext());
    }

    public static Presenter fromContext(Context context) {
        return new Presenter(context);
    }
}
