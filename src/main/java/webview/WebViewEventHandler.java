/*
 * Maps the marker keys from Statics to javascript: URLs and loads them into its SubWebView. Three
 * keys make the page log its HTML prefixed with that same key, which is how SubWebView's chrome
 * client learns which scrape to run. The others hide page parts, click buttons or add a meta tag.
 * A string that matches no key is loaded as given, so callers may pass their own URL or script.
 */
package webview;

import android.util.Log;

/**
 * Turns message type keys into JavaScript and runs it in the SubWebView.
 */
public class WebViewEventHandler {

    private final static String TAG = WebViewEventHandler.class.getSimpleName();

    private final SubWebView subWebView;

    public WebViewEventHandler(SubWebView subWebView) {
        this.subWebView = subWebView;
    }

    public void runJavaScript(String function) {
        Log.d(TAG, "runJavaScript: "+function);
        // A null argument throws here, since a switch on a String calls its hashCode().
        switch (function) {
            case Statics.JS_HIDE_HEADER:
                // Hides every element with that class; if none is found, nothing changes.
                function = "javascript:(function(){var elems = document.getElementsByClassName('global-header');" +
                        "for (var i=0;i<elems.length;i+=1){" +
                        "elems[i].style.display = 'none';}})();";
                break;
            case Statics.JS_HIDE_FOOTER:
                function = "javascript:(function(){var elems = document.getElementsByClassName('clfooter');" +
                        "for (var i=0;i<elems.length;i+=1){" +
                        "elems[i].style.display = 'none';}})();";
                break;
            case Statics.JS_RETURN_PAGE_HTML:
                // innerHTML of the html element gives the head and body contents, and the key
                // prefix lets AbstractWebChromeClient tag the message as JS_RETURN_PAGE_HTML.
                function = "javascript:console.log('"+
                        Statics.JS_RETURN_PAGE_HTML+
                        "'+document.getElementsByTagName('html')[0].innerHTML);";
                break;
            case Statics.JS_CLICKER:
                // Clicks only the first element that has both classes; if there is none, the
                // script fails in the page and nothing is clicked.
                function = "javascript:document.getElementsByClassName('reply-button js-only')[0].click();";
                break;
            case Statics.JS_CLICKER_TWO:
                function = "javascript:document.getElementsByClassName('show-phone')[0].click();";
                break;
            case Statics.JS_FIX_META:
                // appendChild takes an element, so the meta tag is built as one; the policy sits in
                // double quotes because it holds single ones.
                function = "javascript:(function(){var meta = document.createElement('meta');" +
                        "meta.httpEquiv = 'Content-Security-Policy';" +
                        "meta.content = \"default-src 'self' data: gap: " +
                        "https://ssl.gstatic.com 'unsafe-eval'; style-src 'self' 'unsafe-inline'; " +
                        "script-src 'self' https://www.craigslist.org/ 'unsafe-inline' 'unsafe-eval';  " +
                        "media-src *\";" +
                        "document.getElementsByTagName('head')[0].appendChild(meta);})();";
                break;
            case Statics.JS_PHONE_STEP:
                // Same shape as JS_RETURN_PAGE_HTML; only the prefix differs, which routes the
                // HTML to a different scrape.
                function = "javascript:console.log('"+
                        Statics.JS_PHONE_STEP+
                        "'+document.getElementsByTagName('html')[0].innerHTML);";
                break;
            case Statics.JS_EMAIL_STEP:
                function = "javascript:console.log('"+
                        Statics.JS_EMAIL_STEP+
                        "'+document.getElementsByTagName('html')[0].innerHTML);";
                break;
        }

        final String js = function;
        // post() moves loadUrl() onto the view's UI thread, so this method can be called from any
        // thread, and scripts run in the order they were posted.
        subWebView.post(() -> subWebView.loadUrl(js));
    }
}
