/*
 * The home screen lets the user pick a location, a category and search settings, then starts a
 * search under the preference name "MAIN". On creation it tints and configures its views and sends
 * action-bar messages through MessageCenter. It then reads the saved location count, category and
 * keyword from Singleton.sqlDb on a background thread and posts the label updates back to the UI
 * thread. Start checks the two labels, clears Singleton's shared lists, stores the keyword and
 * switches to FragmentResults from a worker thread. It also offers a rating dialog once usage
 * passes a doubling threshold, and it acts on the rate and new-app dialogs' choices in
 * onActivityResult.
 */
package com.ralnovia.craigslistcheckerv2;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import helper.SavedPrefs;
import helper.SqlDatabase;

import java.util.Locale;

import messagecenter.ActionBarMessage;
import messagecenter.ActionBarTitleMessage;
import messagecenter.BackPressRequestMessage;
import messagecenter.BaseFragment;
import messagecenter.FragmentChangeMessage;
import messagecenter.Inject;
import messagecenter.Listen;
import messagecenter.MessageCenter;
import messagecenter.SimpleMessage;

public class FragmentHome extends BaseFragment {
    /**
     * Also passed as the caller name to the database open and close calls, and used as the dialog
     * tag.
     */
    private static final String TAG = "FragmentHome";

    /** Injected elements */

    @Inject(id = R.id.rlHomeLayout)
    private View rlHomeLayout;

    @Inject(id = R.id.rlCategory)
    private View rlCategory;

    @Inject(id = R.id.ivCategory)
    private ImageView ivCategory;

    /**
     * Its text doubles as state: the placeholder "Select Category" means no category is chosen,
     * and onStartPressed and onSearchSettingsPressed test for exactly that text.
     */
    @Inject(id = R.id.tvCategoryRight)
    private TextView tvCategoryRight;

    @Inject(id = R.id.rlLocation)
    private View rlLocation;

    @Inject(id = R.id.ivLocation)
    private ImageView ivLocation;

    /**
     * Its text holds "Select Location" while no location is chosen, and onStartPressed tests for
     * that exact text.
     */
    @Inject(id = R.id.tvLocationRight)
    private TextView tvLocationRight;

    @Inject(id = R.id.rlSearch)
    private View rlSearch;

    /**
     * Holds the keyword, which is saved with spaces turned to '+' and shown again with '+' turned
     * back to spaces.
     */
    @Inject(id = R.id.etSearch)
    private EditText etSearch;

    @Inject(id = R.id.tvStart)
    private TextView tvStart;

    @Inject(id = R.id.ivWatermark)
    private View ivWatermark;

    @Inject(id = R.id.tvVersion)
    private TextView tvVersion;

    @Inject(id = R.id.ivSearchSettings)
    private ImageView ivSearchSettings;

    @Inject(id = R.id.rlSearchSettings)
    private View rlSearchSettings;

    /** Overridden methods */

    @Override
    public int getLayout() {
        return R.layout.fragment_home;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every injected view is used only after super.onCreateView has returned the view for
        // getLayout().
        View view = super.onCreateView(inflater, container, savedInstanceState);
        initializeFragment();
        MessageCenter.send(new ActionBarMessage<Integer>(1));
        MessageCenter.send(new ActionBarTitleMessage<Integer>(0));
        updateFragment();
        tvVersion.setText("Version: " + Singleton.APP_VERSION);
        checkToRateApp();
        // showHomeView(int, int) sets DID_HOME_FADE, so the animated entry runs the first time and
        // later creations use the instant variant while the flag stays true.
        if (!Singleton.DID_HOME_FADE) {
            showHomeView(1000, 1000);
        }
        else {
            showHomeView();
        }
        return view;
    }

