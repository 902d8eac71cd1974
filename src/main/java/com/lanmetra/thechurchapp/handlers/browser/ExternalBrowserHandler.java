/*
 * Navigates by handing the feed URL to AppUtil.openUrl instead of showing a screen; option and
 * target are ignored.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.content.Context;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.AppUtil;

/**
 * Opens the feed URL in the device's browser.
 */
public class ExternalBrowserHandler extends NavigationHandler {

    @Override
    public void navigate(Context context, int option, int target) {
        AppUtil.openUrl(context, getFeedSource());
    }
}
