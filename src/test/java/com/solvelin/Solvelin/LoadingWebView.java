/*
 * Robolectric shadow for WebView. On each loadDataWithBaseURL it first runs the successful
 * page-load client callbacks and then lets ShadowWebView record the load, so code that waits for a
 * finished page goes on and the data can still be read back.
 */
package com.solvelin.Solvelin;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's WebView as the ads need it: Robolectric's WebView renders nothing and tells no
 * client of a page load, so this one reports each page it is given as loaded.
 */
@Implements(WebView.class)
public class LoadingWebView extends ShadowWebView {
    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
