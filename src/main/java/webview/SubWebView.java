/*
 * A WebView that hosts the site's pages, hides their header and footer after the first load, and
 * feeds page HTML back to the scraper. initialize() must run before use, since it sets up the
 * settings, both clients and the WebViewEventHandler. Scripts go in as javascript: URLs, and pages
 * answer through console messages whose marker prefix SubWebChromeClient reads to pick a
 * ScrapeClass method. Apart from this, touch handling sends message 2 once a drag passes a
 * threshold and message 3 once scrolling settles after the finger lifts.
 */
package webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralnovia.craigslistcheckerv2.Singleton;

import helper.ScrapeClass;

import messagecenter.MessageCenter;
import messagecenter.WebViewMessage;

public class SubWebView extends WebView {
    private final static String TAG = SubWebView.class.getSimpleName();

    /**
     * The drag distance that counts as a scroll, in the same units as MotionEvent.getY(), scaled
     * by Singleton.DEVICE_DPI.
     */
    private final float SCROLL_TRIGGER = 30.0f*Singleton.DEVICE_DPI;
    private float DownY;
    /**
     * Latest vertical scroll offset; it stays -1 until the first scroll event.
     */
    private int ScrollPosition=-1;

    public WebViewEventHandler webViewEventHandler;
    public CookieManager cookieManager;
    /**
     * isShown starts true, turns false when a drag sends message 2 and turns true again after
     * message 3, so neither message is sent twice in a row.
     */
    private boolean isShown=true, isRedirected;
    /**
     * hasInitiallyLoaded stays false until the first onPageFinished() after initialize(), which
     * then runs the setup scripts.
     */
    public boolean hasBeenCreated=false, hasInitiallyLoaded;

    public SubWebView(Context context) {
        super(context);
        isRedirected=false;
        hasInitiallyLoaded=false;
    }

    public SubWebView(Context context, AttributeSet attrs) {
        // Fields keep their false defaults here; initialize() is still needed before any page
        // loads.
        super(context, attrs);
    }

    public SubWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void initialize() {
        Log.d(TAG, "Sub WebView is initializing");

        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setUseWideViewPort(false);
        getSettings().setAllowFileAccess(true);
        getSettings().setAppCacheEnabled(true);
        getSettings().setDatabaseEnabled(true);
        getSettings().setSupportZoom(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        cookieManager = CookieManager.getInstance();
        setWebViewClient(new SubWebViewClient(cookieManager, this));
        setWebChromeClient(new SubWebChromeClient());
        // onPageFinished() uses this handler, so pages must not load before initialize() returns.
        webViewEventHandler = new WebViewEventHandler(this);

        hasInitiallyLoaded=false;
        hasBeenCreated = true;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        ScrollPosition = t;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (isShown)
                        DownY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Measured from the Y of the last ACTION_DOWN while shown; a drag longer than
                    // the trigger in either direction sends message 2 once.
                    if (Math.abs(DownY - event.getY()) > SCROLL_TRIGGER && isShown) {
                        MessageCenter.send(new WebViewMessage<>(2));
                        isShown = false;
                        Log.d(TAG, "OUT");
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (!isShown)
                        checkScrollState(ScrollPosition);
                    break;
            }
            // Every event still reaches WebView, so scrolling and clicks keep working.
            return super.onTouchEvent(event);
        } catch (InflateException e) {
            e.printStackTrace();
            // An InflateException during handling is printed and the event is reported as
            // consumed.
            return true;
        }
    }

    private void checkScrollState(int past) {
        // Every 100 ms, compares the scroll offset with the previous reading. While it keeps
        // changing, as in a fling, the check reschedules itself; once two readings match, it sends
        // message 3 and marks the view shown. The isShown checks stop the chain if the view is
        // already marked shown.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isShown && past != ScrollPosition)
                    checkScrollState(ScrollPosition);
                else if (!isShown) {
                    MessageCenter.send(new WebViewMessage<>(3));
                    Log.d(TAG, "IN");
                    isShown = true;
                }
            }
        }, 100);
    }

    private class SubWebViewClient extends AbstractWebViewClient {

        public SubWebViewClient(CookieManager cookieManager, WebView webView) {
            super(cookieManager, webView);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG,"~~~~~~ onPageStarted ~~~~~~");
            super.onPageStarted(view, url, favicon);
            // Cleared on each new page and set again when a link is intercepted.
            isRedirected = false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            Log.d(TAG,"~~~~~~ shouldOverrideUrlLoading ~~~~~~");
            // The base call only logs; its true result is ignored here.
            super.shouldOverrideUrlLoading(webView, url);

            // tel:, sms: and mailto: links go to an outside app, if the device has one; every other
            // URL loads in this view, including when url is null.
            if (url != null && (url.startsWith("tel:")) ||
                    (url != null && (url.startsWith("sms:"))) ||
                    (url != null && (url.startsWith("mailto:")))) {
                try {
                    // Uri.parse keeps the scheme, so ACTION_VIEW goes to whichever app handles
                    // tel, sms or mailto links.
                    webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.d(TAG, "no app for " + url);
                }
            } else {
                // Loading here keeps in-page links inside this view.
                webView.loadUrl(url);
            }
            isRedirected = true;
            return true;
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            Log.d(TAG,"~~~~~~ onPageFinished ~~~~~~   " + url);
            super.onPageFinished(view, url);

            // Runs once per initialize(); later pages keep their header and footer.
            if (!hasInitiallyLoaded) {
                Log.d(TAG, "***** Initial Load Clearing Header and Footer *****");
                hasInitiallyLoaded = true;
                // Each script is posted to the view in order: hide the header, hide the footer,
                // log the page HTML for InitialScrape, then add the Content-Security-Policy meta
                // tag.
                webViewEventHandler.runJavaScript(Statics.JS_HIDE_HEADER);
                Singleton.pause(100);

                webViewEventHandler.runJavaScript(Statics.JS_HIDE_FOOTER);
                Singleton.pause(100);

                webViewEventHandler.runJavaScript(Statics.JS_RETURN_PAGE_HTML);

                Singleton.pause(100);
                webViewEventHandler.runJavaScript(Statics.JS_FIX_META);
            }

        }
    }


    private class SubWebChromeClient extends AbstractWebChromeClient {
        @Override
        public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
            // The base call sets Statics.MessageType first. It is read here, before the worker
            // thread starts, so a newer message cannot replace it before the thread checks it.
            super.onConsoleMessage(consoleMessage);
            final String messageType = Statics.MessageType;
            // Scraping runs on its own thread, off the thread that delivers console messages.
            new Thread(new Runnable () {
                @Override
                public void run() {
                    // Types other than these three are ignored, and the full message, marker
                    // included, goes to ScrapeClass.
                    if (messageType.contentEquals(Statics.JS_RETURN_PAGE_HTML)) {
                        Log.d(TAG, "JS_RETURN_PAGE_HTML");
                        ScrapeClass.InitialScrape(consoleMessage.message());
                    } else if (messageType.contentEquals(Statics.JS_EMAIL_STEP)) {
                        Log.d(TAG, "JS_EMAIL_AFTER_STEP");
                        ScrapeClass.ReplyScrape(consoleMessage.message());
                    } else if (messageType.contentEquals(Statics.JS_PHONE_STEP)) {
                        Log.d(TAG, "JS_PHONE_AFTER_STEP");
                        ScrapeClass.ContactScrape(consoleMessage.message());
                    }
                }
            }).start();
            return true ;
        }
    }

}
