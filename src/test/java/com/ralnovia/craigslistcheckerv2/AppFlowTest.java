/*
 * Robolectric tests that drive the whole app through AppHost. Each restart ends the running
 * activity and starts a new one, while saved preferences carry over within a test. This lets the
 * tests check first-start behaviour, rate thresholds, bar navigation and network error handling.
 * Waits poll the main looper, because the app does its web and database work on other threads.
 */
package com.ralnovia.craigslistcheckerv2;

import static com.ralnovia.craigslistcheckerv2.AppHost.click;
import static com.ralnovia.craigslistcheckerv2.AppHost.visibleTexts;
import static com.ralnovia.craigslistcheckerv2.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import helper.SavedPrefs;
import helper.WebService;

@RunWith(RobolectricTestRunner.class)
public class AppFlowTest extends AppTest {


    /**
     * The idle gives dialogs shown after startup time to appear.
     */
    private MainActivity restart() {
        MainActivity activity = AppHost.start().get();
        AppHost.idle(500);
        return activity;
    }

    /**
     * Returns the first matching fragment, or null when none is shown.
     */
    private static <T extends DialogFragment> T shown(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    @Test
    public void theDisclaimerShowsOnTheFirstStartOnly() {
        // The first start shows the disclaimer; the second start, with prefs kept, shows none.
        assertTrue(shown(restart(), DialogDisclaimer.class).getDialog().isShowing());
        assertNull(shown(restart(), DialogDisclaimer.class));
    }

    @Test
    public void anotherAppNamedByTheBackendIsOfferedOnHome() {
        MainActivity activity = restart();
        // Waited for, because the dialog follows the asynchronous app-data answer.
        waitFor("the new-app dialog", () -> shown(activity, DialogNewApp.class) != null);
        Dialog dialog = shown(activity, DialogNewApp.class).getDialog();
        assertTrue(visibleTexts(dialog.getWindow().getDecorView()).containsAll(java.util.List.of("Try our other app", "Get it", "Share it")));
        // Clicking the link starts an ACTION_VIEW intent to the address named by the backend.
        dialog.findViewById(R.id.tvNewApp).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://apps.example/other-app", open.getDataString());
    }

    @Test
    public void theRatePromptComesPastTheThresholdWhichDoublesUntilRated() {
        SavedPrefs.setPref(Singleton.getAppContext(), "USER_SEARCH_COUNT", "20");
        SavedPrefs.setPref(Singleton.getAppContext(), "USER_ITEM_VIEW_COUNT", "5");
        // 20 searches plus 5 item views make 25, which must pass 25 to prompt.
        assertNull("25 is not past 25", shown(restart(), DialogRate.class));

        // 26 makes it pass; showing the prompt doubles NEXT_RATE to 50 and resets the search count
        // to 0.
        SavedPrefs.setPref(Singleton.getAppContext(), "USER_ITEM_VIEW_COUNT", "6");
        MainActivity activity = restart();
        DialogRate rate = shown(activity, DialogRate.class);
        assertEquals("50", SavedPrefs.getPref(Singleton.getAppContext(), "NEXT_RATE", null));
        assertEquals("0", SavedPrefs.getPref(Singleton.getAppContext(), "USER_SEARCH_COUNT", null));
        ((AlertDialog) rate.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle(100);
        // "Later" only dismisses, so no activity starts.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // 51 passes 50, so the threshold doubles to 100, and Rate opens a view intent and stores
        // USER_RATED_APP.
        SavedPrefs.setPref(Singleton.getAppContext(), "USER_SEARCH_COUNT", "51");
        activity = restart();
        assertEquals("100", SavedPrefs.getPref(Singleton.getAppContext(), "NEXT_RATE", null));
        ((AlertDialog) shown(activity, DialogRate.class).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("true", SavedPrefs.getPref(Singleton.getAppContext(), "USER_RATED_APP", null));

        SavedPrefs.setPref(Singleton.getAppContext(), "USER_SEARCH_COUNT", "500");
        // Once rated, even 500 searches bring no prompt.
        assertNull("never again once rated", shown(restart(), DialogRate.class));
    }

    @Test
    public void infoOpensFromTheBarAndBackLeadsHomeThenOut() {
        MainActivity activity = restart();
        View screen = activity.getWindow().getDecorView();
        click(screen, "Info");
        waitFor("the info screen", () -> visibleTexts(screen).contains(activity.getString(R.string.info)));
        assertTrue(visibleTexts(screen).contains("Info"));
        click(screen, "Back");
        // "Start" marks home, where the next back press finishes the activity.
        waitFor("home", () -> visibleTexts(screen).contains("Start"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        AppHost.idle(100);
        assertTrue("back on home ends the app", activity.isFinishing());
    }

    @Test
    public void theAppDataCanAlsoBePosted() {
        restart();
        // Cleared first, so the wait passes only when the POST answer sets it again.
        Singleton.NEW_APP_DETAILS = null;
        new WebService().webEvent(new int[]{WebService.POST, WebService.APP_DATA}, null);
        waitFor("the posted app data", () -> Singleton.NEW_APP_DETAILS != null);
    }

    private void call(String url, String expected) {
        new WebService().webEvent(new int[]{WebService.GET, 1005}, new String[]{url});
        // Each failure arrives as a toast shown by MainActivity, so the latest toast text is
        // awaited.
        waitFor(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aFailedCallShowsItsMessageAndRetriesShowInTheProgressDialog() {
        restart();
        call(AppHost.BASE + "/nowhere", "Client Error: 404");
        call(AppHost.BASE + "/boston/search/bia?min_price=cheap", "Server Error: 500");
        call(AppHost.BASE + "/boston/search/bia", "Application Error: 1000");
        // A closed port gives the network message after the retries.
        call("http://127.0.0.1:1/closed", "Please check network connection.");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The retries reuse the progress dialog, and the last retry text stays on it after
        // MainActivity dismisses it on the answer.
        assertEquals("Trying again 3 of 3.", shadowOf(progress).getMessage().toString());
        assertFalse("dismissed with the answer", progress.isShowing());
    }
}
