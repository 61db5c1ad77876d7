/*
 * Application subclass that fills device, version, database and storage state once at startup,
 * then serves as a static hub of shared lists, flags and helpers for the rest of the app. A search
 * builds one URL per city entry, and getItemData starts one fetch thread per entry. Each thread
 * appends parsed results under a lock and removes its entry from the pending list.
 * waitingForSearchToEnd polls that list until it is empty or a stop condition hits. Database work
 * always spins on openReadDB/openWriteDB in 50 ms steps and then closes with the same TAG.
 * Automation settings live as one JSON array in preferences that each method reads and rewrites
 * whole. UI helpers need registerMainActivity to have run first.
 */
package com.ralnovia.craigslistcheckerv2;

import adapter.InterfaceMain;
import adapter.ItemBasic;
import adapter.ItemMain;
import adapter.ItemRunning;
import adapter.ItemTemplate;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import helper.AbstractAnimation;
import helper.SavedPrefs;
import helper.SqlDatabase;
import helper.WebDataParser;
import helper.WebService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import messagecenter.AdapterMessage;
import messagecenter.BaseActivity;
import messagecenter.FragmentChangeMessage;
import messagecenter.MessageCenter;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import service.MainBroadcastReceiver;
import service.MainService;

/**
 * Every member is static, so the state set in onCreate and by registerMainActivity is shared by
 * all activities, fragments, worker threads and the service in this process.
 */
public class Singleton extends Application {

    public static final String APP_URL = "http://apps.example/links/CraigslistChecker.html";

    /**
     * Evaluated once when the class loads; onCreate creates this directory, and every timestamped
     * file path built in storeFileLocation and setFileToSave lives directly inside it.
     */
    public static final String FOLDER_ROOT = Environment.getExternalStorageDirectory().toString() + "/Craigslist";

    private static final String TAG = Singleton.class.getSimpleName();

    /**
     * The item being viewed; getPhoneNumberFromText reads its URL to strip the posting id from
     * scanned text before looking for digit runs.
     */
    public static ItemMain currentItem;

    /**
     * Results of the current search; fetch threads append to it under its own lock,
     * loadAutomatedResults sorts it by city, and the favorites methods mark or remove entries by
     * URL.
     */
    public static final List<ItemMain> GlobalItems = new ArrayList<>();

    /**
     * Items handed to the list adapter; loadAutomatedResults clears it together with GlobalItems,
     * and removeItemFromFavorites drops an item from it while the favorites view is active.
     */
    public static final List<InterfaceMain> AdapterItems = new ArrayList<>();

    public static final List<ItemRunning> AutomatedItems = new ArrayList<>();

    /**
     * URLs of favorited items; addItemToFavorites adds the URL on the caller's thread before the
     * database write, so membership checks see the change at once.
     */
    public static final Set<String> FavoriteItems = new HashSet<>();

    public static final List<ItemTemplate> GlobalTemplates = new ArrayList<>();

    public static final List<ItemTemplate> AdapterTemplates = new ArrayList<>();

    /**
     * Pending city entries of an interactive search; each fetch thread removes its entry when
     * done, and an empty list is what ends waitingForSearchToEnd.
     */
    public static final List<ItemBasic> SearchStringList = new ArrayList<>();

    /**
     * URLs of listings dropped as duplicates, persisted by saveBlockList as a JSON array and
     * reloaded by loadBlockList, which discards the whole set once it passes 10000 entries.
     */
    public static final Set<String> BlockedItems = new HashSet<>();

    /**
     * Interval labels for automation; the first seven are the exact strings
     * getNextItemRunningClockTime maps to milliseconds, and any other text falls back to 30
     * minutes there.
     */
    public static final String[] NotificationArray = {"15 minutes","30 minutes", "1 hour", "3 hours", "6 hours", "12 hours", "24 hours","Cancel"};

    public static int CONTACT_TYPE = 0;

    public static int JAVASCRIPT_STEP = 0;

    public static boolean DID_HOME_FADE = false;

    public static String APP_VERSION = "UNKNOWN";

    /**
     * Destination path for the next copied or captured file, rebuilt from a timestamp on each
     * storeFileLocation or setFileToSave call; it keeps its old value when the extension check
     * fails.
     */
    public static String localFile = null;

    public static int DEVICE_HEIGHT;

    public static int DEVICE_WIDTH;

    public static float DEVICE_DPI;

    public static String DEVICE_ID;

    /**
     * Starts as "MAIN"; getItemData passes true to the parser as its third argument only when the
     * pref name is something else.
     */
    public static String currentPrefName = "MAIN";

    public static String currentSearchString = "";

    public static SqlDatabase sqlDb;

    /**
     * Current time truncated to the minute by setDate.
     */
    public static Date date;

    public static ItemRunning itemRunning = null;

    /**
     * Chooses how loadAutomatedResults shows results: 0 adds the results and placeholder fragments
     * directly, 1 sends a fragment change message, and any other value shows nothing.
     */
    public static int PAST_FRAGMENT = 0;

    /**
     * True while the favorites list is on screen; removeItemFromFavorites then also removes the
     * item from the shown lists, not just from the database.
     */
    public static boolean FAVORITE_ADAPTER = false;

    /**
     * Raised from outside this class; waitingForSearchToEnd resets it, shows a toast and clears
     * the pending list to stop waiting.
     */
    public static boolean USER_IS_BLOCKED = false;

    /**
     * Application context set in onCreate; toastMessage, getPath and every preference call depend
     * on it being set first.
     */
    private static Context CONTEXT;

    public static ItemTemplate CURRENT_TEMPLATE;

    public static String SCRAPEDPHONENUMBER = "", SCRAPEDEMAIL = "", SCRAPEDREPLY = "", SCRAPEDHTML = "";

    public static String[] NEW_APP_DETAILS = null;

