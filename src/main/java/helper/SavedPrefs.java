/*
 * Stores and reads string settings in one private shared-preferences file, with the key names used
 * across the app kept as constants. Both methods open the same file on every call and keep no
 * state of their own, so a value written with any Context can be read back with any other.
 */
package helper;

import android.content.Context;
import android.content.SharedPreferences;

public class SavedPrefs {

    /**
     * Name of the file both methods open; values saved under a different name would not be seen.
     */
    public static final String PREFS_FILE = "PREFS_FILE";

    public static final String USER_RATED_APP   = "USER_RATED_APP";
    public static final String NEXT_RATE        = "NEXT_RATE";

    public static final String USER_SEARCH_COUNT = "USER_SEARCH_COUNT";
    public static final String USER_ITEM_VIEW_COUNT = "USER_ITEM_VIEW_COUNT";

    public static final String AUTOMATED_RESULTS_CHECK = "AUTOMATED_RESULTS_CHECK";

    public static final String MESSAGE1     = "MESSAGE1";
    public static final String MESSAGE2     = "MESSAGE2";
    public static final String EXTRADATA1   = "EXTRADATA1";
    public static final String EXTRADATA2   = "EXTRADATA2";
    public static final String FLAG_LIMIT   = "FLAG_LIMIT";

    public static final String REPORT_ID    = "REPORT_ID";
    public static final String REPORT_RATE1 = "REPORT_RATE1";
    public static final String REPORT_RATE2 = "REPORT_RATE2";
    public static final String REPORT_URL   = "REPORT_URL";

    public static final String TEMPLATES    = "TEMPLATES";
    public static final String RAW_WEB_DATA = "RAW_WEB_DATA";

    public static final String DISCLAIMER       = "DISCLAIMER";
    public static final String AUTO_BLOCK_LIST  = "AUTO_BLOCK_LIST";
    public static final String AUTOMATION_LIST  = "AUTOMATION_LIST";
    public static final String FIXED_AUTOMATED_ITEMS  = "FIXED_AUTOMATED_ITEMS";
    public static final String LOCATION_NAME    = "LOCATION_NAME";
    public static final String VERSION          = "VERSION";

    public static final String APP_BAR_HEIGHT   = "APP_BAR_HEIGHT";
    public static final String LAST_UPDATE      = "LAST_UPDATE";

    public static void setPref(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // A null value is passed on to putString, which on Android removes the key, so a later
        // getPref returns its default.
        if (value != null) {
            editor.putString(key, value);
        } else {
            editor.putString(key, null);
        }
        // commit writes synchronously, so the value is stored before this method returns.
        editor.commit();
    }

    /**
     * Returns defaultValue when the key was never set or was cleared with a null value.
     */
    public static String getPref(Context context, String key, String defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return settings.getString(key, defaultValue);
    }

}
