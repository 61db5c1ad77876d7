package webview;

/**
 * Type keys put at the start of console output by the injected JavaScript. AbstractWebChromeClient
 * cuts the leading key out of a message and compares it with these values, so each must start and
 * end with *^*.
 */
public class Statics {

    // Click the reply button
    public static final String JS_CLICKER = "*^*JS_CLICKER*^*";
    // Click the show-phone button
    public static final String JS_CLICKER_TWO = "*^*JS_CLICKER_TWO*^*";
    // Return page html to scrape
    public static final String JS_RETURN_PAGE_HTML = "*^*JS_RETURN_PAGE_HTML*^*";
    // Hide header and footer
    public static final String JS_HIDE_HEADER = "*^*JS_HIDE_HEADER*^*";
    public static final String JS_HIDE_FOOTER = "*^*JS_HIDE_FOOTER*^*";
    // Append a Content-Security-Policy meta tag to the page head
    public static final String JS_FIX_META = "*^*JS_FIX_META*^*";
    // Return page html after the email step
    public static final String JS_EMAIL_STEP = "*^*JS_EMAIL_STEP*^*";
    // Return page html after the phone step
    public static final String JS_PHONE_STEP = "*^*JS_PHONE_STEP*^*";
    // Console message without a known type
    public static final String JS_UNKNOWN = "*^*JS_UNKNOWN*^*";

    // set to false to turn off console log messages
    public static final boolean ConsoleLogger = true;

    // Type of the last console message, set by AbstractWebChromeClient
    public static String MessageType = "";
}
