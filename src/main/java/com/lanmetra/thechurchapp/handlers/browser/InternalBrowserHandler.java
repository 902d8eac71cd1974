/*
 * Shows the handler's feed URL in an in-app web view. getFragment creates a BrowserFragment tied
 * to this handler. The fragment builds its web view in onCreateView and loads the page through
 * updateContent, which loads the URL again each time it is called.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the feed URL in a web view inside the app, sending the app's headers and, with an
 * authProviderId, the provider's auth headers.
 */
public class InternalBrowserHandler extends NavigationHandler {

    @Override
    public HandlerFragment getFragment() {
        return new BrowserFragment(this);
    }

    /**
     * The web view of an internal browser handler.
     */
    public static class BrowserFragment extends HandlerFragment {
        private WebView webView;

        /**
         * Fragments need a public constructor without arguments so the platform can recreate them.
         */
        public BrowserFragment() {
            super();
        }

        @SuppressLint("ValidFragment")
        public BrowserFragment(InternalBrowserHandler handler) {
            super(handler);
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            webView = new WebView(getActivity());
            webView.getSettings().setJavaScriptEnabled(true);
            // links stay in this web view
            webView.setWebViewClient(new WebViewClient());
            updateContent();
            return webView;
        }

        @Override
        public void updateContent() {
            // Before onCreateView has run, or without a handler, there is nothing to load into.
            if (webView == null || navigationHandler == null) {
                return;
            }

            Map<String, String> headers = HttpUtil.buildHeaders(navigationHandler.getHttpURLConnectionOptions());
            // A null header map is replaced by an empty one, so the page still loads, just without
            // extra headers.
            webView.loadUrl(navigationHandler.getFeedSource(), headers != null ? headers : new HashMap<String, String>());
        }
    }
}
