package com.ralnovia.craigslistcheckerv2;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView with a device's answer to restoreState(null): nothing to restore. A
 * fragment created for the first time passes its null saved state there.
 */
@Implements(WebView.class)
public class WebViewHost extends ShadowWebView {

    @Implementation
    @Override
    protected WebBackForwardList restoreState(Bundle inState) {
        // Any non-null bundle still goes to Robolectric's own restore.
        return inState == null ? null : super.restoreState(inState);
    }
}
