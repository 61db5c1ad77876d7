/*
 * Base chrome client that reads a type marker from each console message into Statics.MessageType,
 * logs the message when Statics.ConsoleLogger is set, and consumes it; subclasses act on the
 * stored type.
 */
package webview;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public abstract class AbstractWebChromeClient extends WebChromeClient {

    private static final String TAG = AbstractWebChromeClient.class.getSimpleName();

    @Override
    public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
        // Takes the prefix up to and including the second "*^*". For
        // "*^*JS_RETURN_PAGE_HTML*^*<head>…" the second marker starts at 22, giving substring(0,
        // 25), the full key. Messages without the prefix get JS_UNKNOWN.
        Statics.MessageType = consoleMessage.message().startsWith("*^*")?
                consoleMessage.message().substring(0, consoleMessage.message().indexOf("*^*", 3) + 3):
                Statics.JS_UNKNOWN;
        Log.d(TAG,"***** ConsoleMessage *****\n***** " + Statics.MessageType + " *****");
        if (Statics.ConsoleLogger)
            logConsoleMessage(consoleMessage);
        // Returning true marks the message as handled.
        return true;
    }

    /* JAVASCRIPT POP UP ALERTS */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        Log.d("JS ALERT", message);
        return super.onJsAlert(view, url, message, result);
    }

    private void logConsoleMessage(ConsoleMessage consoleMessage) {
        // Caps the output at 550 characters, since messages can carry a whole page's HTML.
        if (consoleMessage.message().length()>550)
            Log.d(TAG, consoleMessage.message().substring(0,550));
        else
            Log.d(TAG,consoleMessage.message());
    }
}