    /**
     * Hides the layout, moves the watermark over watermarkDuration, and fades the layout in from
     * alpha 0 to 0.95 over homeDuration after a 500 ms delay. For example, with a height of 1920
     * and a DPI factor of 3.0, endYValue is 960 - 450 - 150 = 360.
     */
    private void showHomeView(final int homeDuration, final int watermarkDuration) {
        rlHomeLayout.setVisibility(View.GONE);
        // The flag is set before the animation finishes, so a recreation during the fade takes the
        // instant path.
        Singleton.DID_HOME_FADE = true;
        float endYValue = Singleton.DEVICE_HEIGHT / 2.0f -
                (150 * Singleton.DEVICE_DPI) - (50 * Singleton.DEVICE_DPI);
        Singleton.moveWatermark(ivWatermark, 1f, 0.1f, 0, 0, endYValue, 0, watermarkDuration, true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Lets the watermark start moving before the layout fades in. The fade itself
                    // runs on the UI thread, which alone may start a view's animation.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Singleton.getMainActivity().runOnUiThread(() -> Singleton.fadeAnimation(rlHomeLayout, 0.0f, 0.95f, homeDuration, true));
            }
        }).start();
    }

    /**
     * Uses the same end position as the animated variant but with zero durations, so the watermark
     * and layout reach their final state at once.
     */
    private void showHomeView() {
        float endYValue = Singleton.DEVICE_HEIGHT / 2.0f -
                (150 * Singleton.DEVICE_DPI) - (50 * Singleton.DEVICE_DPI);
        Singleton.moveWatermark(ivWatermark, 1f, 0.15f, 0, 0, endYValue, 0, 0, true);
        Singleton.fadeAnimation(rlHomeLayout, 0.0f, 0.95f, 0, true);
    }

    @Override
    public void onDestroyView() {
        // Closes the keyboard that etSearch may have opened before the view is torn down.
        hideSoftKeyboard();
        super.onDestroyView();
    }


    /** Inject methods */

    @SuppressWarnings("unused")
    @Inject(id = R.id.tvStart)
    private void onStartPressed() {
        // Location is checked before category, so when both are unset only the location toast
        // appears.
        hideSoftKeyboard();
        if (tvLocationRight.getText().toString().contentEquals("Select Location")) {
            Toast.makeText(Singleton.getAppContext(), "Select Location.", Toast.LENGTH_SHORT).show();
            return;
        }
        else if (tvCategoryRight.getText().toString().contentEquals("Select Category")) {
            Toast.makeText(Singleton.getAppContext(), "Select Category.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The shared lists are emptied so that entries from an earlier search do not mix with the
        // new one.
        Singleton.AdapterItems.clear();
        Singleton.GlobalItems.clear();
        Singleton.SearchStringList.clear();
        // For example, "  red bike " becomes "red+bike". Each space is replaced on its own, so
        // "red  bike" becomes "red++bike".
        final String searchString = etSearch.getText().toString().trim().replace(" ", "+");

        Singleton.PAST_FRAGMENT = 0;
        Singleton.currentPrefName = "MAIN";
        Singleton.currentSearchString = searchString;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Retries every 50 ms until the write open succeeds, with no limit on the number
                // of attempts.
                while (!Singleton.sqlDb.openWriteDB(TAG)) {
                    Singleton.pause(50);
                }
                Singleton.sqlDb.addSearchStringToPrefs(searchString, "MAIN");
                // The search string is saved first, then SearchStringList is filled with the
                // "MAIN" locations read back from the database.
                Singleton.SearchStringList.addAll(Singleton.sqlDb.getLocationsInPrefs("MAIN"));
                Singleton.sqlDb.close(TAG);
                Singleton.updateAppSearchUsage();
                // The fragment change is sent from this worker thread after the database is closed
                // and the usage count is updated.
                MessageCenter.send(new FragmentChangeMessage(R.id.container_Mainfragment, R.anim.slidein_fromright, R.anim.slideout_to_left, new FragmentResults()));
                Singleton.searchEvent("MAIN");
            }
        }).start();
    }

    /**
     * Sets the preference name to "MAIN" and opens FragmentCategory in the sub container, sliding
     * it in from the bottom.
     */
    @SuppressWarnings("unused")
    @Inject(id = R.id.rlCategory)
    private void onCategoryPressed() {
        hideSoftKeyboard();
        Singleton.currentPrefName = "MAIN";
        MessageCenter.send(new FragmentChangeMessage(R.id.container_Subfragment, R.anim.slidein_frombottom,
                R.anim.anim_out, new FragmentCategory()));
    }

    @SuppressWarnings("unused")
    @Inject(id = R.id.rlLocation)
    private void onLocationPressed() {
        hideSoftKeyboard();
        // Sets the same "MAIN" preference name before FragmentLocation opens in the sub container.
        Singleton.currentPrefName = "MAIN";
        MessageCenter.send(new FragmentChangeMessage(R.id.container_Subfragment, R.anim.slidein_frombottom,
                R.anim.anim_out, new FragmentLocation()));
    }

    @SuppressWarnings("unused")
    @Inject(id = R.id.rlSearchSettings)
    private void onSearchSettingsPressed() {
        hideSoftKeyboard();
        // Only a chosen category is required here; the location may still be unset.
        if (tvCategoryRight.getText().toString().contentEquals("Select Category")) {
            Toast.makeText(Singleton.getAppContext(), "Select Category.", Toast.LENGTH_SHORT).show();
            return;
        }
        Singleton.currentPrefName = "MAIN";
        MessageCenter.send(new FragmentChangeMessage(R.id.container_Subfragment, R.anim.slidein_frombottom,
                R.anim.anim_out, new FragmentSearchSettings()));
    }

    /** Listener methods */

    @SuppressWarnings("unused")
    @Listen(consumed = true)
    public void onMessageReceived(BackPressRequestMessage<Integer> request) {
        // Consumed back press: for id 0 it responds with 0, and any other id gets no response.
        Log.d(TAG, "got backpress");
        if (request.id == 0) {
            request.respond(0);
        }
    }

    @SuppressWarnings("unused")
    @Listen
    public void onSimpleMessageReceived(SimpleMessage<Integer> request) {
        // Id 112 reloads the labels from the database, id 1294 may show the new-app dialog, and
        // any other id is ignored.
        Log.d(TAG, "got SimpleMessage");
        switch (request.id) {
            case 112:
                updateFragment();
                break;
            case 1294:
                initializeNewApp();
                break;
        }
    }


    /** Utility Methods  */

    private void checkToRateApp() {
        // Once USER_RATED_APP holds any non-empty value, no further prompt is shown. Otherwise,
        // when searches plus item views strictly exceed NEXT_RATE (default 25), the threshold
        // doubles, both counters reset to "0" and the dialog is shown. For example, 20 + 6 = 26 >
        // 25 sets the next threshold to 50, while a total of exactly 25 does not prompt. Stored
        // values must parse as integers.
        if (!SavedPrefs.getPref(Singleton.getAppContext(), SavedPrefs.USER_RATED_APP, "").contentEquals(""))  {
            return;
        }
        int searchCount = Integer.parseInt(SavedPrefs.getPref(Singleton.getAppContext(), SavedPrefs.USER_SEARCH_COUNT, "0"));
        int itemViewCount = Integer.parseInt(SavedPrefs.getPref(Singleton.getAppContext(), SavedPrefs.USER_ITEM_VIEW_COUNT, "0"));
        int nextRate = Integer.parseInt(SavedPrefs.getPref(Singleton.getAppContext(), SavedPrefs.NEXT_RATE, "25"));
        if (searchCount + itemViewCount > nextRate) {
            SavedPrefs.setPref(Singleton.getAppContext(), SavedPrefs.NEXT_RATE, String.valueOf(nextRate*2));
            SavedPrefs.setPref(Singleton.getAppContext(), SavedPrefs.USER_SEARCH_COUNT, "0");
            SavedPrefs.setPref(Singleton.getAppContext(), SavedPrefs.USER_ITEM_VIEW_COUNT, "0");
            initializeDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each dialog passes the code given to setTargetFragment as the result code, and its
        // chosen action as the request code.
        if (resultCode == DialogRate.DIALOG_RATE_RESULT_CODE) {
            if (requestCode == DialogRate.DIALOG_RATE) {
                // Marks the app as rated before the link opens, so checkToRateApp returns early
                // from then on.
                SavedPrefs.setPref(Singleton.getAppContext(), SavedPrefs.USER_RATED_APP, "true");
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://publisher.example/links/CraigslistChecker.html")));
            }
        }
        else if (resultCode == DialogNewApp.DIALOG_NEW_APP_RESULT_CODE) {
            if (requestCode == DialogNewApp.DIALOG_NEW_APP) {
                Log.d(TAG, "DIALOG_NEW_APP");
                // NEW_APP_DETAILS[3] is read here; initializeNewApp checks for a length of at least 4.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(Singleton.NEW_APP_DETAILS[3])));
            }
            else if (requestCode == DialogNewApp.DIALOG_SHARE_LINK) {
                Log.d(TAG, "DIALOG_SHARE_LINK");
                // The link goes in both sms_body and EXTRA_TEXT, and entry 0 of NEW_APP_DETAILS is
                // the subject; the user picks the target app from a chooser.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                String linkString = Singleton.NEW_APP_DETAILS[3];
                sendIntent.putExtra("sms_body", linkString);
                sendIntent.putExtra(Intent.EXTRA_TEXT, linkString);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, Singleton.NEW_APP_DETAILS[0]);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Share with"));
            }
        }
    }

    private void initializeDialog() {
        DialogRate newFragment = new DialogRate();
        // The result code given here is the one onActivityResult compares against to tell this
        // dialog's result from the new-app dialog's.
        newFragment.setTargetFragment(FragmentHome.this, DialogRate.DIALOG_RATE_RESULT_CODE);
        newFragment.show(getFragmentManager(), TAG);
    }

    private void initializeNewApp() {
        // Shown only when NEW_APP_DETAILS has at least four entries, because onActivityResult
        // reads entries 0 and 3.
        if (Singleton.NEW_APP_DETAILS != null && Singleton.NEW_APP_DETAILS.length >= 4) {
            DialogNewApp newDialog = new DialogNewApp();
            newDialog.setTargetFragment(FragmentHome.this, DialogNewApp.DIALOG_NEW_APP_RESULT_CODE);
            newDialog.show(getFragmentManager(), TAG);
        }
    }

    private void initializeFragment() {
        // All three icons get the same tint, parsed from a hex colour string.
        ivCategory.setColorFilter(Color.parseColor("#561C8C"));
        ivLocation.setColorFilter(Color.parseColor("#561C8C"));
        ivSearchSettings.setColorFilter(Color.parseColor("#561C8C"));
        // The keyboard shows a search action and no full-screen extract editor, and the field
        // offers no text suggestions.
        etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        etSearch.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    private void updateFragment() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                    try {
                        // Retries every 50 ms until the read open succeeds. If
                        // SQLiteDatabaseLockedException is thrown, the loop ends and the reads
                        // below still run.
                        while (!Singleton.sqlDb.openReadDB(TAG)) {
                            Singleton.pause(50);
                        }
                    } catch (SQLiteDatabaseLockedException e) {
                        e.printStackTrace();
                    }
                Log.d(TAG, "Checking if user has any current locations saved");
                // The number of locations stored under "MAIN" decides which label format
                // UpdateLocationButton uses.
                int storedcitys = Singleton.sqlDb.CheckCurrentStoredLocationsWithPassedPreferenceName("MAIN");
                Log.d(TAG, storedcitys + " stored items");
                UpdateLocationButton(storedcitys);

                String[] fields = new String[]{SqlDatabase.CURRENT_CATEGORY, SqlDatabase.CURRENT_CATEGORY_ID,
                        SqlDatabase.CURRENT_CATEGORY_PARENT, SqlDatabase.CURRENT_CATEGORY_PARENT_ID};

                // Fields are requested in the order name, id, parent, parent id; only entry 0, the
                // name, is displayed.
                final String[] stringarray = Singleton.sqlDb.GetCurrentCategoryObjectsFromPrefs(fields, "MAIN");
                UpdateCategoryButton("Category", stringarray);
                // Reverses the '+' substitution made in onStartPressed, so "red+bike" shows as
                // "red bike".
                final String search = Singleton.sqlDb.getSearchStringFromPrefs("MAIN").replace("+", " ");
                Singleton.getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "keyword = " + search);
                        etSearch.setText(search);
                    }
                });

                // The string for etSearch is already read, so closing here does not affect the
                // posted runnable.
                Singleton.sqlDb.close(TAG);
            }
        }).start();
    }

    /**
     * Runs on the UI thread. Type "Category" sets the label to entry 0, or to the placeholder when
     * the array or entry 0 is null. Type "Filter" only logs or shows a toast, and any other type
     * does nothing.
     */
    private void UpdateCategoryButton(final String type, final String[] stringarray) {
        Singleton.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (type.contentEquals("Filter")) {
                    if (stringarray != null) {
                        Log.d(TAG, "String array in update category wasn't null");
                    }
                    else {
                        Toast.makeText(Singleton.getAppContext(), "Select Category.", Toast.LENGTH_SHORT).show();
                    }
                }
                else if (type.contentEquals("Category")) {
                    if (stringarray == null || stringarray[0] == null) {
                        tvCategoryRight.setText("Select Category");
                    }
                    else {
                        Log.d(TAG, "Category array size = " + stringarray[0]);
                        for (String string : stringarray) {
                            Log.d(TAG, string);
                        }
                        tvCategoryRight.setText(stringarray[0]);
                    }
                }
            }
        });
    }

    /**
     * Runs on the UI thread. A count of 1 shows the saved location name reformatted, a count above
     * 1 shows e.g. "  3 cities", and 0 or less shows the placeholder.
     */
    private void UpdateLocationButton(final int storeditems) {
        Singleton.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (storeditems == 1) {
                    String dispText = SavedPrefs.getPref(Singleton.getAppContext(), SavedPrefs.LOCATION_NAME, "Select Location");
                    if (dispText.contentEquals("Select Location")) {
                        tvLocationRight.setText("Select Location");
                        return;
                    }
                    // Expects a non-empty name. For example, "lake city / north" becomes "Lake
                    // city / north" here, then "Lake city/North" after the slash step, then "Lake
                    // City/North".
                    dispText = dispText.substring(0, 1).toUpperCase() + dispText.substring(1).trim();
                    if (dispText.contains(" / ")) {
                        dispText = dispText.substring(0, dispText.indexOf(" / ")) + "/" +
                                dispText.substring(dispText.indexOf(" / ") + 3, dispText.indexOf(" / ") + 4).toUpperCase(Locale.US) +
                                dispText.substring(dispText.indexOf(" / ") + 4);
                    }
                    // Only the letter after the first space is capitalised, so later words keep
                    // their case.
                    if (dispText.contains(" ")) {
                        dispText = dispText.substring(0, dispText.indexOf(" ")) +
                                dispText.substring(dispText.indexOf(" "), dispText.indexOf(" ") + 2).toUpperCase(Locale.US) +
                                dispText.substring(dispText.indexOf(" ") + 2);
                    }
                    tvLocationRight.setText(dispText);
                } else if (storeditems > 0) {
                    tvLocationRight.setText("  " + storeditems + " cities");
                } else {
                    tvLocationRight.setText("Select Location");
                }
            }
        });
    }

}
