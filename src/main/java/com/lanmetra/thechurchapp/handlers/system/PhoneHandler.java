/*
 * Turns its feed URI into a call by passing the number to AppUtil.dialPhone.
 */
package com.lanmetra.thechurchapp.handlers.system;

import android.content.Context;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.AppUtil;

/**
 * Dials the number of its URL ("tel:+1 555 0100" or the bare number).
 */
public class PhoneHandler extends NavigationHandler {

    @Override
    public void navigate(Context context, int option, int target) {
        if (getFeedUri() != null) {
            // The part after the scheme is passed on, so "tel:+1 555 0100" dials "+1 555 0100";
            // without a feed URI nothing happens.
            AppUtil.dialPhone(context, getFeedUri().getSchemeSpecificPart());
        }
    }
}