    /**
     * Registered by registerMainActivity and used for dialogs, intents, fragment transactions and
     * runOnUiThread; until then those helpers fail or, for toastMessage, do nothing.
     */
    private static BaseActivity ACTIVITY;
    /**
     * Connect, write and read timeout in milliseconds for getBasicHtml, which is 20 seconds each.
     */
    private static final int TIMEOUT = 20000;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "Application Singleton Created");

        // Stored first because every line below and most static helpers read CONTEXT.
        CONTEXT = getApplicationContext();

        // The per-device id kept by the system settings provider, read once and cached for the
        // process.
        DEVICE_ID = Settings.Secure.getString(CONTEXT.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Pixel size and density are cached at launch; they are not refreshed on rotation or
        // configuration changes.
        DEVICE_HEIGHT = CONTEXT.getResources().getDisplayMetrics().heightPixels;

        DEVICE_WIDTH = CONTEXT.getResources().getDisplayMetrics().widthPixels;

        DEVICE_DPI = CONTEXT.getResources().getDisplayMetrics().density;

        try {
            // A missing package is only logged, leaving APP_VERSION at "UNKNOWN".
            PackageInfo packageInfo = CONTEXT.getPackageManager().getPackageInfo(CONTEXT.getPackageName(), 0);

            APP_VERSION = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // One shared database helper for the process; callers coordinate access through the
        // openReadDB/openWriteDB retry loops and close(TAG).
        sqlDb = new SqlDatabase(CONTEXT);

        // mkdirs returns false if the folder exists or cannot be made; the result is ignored, so
        // later file writes are where failures surface.
        new File(FOLDER_ROOT).mkdirs();

        WebService.SetSSLOptions();
    }

    /**
     * MultiDex must be installed here, before onCreate and before classes from secondary dex files
     * are loaded.
     */
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Runs on a new thread: clears the given list, fills it with favorites from the database, then
     * either toasts that there are none or flags the favorites view and asks for the results
     * fragment to slide in.
     */
    public static void loadFavoriteItems(final List<ItemMain> globalItems){
        Runnable run = () -> {

            globalItems.clear();

            // openWriteDB is retried every 50 ms until it succeeds, so this thread blocks for as
            // long as another user holds the database.
            while (!sqlDb.openWriteDB(TAG)){
                pause(50);
            }
            sqlDb.getFavorites(globalItems);
            sqlDb.close(TAG);

            if (globalItems.isEmpty())
                toastMessage("You don't have any favorites");
            else{
                FAVORITE_ADAPTER = true;
                MessageCenter.send(new FragmentChangeMessage(R.id.container_Mainfragment,R.anim.slidein_fromright,R.anim.slideout_to_left,new FragmentResults()));
            }

        };

        new Thread(run).start();
    }

    /**
     * Refills the given set from the database on a background thread; the set is cleared first, so
     * readers on other threads can see it empty until the query finishes.
     */
    public static void setFavorites(final Set<String> items){
        Runnable run;
        run = new Runnable() {
            @Override
            public void run() {

                items.clear();

                while (!sqlDb.openReadDB(TAG)){
                    pause(50);
                }

                sqlDb.setBasicFavorites(items);
                sqlDb.close(TAG);
            }
        };

        new Thread(run).start();
    }

    public static void updateAppSearchUsage(){
        Log.d(TAG,"updateAppSearchUsage");

        // The count is stored as text; with no saved value the default "0" parses to 0, so the
        // first search stores "1". A non-numeric stored value would make parseInt throw here.
        int uses = Integer.parseInt(SavedPrefs.getPref(getAppContext(),SavedPrefs.USER_SEARCH_COUNT,"0")) + 1;
        SavedPrefs.setPref(getAppContext(),SavedPrefs.USER_SEARCH_COUNT,String.valueOf(uses));
    }

    public static BaseActivity getMainActivity(){
        return ACTIVITY;
    }

    public static Context getAppContext(){
        return CONTEXT;
    }

    public static void registerMainActivity(MainActivity activity){
        ACTIVITY = activity;
    }

    /**
     * Posts to the UI thread so worker threads can call it; before an activity is registered the
     * message is silently dropped.
     */
    public static void toastMessage(final String message){
        if (getMainActivity() != null && CONTEXT != null){
            getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(CONTEXT,message,Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * An interrupt is logged and swallowed, so callers looping on pause keep looping.
     */
    public static void pause(int length){
        try {
            Thread.sleep(length);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null name gives a timestamped .jpg path; otherwise the extension of the given name is
     * kept. The pattern uses "hh", a 12-hour clock, with no AM/PM marker.
     */
    public static void storeFileLocation(String fileName){

        SimpleDateFormat sdf = new SimpleDateFormat("MMddyy-hhmmss", Locale.getDefault());

        if (fileName == null)
            localFile = FOLDER_ROOT + File.separator + sdf.format(new Date()) + ".jpg";
        else
        {
            // getShortFileExtension returns null only for names made solely of dots, so most
            // names, even without an extension, reach the branch below.
            String extensionFull = Singleton.getShortFileExtension(fileName);
            if (extensionFull != null){
                localFile = FOLDER_ROOT + File.separator + sdf.format(new Date()) + "." + Singleton.getShortFileExtension(fileName);
            }else{
                toastMessage("Invalid file type.");
            }
        }
    }

    /**
     * On this content path the cursor is closed before returning, and a null cursor throws.
     */
    public static String getPath(Uri uri) throws URISyntaxException {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = { "_data" };
            Cursor cursor = CONTEXT.getContentResolver().query(uri, projection, null, null, null);
            // With no rows, the cursor is closed below and null is returned, the same as for
            // schemes other than content and file.
            if (cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                cursor.close();
                return path;
            }
            cursor.close();
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }

    /**
     * Always prints two decimals, so 1234.5 becomes "1,234.50".
     */
    private static String priceWithDecimal (Double price) {
        DecimalFormat formatter = new DecimalFormat("###,###,###.00");
        return formatter.format(price);
    }

    /**
     * Drops trailing zero decimals, so 1234.0 becomes "1,234" while 1234.5 stays "1,234.5".
     */
    private static String priceWithoutDecimal (Double price) {
        DecimalFormat formatter = new DecimalFormat("###,###,###.##");
        return formatter.format(price);
    }

    /**
     * Uses the short form to decide: 1234.0 gives "1,234" with no dot, so it is returned as is;
     * 1234.5 gives "1,234.5", which has a dot, so the two-decimal form "1,234.50" is returned
     * instead.
     */
    public static String priceToString(Double price){
        return priceWithoutDecimal(price).indexOf(".") > 0 ? priceWithDecimal (price) : priceWithoutDecimal (price);
    }

    /**
     * Pulses opacity between full and half every 300 ms, reversing each cycle, until the view's
     * animation is cleared or replaced.
     */
    public static void startBlinkAnimation(final View view){
        Animation anim = new AlphaAnimation(1f,0.5f);
        anim.setDuration(300);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        view.startAnimation(anim);
    }

    /**
     * With toStay true the view is drawn at its end offset after the animation; its layout
     * position itself does not move.
     */
    public static void translateAnimation (final View v, float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, int animationLength, boolean toStay){
        TranslateAnimation translation = new TranslateAnimation(fromXDelta,toXDelta,fromYDelta,toYDelta);
        translation.setDuration(animationLength);
        translation.setFillAfter(toStay);
        v.startAnimation(translation);
    }

    /**
     * Decelerating alpha fade; the listener makes the view visible when the fade starts, so a
     * hidden view can be faded in with one call.
     */
    public static void fadeAnimation(final View v, float fromAlpha, float toAlpha, final int animationLength, boolean toStay){
        Animation animation = new AlphaAnimation(fromAlpha,toAlpha);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(animationLength);
        animation.setFillAfter(toStay);
        animation.setAnimationListener(new AbstractAnimation() {
            @Override
            public void onAnimationStart(Animation animation) {
                super.onAnimationStart(animation);
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        v.startAnimation(animation);
    }

    /**
     * Runs a move and a fade together in one set over the same duration, so the view slides and
     * changes opacity at once.
     */
    public static void moveWatermark(final View v, float fromAlpha, float toAlpha, float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, int animationLength, boolean toStay){

        AnimationSet animationSet = new AnimationSet(true);

        TranslateAnimation translation = new TranslateAnimation(fromXDelta,toXDelta,fromYDelta,toYDelta);
        translation.setDuration(animationLength);
        translation.setInterpolator(new AccelerateInterpolator());
        animationSet.addAnimation(translation);

        Animation fadeOutMove = new AlphaAnimation(fromAlpha, toAlpha);
        fadeOutMove.setDuration(animationLength);
        animationSet.addAnimation(fadeOutMove);

        // Both fill flags follow toStay, so the final offset and alpha are kept only when it is
        // true.
        animationSet.setFillAfter(toStay);
        animationSet.setFillEnabled(toStay);
        v.startAnimation(animationSet);
    }

    /**
     * Opens the system chooser for plain-text sharing; needs a registered activity because the
     * chooser starts from it.
     */
    public static void shareIntent(String body){
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
        getMainActivity().startActivity(Intent.createChooser(sharingIntent,"Share"));
    }

    /**
     * A mailto URI with an ACTION_SENDTO intent limits the chooser to apps that handle email
     * addresses.
     */
    public static void emailIntent(String emailAddress, String subject, String body){
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto",emailAddress, null));
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT,body);
        getMainActivity().startActivity(Intent.createChooser(i, "Send email..."));
    }

    /**
     * Highlights every case-insensitive occurrence of searchString inside description, or sets the
     * plain text when there is none or the search is empty.
     */
    public static void setSpannableTextView(TextView textView, String searchString, String description) {
        int startIndexToLookFrom = 0;

        // The length check matters: an empty search would always match at the same index, and the
        // loop below would never advance.
        if (searchString.length() > 0 && description.toLowerCase(Locale.getDefault()).contains(searchString.toLowerCase(Locale.getDefault()))) {
            Spannable spannable = Spannable.Factory.getInstance().newSpannable(description);

            while ((description.toLowerCase(Locale.getDefault()).indexOf(searchString.toLowerCase(Locale.getDefault()), startIndexToLookFrom)) != -1) {

                int matchedStartIndex = description.toLowerCase(Locale.getDefault()).indexOf(searchString.toLowerCase(Locale.getDefault()), startIndexToLookFrom);

                BackgroundColorSpan background = new BackgroundColorSpan(Color.parseColor("#27AAE1"));
                spannable.setSpan(background, matchedStartIndex, matchedStartIndex + searchString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ForegroundColorSpan foreground = new ForegroundColorSpan(Color.WHITE);
                spannable.setSpan(foreground, matchedStartIndex, matchedStartIndex + searchString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Searching resumes after the end of each match, so matches never overlap. For
                // "Red bike, bike rack" and "bike", spans go on indices 4 to 8 and 10 to 14, and
                // the next search from 14 ends the loop.
                startIndexToLookFrom = matchedStartIndex + searchString.length();
            }

            textView.setText(spannable);
        } else {
            textView.setText(description);
        }
    }

    /**
     * Colors and makes clickable the text from the first beginning marker through the first end
     * marker after it; both markers must be present in body.
     */
    public static void setClickablePart(final TextView tv, int backgroundColor, String body, String beginning, String end){

        SpannableStringBuilder ssb = new SpannableStringBuilder(body);
        // The +1 takes in the end marker itself. For "see [link] here" with "[" and "]", the start
        // is 4, "]" sits at 9, and the span covers 4 to 10, which is "[link]".
        int stopIndex = body.indexOf(end,body.indexOf(beginning)) + 1;

        ssb.setSpan(new BackgroundColorSpan(backgroundColor),body.indexOf(beginning),stopIndex,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(Color.WHITE),body.indexOf(beginning),stopIndex,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick( View textView) {
                Log.d(TAG,"match was clicked");
            }
        };
        ssb.setSpan(clickableSpan,body.indexOf(beginning),stopIndex,0);

        tv.setText(ssb);
    }

    /**
     * Like storeFileLocation with a non-null name: the path gets a timestamp and the given file's
     * extension, or a toast is shown when no extension can be found.
     */
    public static void setFileToSave (String fileName){

        SimpleDateFormat sdf = new SimpleDateFormat("MMddyy-hhmmss", Locale.getDefault());
        // Passing ".png" splits into "" and "png", so the extension is "png"; saveSelectedFile
        // depends on this for streamed copies.
        String ext = getShortFileExtension(fileName);

        if (ext != null){
            localFile = FOLDER_ROOT + File.separator + sdf.format(new Date()) + "." + ext;
        }
        else
            toastMessage("Invalid File Type.");
    }

    /**
     * Joins the running device's brand, product and device with slashes and returns true only when
     * that exact string is one of the listed entries.
     */
    public static boolean hasImageCaptureBug() {

        // list of known devices that have the bug
        ArrayList<String> devices = new ArrayList<String>();
        devices.add("android-devphone1/dream_devphone/dream");
        devices.add("generic/sdk/generic");
        devices.add("vodafone/vfpioneer/sapphire");
        devices.add("tmobile/kila/dream");
        devices.add("verizon/voles/sholes");
        devices.add("google_ion/google_ion/sapphire");
        return devices.contains(Build.BRAND + "/" + Build.PRODUCT + "/" + Build.DEVICE); }

    /**
     * Returns the text after the last dot: "photo.jpg" gives "jpg" and "a.tar.gz" gives "gz". A
     * name with no dot comes back whole, since split yields one part.
     */
    public static String getShortFileExtension (String path){
        // split drops trailing empty strings, so only input made of dots alone, such as ".", gives
        // zero parts and null.
        String[] parts = path.split("\\.");
        if (parts.length > 0)
            return parts[parts.length - 1];
        else
            return null;
    }

    /**
     * Parses with the pattern selected by theDateType (0 to 3, shown below) in the default time
     * zone; an unknown type or a parse failure returns null.
     */
    public static Date returnFormattedDate(String UNFORMATTEDDATE, int theDateType){
        Date mDate = null;
        try {
            Log.d(TAG,"dateToFormat = " + UNFORMATTEDDATE);

            switch (theDateType) {
                case 0:
                    mDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(UNFORMATTEDDATE);
                    break;

                case 1:
                    mDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(UNFORMATTEDDATE);
                    break;

                case 2:
                    mDate = new SimpleDateFormat("yyyyMMdd:HHmmss").parse(UNFORMATTEDDATE);
                    break;

                case 3:
                    mDate = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm").parse(UNFORMATTEDDATE);
                    break;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return mDate;
    }

    /**
     * Formatting to minutes and parsing back leaves date at the current minute with seconds and
     * milliseconds zeroed.
     */
    public static void setDate(){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm");
        String formattedDate = sdf.format(c.getTime());

        try {
            date = sdf.parse(formattedDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports only the largest non-zero unit of date2 minus date1: 90,061,000 ms is 1 day, 1 hour,
     * 1 minute and 1 second, and the result is "1 day ago". Less than a full second gives an empty
     * string.
     */
    public static String returnElapsedDate (Date date1, Date date2) {
        long mills = date2.getTime() - date1.getTime();
        long Days = mills / (1000 * 60 * 60 * 24);
        long Hours = mills % (1000 * 60 * 60 * 24) / (1000 * 60 * 60);
        long Minutes = mills % (1000 * 60 * 60 * 24) % (1000 * 60 * 60) / (1000 * 60);
        long Seconds = mills % (1000 * 60 * 60 * 24) % (1000 * 60 * 60) % (1000 * 60) / 1000;

        String theResult;

        // The ladder checks days, then hours, minutes and seconds, choosing the singular wording
        // only for exactly 1.
        if (1 == Days) {
            theResult = Days + " day ago";
        } else if (0 != Days) {
            theResult = Days + " days ago";
        } else if (1 == Hours) {
            theResult = Hours + " hour ago";
        } else if (0 != Hours) {
            theResult = Hours + " hours ago";
        } else if (1 == Minutes) {
            theResult = Minutes + " minute ago";
        } else if (0 != Minutes) {

            theResult = Minutes + " minutes ago";
        } else if (1 == Seconds) {
            theResult = Seconds + " second ago";
        } else if (0 != Seconds) {
            theResult = Seconds + " seconds ago";
        } else {
            theResult = "";
        }

        return theResult;
    }

    /**
     * Returns true when an active network is connected; otherwise it shows a centered "No
     * Connection" dialog on the registered activity and returns false without waiting for the
     * user.
     */
    public static boolean checkConnection() {
        ConnectivityManager toCheckConnection = (ConnectivityManager) getMainActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);

        // A null active network, meaning no network at all, and a network that is not connected
        // both lead to the dialog.
        if ((toCheckConnection.getActiveNetworkInfo() == null || !toCheckConnection.getActiveNetworkInfo().isConnected())) {

            AlertDialog.Builder alertDialogBuilder;

            alertDialogBuilder = new AlertDialog.Builder(getMainActivity());

            alertDialogBuilder.setTitle("No Connection Detected");
            alertDialogBuilder.setMessage("Please check your network.");

            alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(final DialogInterface dialog, final int id) {
                }
            });

            // Centering is applied after show(), because the dialog's views exist only once it is
            // displayed.
            AlertDialog dialog = alertDialogBuilder.show();
            TextView messageText = dialog.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);

            // The title view is found by its framework resource name and may be missing on some
            // builds, hence the null check, unlike the message view.
            int textViewId = getMainActivity().getResources().getIdentifier("alertTitle", "id", "android");
            TextView alertTitle = dialog.findViewById(textViewId);

            if (alertTitle != null) {
                alertTitle.setGravity(Gravity.CENTER);
            }

            return false;
        } else {

            return true;
        }
    }

    private static Bitmap resizeImage(Bitmap image, float factor) {
        Log.d(TAG,"resizeImage = " + factor);
        // Scales both sides by the same factor and truncates, so 1000 by 800 at 0.5 becomes 500 by
        // 400, without filtering.
        return Bitmap.createScaledBitmap(image, (int) (image.getWidth() * factor), (int) (image.getHeight() * factor), false);
    }

    /**
     * Returns a new bitmap rotated by angle degrees with filtering on; for angles other than
     * multiples of 90 the bounds grow to fit the turned image.
     */
    private static Bitmap rotateImage(Bitmap source, int angle) {
        Log.d(TAG,"rotateImage = " + angle + " degrees");
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    public static void saveBitmapToFile(Bitmap bitmap, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Splits format at the first space after ", " and puts dateString there. For "EEEE, MMMM d",
     * the comma is at 4, the space searched from 6 is at 10, and the result is "EEEE, MMMM" +
     * dateString + " d".
     */
    private static String addDayOfMonthSuffix(final String dateString, final String format) {
        int calendarCommaIndex = format.indexOf(", ");
        int calendarSpaceAfterCommaIndex = format.indexOf(" ", calendarCommaIndex + 2);

        return format.substring(0, calendarSpaceAfterCommaIndex)
                + dateString
                + format.substring(calendarSpaceAfterCommaIndex);
    }

    /**
     * Maps 1, 21 and 31 to "st", 2 and 22 to "nd", 3 and 23 to "rd", and all other days from 1 to
     * 31 to "th". Values out of range return an error text rather than a suffix.
     */
    private static String getDayOfMonthSuffix(final int dayOfMonth) {
        if (dayOfMonth >= 1 && dayOfMonth <= 31) {
            switch (dayOfMonth) {
                case 1:
                case 21:
                case 31:

                    return "st";
                case 2:
                case 22:

                    return "nd";
                case 3:
                case 23:

                    return "rd";
                default:
                {
                    if (dayOfMonth >= 11 && dayOfMonth <= 13)
                        return "th";

                    return "th";
                }
            }
        } else {
            return "illegal day of month: " + dayOfMonth;
        }
    }

    /**
     * Copies a picked file into FOLDER_ROOT under a timestamped name, stored in localFile; any
     * exception shows a toast and returns false.
     */
    public static boolean saveSelectedFile (Intent data) {

        Uri uri = data.getData();
        Log.d(TAG, "saveSelectedFile: " + data.getData().toString());

        String path = null;
        try {
            // The two-argument getPath catches its own failures and returns null, so a content URI
            // without a readable path goes to the stream copy below.
            path = getPath(getAppContext(), uri);

            if (path == null) {

                // With no path there is no name to take an extension from, so the copy is always
                // saved as .png.
                Singleton.setFileToSave(".png");
                Log.d(TAG, "Copy from Uri " + uri + " to " + Singleton.localFile);
                InputStream inputStream = Singleton.getAppContext().getContentResolver().openInputStream(uri);
                OutputStream outputStream = new FileOutputStream(Singleton.localFile);
                try {
                    byte[] buffer = new byte[4096];
                    int length;
                    while ((length = inputStream.read(buffer)) != -1)
                        outputStream.write(buffer, 0, length);
                    outputStream.flush();
                } finally {
                    outputStream.close();
                    inputStream.close();
                }
            } else {

                Singleton.setFileToSave(path);
                Log.d(TAG, "Copy from Path " + path + " to " + Singleton.localFile);
                copyFile(new File(path), new File(Singleton.localFile));
            }

        } catch (Exception e) {
            e.printStackTrace();
            Singleton.toastMessage("Invalid file type: cannot be uploaded");
            return false;
        }

        return true;
    }

    /**
     * Deletes each path and logs the result; a failed delete is only logged, and the loop carries
     * on.
     */
    public static void removeFiles(ArrayList<String> files){

        for (String str : files){
            File f = new File(str);
            Log.d(TAG,"Removing File: " + f.delete());
        }
    }

    /**
     * Concatenates str times times; zero or a negative count gives "".
     */
    public static String repeat(String str,int times){
        StringBuilder ret = new StringBuilder();

        for(int i = 0; i < times; i++)
            ret.append(str);

        return ret.toString();
    }

    /**
     * Returns whether value parses as "int", "float" or "double"; any other class name parses
     * nothing and returns true. For example "12.5" as "int" is false and as "double" is true.
     */
    public static boolean isParsable(String value, String theClass) {
        boolean result = false;

        try{

            if (theClass.contentEquals("int")){
                int temp=Integer.parseInt(value);
            }else if (theClass.contentEquals("float")){
                float temp=Float.parseFloat(value);
            }else if (theClass.contentEquals("double")){
                double temp=Double.parseDouble(value);
            }

            result = true;
        }catch(NumberFormatException e)
        {
            result = false;
        }

        return result;
    }

    /**
     * Same lookup as the one-argument getPath but with a given context: it closes the cursor in
     * finally and logs and swallows query errors, including a missing _data column, returning
     * null.
     */
    public static String getPath(Context context, Uri uri) throws URISyntaxException {

        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;

            try {
                String[] projection = { "_data" };

                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) { cursor.close(); }
            }

        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }

    public static void copyFile(File sourceFile, File destFile) throws IOException {
        // A missing source is only logged and the method returns normally, so callers get no error
        // and no destination file.
        if (!sourceFile.exists()) {
            Log.d(TAG,sourceFile.toString() + " does not exist");
            return;
        }

        FileChannel source = new FileInputStream(sourceFile).getChannel();
        FileChannel destination = null;
        try {
            destination = new FileOutputStream(destFile).getChannel();

            if (destination != null && source != null) {
                // Copies the whole source in one channel call starting at position 0 of the
                // destination.
                destination.transferFrom(source, 0, source.size());
            }
        } finally {
            if (source != null) { source.close(); }
            if (destination != null) { destination.close(); }
        }
    }

    /**
     * Builds, but does not start, an animator that resizes both views to each int between fromVal
     * and toVal as their width, at full parent height and aligned right. The caller starts it.
     */
    public static ValueAnimator getValueAnimator(final View firstView, final View secondView, int fromVal, int toVal, final int type){

        ValueAnimator vaWidth = ValueAnimator.ofInt(fromVal, toVal);
        vaWidth.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // One LayoutParams object is made per frame and set on both views, so they always
                // share the same size and rule.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((Integer) valueAnimator.getAnimatedValue(),RelativeLayout.LayoutParams.MATCH_PARENT);

                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                secondView.setLayoutParams(layoutParams);
                firstView.setLayoutParams(layoutParams);
            }
        });

        return vaWidth;
    }

    /**
     * restart stops and starts the service unconditionally. Otherwise the saved automation list
     * decides: start the service if any entry is running and none runs yet, or stop it when
     * nothing needs it.
     */
    public static void checkToStartService(boolean restart){

        if (restart){
            getAppContext().stopService(new Intent(getAppContext(), MainService.class));
            getAppContext().startService(new Intent(getAppContext(), MainService.class));
        }else{
            String data = SavedPrefs.getPref(getAppContext(),SavedPrefs.AUTOMATION_LIST,null);
            if (data != null){
                Log.d(TAG,"checking to start " + data);

                try {

                    JSONArray jsonArray = new JSONArray(data);
                    boolean startService = false;
                    int activeServiceCount = 0;

                    // Counting stops at the break below, so activeServiceCount is only used to
                    // tell zero from non-zero.
                    for (int i = 0; i < jsonArray.length(); i++) {

                        boolean running = jsonArray.getJSONObject(i).getBoolean("running");

                        if (running)
                            activeServiceCount++;

                        // Example: entries with running false and then true, and no service
                        // running; the second entry starts the service, the count becomes 1 and
                        // the loop ends, so neither stop call below runs.
                        if (running && !MainBroadcastReceiver.SERVICE_RUNNING){

                            startService = true;

                            // From API 26 a service started from the background must be a
                            // foreground service, so startForegroundService is used there.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                getAppContext().startForegroundService(new Intent(getAppContext(), MainService.class));
                            else
                                getAppContext().startService(new Intent(getAppContext(), MainService.class));

                            break;
                        }

                    }

                    // Reached when no running entry was found while the service flag is off; the
                    // stop handles a service that is still alive but not flagged.
                    if (jsonArray.length() > 0 && !startService && !MainBroadcastReceiver.SERVICE_RUNNING){
                        Singleton.getAppContext().stopService(new Intent(Singleton.getAppContext(), MainService.class));

                    }

                    // With no running entries the service is stopped even if its flag says it is
                    // running, such as after every entry has been switched off.
                    if (activeServiceCount == 0)
                        Singleton.getAppContext().stopService(new Intent(Singleton.getAppContext(), MainService.class));

                    if (MainBroadcastReceiver.SERVICE_RUNNING)
                        Log.d(TAG,"SERVICE CURRENTLY RUNNING");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads the saved search text for prefName on a worker thread and shows it in the field with
     * plus signs turned back into spaces.
     */
    public static void openDbAndUpdateEditTextWithString(final String prefName, final EditText etKeywords){
        new Thread(new Runnable() {
            @Override
            public void run() {

                while (!sqlDb.openReadDB(TAG)){
                    pause(50);
                }

                final String keyword = sqlDb.getSearchStringFromPrefs(prefName).replace("+"," ");

                // The UI update is posted before close, so the database is released without
                // waiting for the text to be set.
                ACTIVITY.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG,"keyword = " + keyword);
                        etKeywords.setText(keyword);
                    }
                });

                sqlDb.close(TAG);
            }
        }).start();
    }

    private static String buildSearchString(String search, String filter, String url, String type){
        String tempUrl = url;
        String searchString = "";

        // A base without "/search/" gets it added; a base that already has it only gets a trailing
        // slash before the type.
        if (!url.contains("/search/")){
            tempUrl = url + "/search/";
        }else{
            tempUrl += "/";
        }

        // The query part is appended directly after the filter text with no separator of its own;
        // with neither present, no "?" is added.
        if (search.length() > 0 || filter.length() > 0){
            if (filter.length() > 0){
                searchString = "?" + filter;
            }else{
                searchString = "?";
            }

            if(search.length() > 0){
                searchString += "query=" + search;
            }
        }

        return tempUrl + type + searchString;
    }

    /**
     * Rebuilds BlockedItems from the saved JSON array; if the stored text is not valid JSON, the
     * set stays empty.
     */
    public static void loadBlockList(){
        BlockedItems.clear();

        String urls = SavedPrefs.getPref(Singleton.getAppContext(),SavedPrefs.AUTO_BLOCK_LIST,null);

        if (urls != null){
            try {
                JSONArray jsonArray = new JSONArray(urls);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String url = jsonArray.optString(i);
                    BlockedItems.add(url);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The block list is capped: past 10000 URLs both the stored list and the set are wiped
        // rather than trimmed.
        if (BlockedItems.size() > 10000){
            SavedPrefs.setPref(Singleton.getAppContext(),SavedPrefs.AUTO_BLOCK_LIST,null);
            BlockedItems.clear();
        }

        Log.d(TAG,"LOAD BLOCK LIST ------> " + BlockedItems.size());
    }

    /**
     * Writes the whole set as a JSON array, replacing the stored list; set order is not kept.
     */
    public static void saveBlockList(){

        JSONArray urlArray = new JSONArray();

        for (String url : BlockedItems){
            urlArray.put(url);
        }

        SavedPrefs.setPref(Singleton.getAppContext(),SavedPrefs.AUTO_BLOCK_LIST,urlArray.toString());

        Log.d(TAG,"SAVE BLOCK LIST ------> " + BlockedItems.size());
    }

    /**
     * Clears the shown lists and records prefName on the calling thread, then loads results for
     * prefName on a worker thread and shows them or toasts when GlobalItems stays empty.
     */
    public static void loadAutomatedResults(final String prefName, final String displayName){

        GlobalItems.clear();
        AdapterItems.clear();
        currentPrefName = prefName;

        Runnable run = () -> {

            while (!sqlDb.openReadDB(TAG)){
                pause(50);
            }
            sqlDb.loadAutomatedResults(prefName);
            sqlDb.close(TAG);

            if (GlobalItems.isEmpty())
                toastMessage(displayName + " has no results.");
            else{

                // Sorted by city, ignoring case, so results from one city are grouped; getCity
                // must not be null here.
                Collections.sort(GlobalItems, new Comparator<ItemMain>() {
                    @Override
                    public int compare(final ItemMain member1, final ItemMain member2) {
                        return member1.getCity().compareToIgnoreCase(member2.getCity());
                    }
                });

                getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Fragment work must run on the UI thread, and committing after the
                            // activity saved its state throws IllegalStateException, which is
                            // caught and only logged.
                            if (PAST_FRAGMENT == 0){
                                getMainActivity().getSupportFragmentManager().beginTransaction().add(R.id.container_Mainfragment,new FragmentResults()).commit();
                                getMainActivity().getSupportFragmentManager().beginTransaction().add(R.id.container_Subfragment,new FragmentDummy()).commit();
                            }else if (PAST_FRAGMENT == 1){
                                MessageCenter.send(new FragmentChangeMessage(R.id.container_Mainfragment,R.anim.slidein_fromright,R.anim.slideout_to_left,new FragmentResults()));
                            }
                        }catch (IllegalStateException e){
                            Log.d(TAG,"loadResults - IllegalStateException");
                        }
                    }
                });

            }
        };

        new Thread(run).start();
    }

    /**
     * Blocks the calling thread until every city fetch finishes or waitingForSearchToEnd gives up,
     * so it belongs off the main thread; results land in GlobalItems.
     */
    public static void searchEvent(final String prefName){
        Log.d(TAG,"searchEvent : " + prefName);

        while (!sqlDb.openReadDB(TAG)){
            pause(50);
        }
        String _search = sqlDb.getSearchStringFromPrefs(prefName);
        String category = sqlDb.getCategoryFromPrefs(prefName);
        String filters = sqlDb.getFilterSettings(prefName);
        sqlDb.close(TAG);
        try{
            // URLs are all built before any fetch starts, because the fetch threads remove entries
            // from this same list as they finish.
            for (ItemBasic basic : SearchStringList){
                basic.setUrl(buildSearchString(_search,filters,basic.getCityUrl(),category));
            }

            // Walks from the end since finished fetches shrink the list meanwhile; an index that
            // has gone out of range is caught per entry, and a change during the URL loop is
            // caught around both.
            for (int cc = SearchStringList.size() - 1; cc > -1; cc--) {
                try{
                    getItemData(SearchStringList.get(cc),prefName,SearchStringList,GlobalItems,0);
                }catch (IndexOutOfBoundsException e){
                    e.printStackTrace();
                }
            }
        }catch (ConcurrentModificationException e){
            e.printStackTrace();
        }

        waitingForSearchToEnd(SearchStringList);
    }

    /**
     * Checks every 200 ms until the fetch threads empty the list. A block flag or more than 3000
     * entries in GlobalItems clears the list and stops the wait early, whichever list is being
     * watched.
     */
    private static void waitingForSearchToEnd(final List<ItemBasic> basicList){
        while(!basicList.isEmpty()){
            pause(200);
            if (USER_IS_BLOCKED){
                USER_IS_BLOCKED = false;
                toastMessage("It looks like Craigslist has temporarily blocked you");
                basicList.clear();
                return;
            } else if (Singleton.GlobalItems.size() > 3000) {
                toastMessage("Too many results please refine search terms.");
                basicList.clear();
                break;
            }
        }
    }

    /**
     * Starts one thread that fetches and parses a single city URL, then removes that entry from
     * basicList so the waiting loop can finish. The 50 ms pause at the end spaces out thread
     * starts.
     */
    private static void getItemData(final ItemBasic webItem, final String prefName, final List<ItemBasic> basicList, final List<ItemMain> GLOBALITEMS, final int attempts){

        try {
            // An OutOfMemoryError from creating or starting the thread is caught here and logged,
            // and that entry is never removed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG,"getItemData START ----> " + webItem.getUrl());
                        StringBuffer htmlBuffer = new WebService().getCraigslistData(webItem.getUrl());

                        // The third argument is true for every pref except "MAIN". The lists are
                        // shared by every fetch thread of the search, so each change holds its lock.
                        synchronized (GLOBALITEMS) {
                            GLOBALITEMS.addAll(WebDataParser.parserRawListData(htmlBuffer,webItem,!prefName.contentEquals("MAIN")));
                        }

                        Log.d(TAG,"getItemData END ----> " + webItem.getUrl());
                        // Removal is synchronized because many fetch threads change the same list
                        // while the waiting loop reads it.
                        synchronized (basicList) {
                            if (!basicList.isEmpty()){
                                basicList.remove(webItem);
                            }
                        }

                    }catch (ArrayIndexOutOfBoundsException | IOException | OutOfMemoryError e){
                        e.printStackTrace();
                        // Network, parse and memory errors retry after 500 ms, each retry in a new
                        // thread, up to attempts 1 to 5, so one entry is tried at most six times.
                        if (attempts < 5){
                            pause(500);
                            // The retry passes on the lists given to this call, so a retry from
                            // automatedSearchEvent keeps to its own lists.
                            getItemData(webItem,prefName,basicList,GLOBALITEMS,(attempts + 1));
                        }else{
                            // After the last retry the entry is removed anyway, so a failing city
                            // never keeps the wait going.
                            synchronized (basicList) {
                                if (!basicList.isEmpty()){

                                    basicList.remove(webItem);
                                }
                            }
                        }
                    }

                }
            }).start();

        }catch (OutOfMemoryError e){
            e.printStackTrace();
        }
        pause(50);
    }

    /**
     * Runs a full search for prefName into a private list, saves new results to the database and
     * returns the stored result count for that pref. It blocks the calling thread throughout.
     */
    public static int automatedSearchEvent(final String prefName, final List<ItemBasic> basicList){
        Log.d(TAG,"automatedSearchEvent : " + prefName);
        // Results go to this local list instead of GlobalItems, so a background run does not
        // change what the screen shows.
        List<ItemMain> ITEMMAINS = new ArrayList<>();

        while (!sqlDb.openReadDB(TAG)){
            pause(50);
        }
        String _search = sqlDb.getSearchStringFromPrefs(prefName);
        String category = sqlDb.getCategoryFromPrefs(prefName);
        String filters = sqlDb.getFilterSettings(prefName);
        sqlDb.close(TAG);

        // Loaded before fetching so the set is current when duplicates are added to it and saved
        // afterwards.
        Singleton.loadBlockList();

        for (ItemBasic basic : basicList){
            basic.setUrl(buildSearchString(_search,filters,basic.getCityUrl(),category));
        }

        for (int cc = basicList.size() - 1; cc > -1; cc--) {
            try{
                getItemData(basicList.get(cc),prefName,basicList,ITEMMAINS,0);
            }catch (IndexOutOfBoundsException e){
                e.printStackTrace();
            }
        }

        waitingForSearchToEnd(basicList);

        // This trims ITEMMAINS before the save below, so only the first of each
        // title/price/location/city key is stored.
        removeDuplicateAutomatedResults(ITEMMAINS);

        // Saved after deduplication so the URLs removed as duplicates are kept for the next run.
        Singleton.saveBlockList();

        while (!sqlDb.openWriteDB(TAG)){
            pause(50);
        }

        // Runs inside the write session opened above; rows for this pref are cleared only if its
        // results were marked viewed since the last run.
        removeOldAutomatedViewedResults(prefName);

        if (!ITEMMAINS.isEmpty())
            sqlDb.saveAutomatedResults(prefName, ITEMMAINS);

        // The count read back from the database, not the size of ITEMMAINS, so it includes rows
        // kept from earlier runs.
        int resultsCount = sqlDb.getAutomatedPrefResultsCount(prefName);
        sqlDb.close(TAG);

        return resultsCount;
    }

    /**
     * Sets the per-pref "viewed" marker that the next automated run checks before clearing the old
     * results for that pref.
     */
    public static void setAutomatedResultsToViewed(String prefName){
        SavedPrefs.setPref(Singleton.getAppContext(), prefName + SavedPrefs.AUTOMATED_RESULTS_CHECK,"viewed");
    }

    /**
     * Needs the database already open for writing; it clears the pref's stored results and resets
     * the marker, so this happens once per viewing.
     */
    private static void removeOldAutomatedViewedResults(String prefName){
        String RESULTSVIEWED = SavedPrefs.getPref(getAppContext(), prefName + SavedPrefs.AUTOMATED_RESULTS_CHECK, null);
        if (RESULTSVIEWED != null){
            sqlDb.removeOldMainTablePref(prefName);
            SavedPrefs.setPref(getAppContext(), prefName + SavedPrefs.AUTOMATED_RESULTS_CHECK, null);
        }
    }

    /**
     * Removes, in place, each item whose key of title, price, location and city text, skipping
     * null fields, was already seen, and adds its URL to BlockedItems.
     */
    public static void removeDuplicateAutomatedResults(List<ItemMain> foundItems) {
        Log.d(TAG, "removeDuplicateResults");
        StringBuffer sb = new StringBuffer();
        Set<String> itemIds = new HashSet<>();

        for(int index = 0; index < foundItems.size(); index++) {
            try {
                ItemMain main = foundItems.get(index);

                sb.setLength(0);

                boolean noPrice = (main.getPrice() == null);
                boolean noLocation = (main.getLocation() == null);
                boolean noTitle = (main.getTitle() == null);
                boolean noCity = (main.getCity() == null);

                if (noTitle == false){
                    sb.append(main.getTitle());
                }
                if (noPrice == false){
                    sb.append(main.getPrice());
                }
                if (noLocation == false){
                    sb.append(main.getLocation());
                }
                if (noCity == false){
                    sb.append(main.getCity());
                }

                // Items lacking both price and location are always kept, though their key is still
                // recorded. Two items with the same title, price, location and city keep only the
                // first.
                if ((noPrice && noLocation) || !itemIds.contains(sb.toString())) {
                    itemIds.add(sb.toString());
                } else {
                    Log.d(TAG,"REMOVING POSSIBLE DUPLICATE ----> " + sb.toString());
                    Singleton.BlockedItems.add(main.getUrl());
                    // After removing at index, index is stepped back so the item that moved into
                    // this slot is checked next.
                    foundItems.remove(index);

                    index--;
                }
            } catch(IndexOutOfBoundsException e){
                Log.d(TAG,"foundItems = " + foundItems.size() + " IndexOutOfBounds = " + index);
                break;
            } catch(NullPointerException e){
                Log.d(TAG,"NullPointerException  index = " + index);
            }
        }
    }

    /**
     * Clears items and refills it from the saved automation list, one ItemRunning per JSON entry
     * in stored order; bad JSON stops the refill where it failed.
     */
    public static void setAutomatedItems(List<ItemRunning> items) {

        try {
            items.clear();

            String data = SavedPrefs.getPref(getAppContext(),SavedPrefs.AUTOMATION_LIST,null);

            if (data != null){
                Log.d(TAG,"string" + data);

                JSONArray jsonArray = new JSONArray(data);
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    String prefName = jsonObject.optString("prefName");
                    String displayName = jsonObject.optString("displayName");
                    boolean isRunning = jsonObject.optBoolean("running");
                    String timer = jsonObject.optString("timer");

                    if (timer == null)
                        timer = "30 minutes";

                    long timeCheck;

                    // A missing or non-numeric clock becomes the current elapsed time since boot,
                    // the same time base getNextItemRunningClockTime uses.
                    try{
                        timeCheck = Long.parseLong(jsonObject.optString("clock"));
                    }catch (NumberFormatException e){
                        timeCheck = SystemClock.elapsedRealtime();
                    }

                    items.add(new ItemRunning(prefName,displayName,isRunning,timer,timeCheck));
                    Log.d(TAG," items.add");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one entry with its clock set to the current elapsed time since boot. No existing
     * entry with the same prefName is checked for, so calling it twice stores two entries.
     */
    public static void addAutomatedItem(String prefName, String displayName, boolean isRunning, String timer) {
        try {

            String data = SavedPrefs.getPref(getAppContext(),SavedPrefs.AUTOMATION_LIST,null);

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("prefName",prefName);
            jsonObject.put("displayName",displayName);
            jsonObject.put("running",isRunning);
            jsonObject.put("timer", timer);
            jsonObject.put("clock", String.valueOf(SystemClock.elapsedRealtime()));

            JSONArray jsonArray;

            // With nothing saved yet the entry starts a new array; saved text that is not valid
            // JSON throws, and nothing is written.
            if (data != null){
                jsonArray = new JSONArray(data);
            }else{
                jsonArray = new JSONArray();
            }

            jsonArray.put(jsonObject);

            SavedPrefs.setPref(Singleton.getAppContext(),SavedPrefs.AUTOMATION_LIST,jsonArray.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the saved automation list without any entry whose prefName matches, then deletes
     * the pref's saved rows in the database on a background thread.
     */
    public static void removeAutomatedItem(final String prefToRemove) {

        try {

            String data = SavedPrefs.getPref(getAppContext(),SavedPrefs.AUTOMATION_LIST,null);
            if (data != null){
                JSONArray jsonArray = new JSONArray(data);
                JSONArray newjsonArray = new JSONArray();

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    if (!jsonObject.getString("prefName").contentEquals(prefToRemove)){

                        newjsonArray.put(jsonObject);
                    }
                }

                SavedPrefs.setPref(getAppContext(),SavedPrefs.AUTOMATION_LIST,newjsonArray.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The database cleanup runs even when the preference list was missing or failed to parse.
        new Thread(()->{

            while (!sqlDb.openWriteDB(TAG)){
                pause(50);
            }
            sqlDb.removePref_SavedTitle(prefToRemove);
            sqlDb.close(TAG);
        }).start();
    }

    /**
     * Replaces every entry matching prefName with a new object holding the given fields; other
     * entries are copied unchanged, in order.
     */
    public static void editAutoItem(final String prefName, String displayName, boolean isRunning, String timer) {
        try {
            String data = SavedPrefs.getPref(getAppContext(),SavedPrefs.AUTOMATION_LIST,null);
            if (data != null){

                JSONArray jsonArray = new JSONArray(data);

                JSONArray newjsonArray = new JSONArray();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (!jsonObject.getString("prefName").contentEquals(prefName)){

                        newjsonArray.put(jsonObject);
                    }else{

                        JSONObject finalObject = new JSONObject();

                        finalObject.put("prefName",prefName);
                        finalObject.put("displayName",displayName);
                        finalObject.put("running",isRunning);
                        finalObject.put("timer",timer);

                        // An unchanged timer keeps the stored clock so the schedule is not reset;
                        // a changed timer schedules the next run one new interval from now.
                        if (timer.contentEquals(jsonObject.optString("timer"))){
                            finalObject.put("clock", jsonObject.optString("clock"));
                        }else{
                            finalObject.put("clock", String.valueOf(getNextItemRunningClockTime(timer)));
                        }

                        newjsonArray.put(finalObject);
                    }
                }

                SavedPrefs.setPref(Singleton.getAppContext(),SavedPrefs.AUTOMATION_LIST,newjsonArray.toString());

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the running flag of the matching entries in place. Turning one on sets its clock to
     * now, not now plus the interval.
     */
    public static void setAutoItemRunning(ItemRunning item) {
        try {
            String data = SavedPrefs.getPref(getAppContext(),SavedPrefs.AUTOMATION_LIST,null);
            if (data != null){
                JSONArray jsonArray = new JSONArray(data);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject.optString("prefName").contentEquals(item.getPrefName())){

                        jsonArray.getJSONObject(i).put("running",item.isRunning());

                        if (item.isRunning())
                            jsonArray.getJSONObject(i).put("clock", String.valueOf(SystemClock.elapsedRealtime()));
                    }
                }

                SavedPrefs.setPref(Singleton.getAppContext(),SavedPrefs.AUTOMATION_LIST,jsonArray.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the matching entries' clock to one interval of the item's timer after now, which moves
     * the next run forward.
     */
    public static void incrementClockAutoItem(ItemRunning item) {
        try {
            String data = SavedPrefs.getPref(getAppContext(),SavedPrefs.AUTOMATION_LIST,null);
            if (data != null){
                JSONArray jsonArray = new JSONArray(data);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject.optString("prefName").contentEquals(item.getPrefName())){

                        jsonArray.getJSONObject(i).put("clock", String.valueOf(getNextItemRunningClockTime(item.getTimer())));
                    }
                }

                SavedPrefs.setPref(Singleton.getAppContext(),SavedPrefs.AUTOMATION_LIST,jsonArray.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns elapsed time since boot plus the interval for the label. For "3 hours", that is
     * 1,800,000 times 6, or 10,800,000 ms. A null or unknown label uses 30 minutes.
     */
    private static long getNextItemRunningClockTime (String timer){
        long nextClockTime = 0;

        long adding;

        if (timer == null){
            adding = 1800000;
        }else if (timer.contentEquals("15 minutes"))
            adding = 900000;
        else if (timer.contentEquals("30 minutes"))
            adding = 1800000;
        else if (timer.contentEquals("1 hour"))
            adding = 1800000 * 2;
        else if (timer.contentEquals("3 hours"))
            adding = 1800000 * 6;
        else if (timer.contentEquals("6 hours"))
            adding = 1800000 * 12;
        else if (timer.contentEquals("12 hours"))
            adding = 1800000 * 24;
        else if (timer.contentEquals("24 hours"))
            adding = 1800000 * 48;
        else
            adding = 1800000;

        nextClockTime = SystemClock.elapsedRealtime() + adding;

        return nextClockTime;
    }

    /**
     * Rebuilds GlobalTemplates from the saved JSON array, giving each template its array index as
     * id; bad JSON stops the rebuild partway.
     */
    public static void loadTemplates() {

        Log.d(TAG,"loadTemplates  ---> START");

        GlobalTemplates.clear();

        String templateData = SavedPrefs.getPref(getAppContext(),SavedPrefs.TEMPLATES,null);

        if (templateData != null){
            try {
                JSONArray jsonArray = new JSONArray(templateData);

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject job = jsonArray.optJSONObject(i);

                    String name = job.optString("NAME");
                    String subject = job.optString("SUBJECT");
                    String body = job.optString("BODY");
                    String selected = job.optString("SELECTED");

                    // SELECTED is stored as text, and Boolean.valueOf treats anything but "true",
                    // ignoring case, as false.
                    ItemTemplate item = new ItemTemplate(i,name,subject,body,Boolean.valueOf(selected));

                    // When several entries are selected, the last one wins; when none is,
                    // CURRENT_TEMPLATE keeps whatever it held before.
                    if (item.isSelected())
                        CURRENT_TEMPLATE = item;

                    GlobalTemplates.add(item);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG,"loadTemplates ---> END");
    }

    /**
     * Writes GlobalTemplates as JSON in list order, which becomes the ids on the next load, then
     * empties the list, so loadTemplates must run before the list is read again.
     */
    public static void saveTemplates(){
        Log.d(TAG,"saveTemplates ---> START");

        if (!GlobalTemplates.isEmpty()){
            try {
                JSONArray jsonArray = new JSONArray();

                for(ItemTemplate t : GlobalTemplates){

                    String templateName = t.getName();
                    String templateSubject = t.getSubject();
                    String templateBody = t.getBody();
                    String selectedTemplate = String.valueOf(t.isSelected());

                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("NAME",templateName);
                    jsonObject.put("SUBJECT",templateSubject);
                    jsonObject.put("BODY",templateBody);
                    jsonObject.put("SELECTED",selectedTemplate);

                    jsonArray.put(jsonObject);
                }

                SavedPrefs.setPref(getAppContext(),SavedPrefs.TEMPLATES,jsonArray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            // An empty template list stores null instead of an empty array.
            SavedPrefs.setPref(getAppContext(),SavedPrefs.TEMPLATES,null);
        }

        GlobalTemplates.clear();

        Log.d(TAG,"saveTemplates ---> END");
    }

    /**
     * Blocking GET with a 20 second limit on each phase; it must run off the main thread, and any
     * failure, including a missing body, returns an empty string.
     */
    public static String getBasicHtml(String PageURL){
        String strLine = "";

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .build();

            Request.Builder builder = new Request.Builder();
            builder.url(PageURL);

            // execute() runs the request synchronously on the calling thread.
            Response response = client.newCall(builder.build()).execute();
            strLine = response.body().string();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return strLine;
    }

    /**
     * Looks for a phone number in free text after turning number words into digits and stripping
     * symbols. It prefers an 11-digit run starting with 1, then a 10-digit run, then a 7-digit
     * run, and returns "" when none is found.
     */
    public static String getPhoneNumberFromText(String Body) {

        String PhoneNumber = "";

        Pattern regexPattern10Digit = null;
        Matcher regMatcher10Digit = null;

        Pattern regexPattern11Digit = null;
        Matcher regMatcher11Digit = null;

        Pattern regexPattern7Digit = null;
        Matcher regMatcher7Digit = null;

        Body = Body.toUpperCase();
        Log.d(TAG,"Body BEFORE => " + Body);
        // Removed first because "PHONE" contains "ONE", which would otherwise become "PH1" and add
        // a digit.
        Body = Body.replaceAll("PHONE","");
        // Tens and larger words go before single digits so "EIGHTY" becomes "80" instead of "8Y",
        // and "SIXTY", "SEVENTY" and "NINETY" are handled the same way.
        Body = Body.replaceAll("TEN","10");
        Body = Body.replaceAll("TWENTY","20");
        Body = Body.replaceAll("THIRTY","30");
        Body = Body.replaceAll("FORTY","40");
        Body = Body.replaceAll("FIFTY","50");
        Body = Body.replaceAll("SIXTY","60");
        Body = Body.replaceAll("SEVENTY","70");
        Body = Body.replaceAll("EIGHTY","80");
        Body = Body.replaceAll("NINETY","90");
        Body = Body.replaceAll("HUNDRED","00");
        Body = Body.replaceAll("THOUSAND","000");
        Body = Body.replaceAll("ONE","1");
        Body = Body.replaceAll("TWO","2");
        Body = Body.replaceAll("THREE","3");
        Body = Body.replaceAll("FOUR","4");
        Body = Body.replaceAll("FIVE","5");
        Body = Body.replaceAll("SIX","6");
        Body = Body.replaceAll("SEVEN","7");
        Body = Body.replaceAll("EIGHT","8");
        Body = Body.replaceAll("NINE","9");
        Body = Body.replaceAll("ZERO","0");

        Log.d(TAG,"Body CHECK THIS => " + Body);

        // Keeping only letters and digits joins split numbers, so "555-123-4567" becomes
        // "5551234567", while letters left between digits still break a run.
        Body = Body.replaceAll("[^a-zA-Z0-9]","").replaceAll(" ","").replaceAll("\n","");

        if (currentItem != null && currentItem.getUrl() != null){
            String url = currentItem.getUrl();

            if (url.contains("/") && url.contains(".")){

                // The posting id sits between the last slash and the last dot of the URL; for
                // ".../7012345678.html" the id "7012345678" is removed so it is not taken for a
                // number.
                String urlID = url.substring((url.lastIndexOf("/") + 1),url.lastIndexOf("."));
                Body = Body.replaceAll(urlID,"");

            }
        }

        Log.d(TAG,"Body AFTER => " + Body);

        regexPattern11Digit = Pattern.compile("(\\d{11})");
        regMatcher11Digit = regexPattern11Digit.matcher(Body);

        regexPattern10Digit = Pattern.compile("(\\d{10})");
        regMatcher10Digit = regexPattern10Digit.matcher(Body);

        regexPattern7Digit = Pattern.compile("(\\d{7})");
        regMatcher7Digit = regexPattern7Digit.matcher(Body);

        // The 11-digit match must begin with 1; otherwise the 10-digit matcher scans the text
        // afresh and takes the first 10 digits of any longer run.
        if (regMatcher11Digit.find() && regMatcher11Digit.group(0).substring(0,1).contentEquals("1")){
            PhoneNumber = regMatcher11Digit.group(0);
        } else if (regMatcher10Digit.find()) {
            PhoneNumber = regMatcher10Digit.group(0);
        } else if (regMatcher7Digit.find()) {
            PhoneNumber = regMatcher7Digit.group(0);
        }

        Log.d(TAG,"PHONENUMBER => " + PhoneNumber);

        return PhoneNumber;
    }

    /**
     * Adds the URL to FavoriteItems at once, then stores the item and marks the first GlobalItems
     * entry with the same URL as favorite on a worker thread before notifying the adapter.
     */
    public static void addItemToFavorites(final ItemMain item) {
        toastMessage(Html.fromHtml(item.getTitle()) + " has been added to your favorites.");

        Singleton.FavoriteItems.add(item.getUrl());

        new Thread(new Runnable() {
            @Override
            public void run() {

                while (!sqlDb.openWriteDB(TAG)){
                    pause(50);
                }

                sqlDb.addFavoriteItem(item);

                sqlDb.close(TAG);

                // Runs after the database write, so the adapter message below comes only after
                // both the stored and the in-memory flags are set.
                for (int i = 0; i < Singleton.GlobalItems.size(); i++){
                    if (Singleton.GlobalItems.get(i).getUrl().contentEquals(item.getUrl())){
                        ItemMain mainI = Singleton.GlobalItems.get(i);

                        mainI.setFavorite(true);

                        break;
                    }
                }

                // Message code 0 follows adding a favorite; removeItemFromFavorites sends 1.
                MessageCenter.send(new AdapterMessage(0,null));
            }
        }).start();
    }

    /**
     * All work runs on a worker thread: drops the URL from FavoriteItems, clears the item's flag,
     * deletes it from the database, and sends message code 1.
     */
    public static void removeItemFromFavorites(final ItemMain item) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Singleton.FavoriteItems.remove(item.getUrl());

                item.setFavorite(false);

                while (!sqlDb.openWriteDB(TAG)){
                    pause(50);
                }

                sqlDb.removeFavoriteItem(item);

                sqlDb.close(TAG);

                // Only the favorites view drops the item from the shown lists; in a normal results
                // view it stays listed with its flag cleared.
                if (FAVORITE_ADAPTER){

                    for (int i = 0; i < Singleton.GlobalItems.size(); i++){
                        if (Singleton.GlobalItems.get(i).getUrl().contentEquals(item.getUrl())){
                            Singleton.GlobalItems.remove(i);
                            break;
                        }
                    }

                    AdapterItems.remove(item);
                }

                MessageCenter.send(new AdapterMessage(1,null));
            }
        }).start();
    }

    /**
     * An empty stored value means the disclaimer was never shown; the flag is saved before the
     * dialog opens, so it appears once per install even if dismissed at once.
     */
    public static void checkToShowDisclaimer(){
        if (SavedPrefs.getPref(Singleton.getAppContext(),SavedPrefs.DISCLAIMER,"").contentEquals("")){
            SavedPrefs.setPref(Singleton.getAppContext(),SavedPrefs.DISCLAIMER,"true");
            new DialogDisclaimer().show(getMainActivity().getSupportFragmentManager(), TAG);
        }
    }

    /**
     * A height above 1 is saved and returned; otherwise the saved height is returned, or 100 when
     * none is stored, since Float.valueOf accepts the "100f" default.
     */
    public static float getAppBarHeight(float appBarHeight){

        if (appBarHeight > 1)
            SavedPrefs.setPref(Singleton.getAppContext(),SavedPrefs.APP_BAR_HEIGHT,String.valueOf(appBarHeight));
        else
            appBarHeight = Float.valueOf(SavedPrefs.getPref(Singleton.getAppContext(),SavedPrefs.APP_BAR_HEIGHT,"100f"));

        return appBarHeight;
    }

    /**
     * Creates the high-importance notification channel only if it does not exist yet and returns
     * its id. The channel classes need API 26 or higher, so callers must check the version first.
     */
    public static String applicationNotificationChannel(NotificationManager notificationManager) {

        if (notificationManager.getNotificationChannel("Delved_Apps_Channel") == null){
            NotificationChannel notificationChannel = new NotificationChannel("Delved_Apps_Channel",
                    "Craigslist Checker Service", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        return "Delved_Apps_Channel";
    }

}
