/*
 * Base WebView client that logs page events and keeps every link from loading by default. After a
 * page finishes, it copies that page's cookies onto a fixed origin for the matching site. The
 * constructor enables third-party cookies for the given view on Lollipop and later.
 */
package webview;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public abstract class AbstractWebViewClient extends WebViewClient {

    private static final String TAG = AbstractWebViewClient.class.getSimpleName();
    private CookieManager cookieManager;


    public AbstractWebViewClient(CookieManager cookieManager, WebView webView) {
        this.cookieManager = cookieManager;
        this.cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            this.cookieManager.setAcceptThirdPartyCookies(webView, true);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d(TAG, "***** PAGE STARTED *****   " + url);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        Log.d(TAG, "***** OVERRIDE URL LOADING *****   " + url);
        // True stops the WebView from loading the URL itself; subclasses decide what to load.
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(TAG, "***** PAGE FINISHED *****   " + url);
        // The test matches anywhere in the URL, so any URL containing the word gets its cookies
        // copied, not only URLs on that host.
        if (url.contains("craigslist")) {
            Log.d(TAG, "Cookie = https://www.craigslist.org");
            cookieManager.setCookie("https://www.craigslist.org", CookieManager.getInstance().getCookie(url));
        }
        if (url.contains("google")) {
            Log.d(TAG, "Cookie = https://www.google.com");
            this.cookieManager.setCookie("https://www.google.com", CookieManager.getInstance().getCookie(url));
        }
        super.onPageFinished(view, url);
    }
}
