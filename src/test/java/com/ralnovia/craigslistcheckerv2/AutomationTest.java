/*
 * Drives automated searches end to end. Searches are created through the screens or straight
 * through Singleton. The test then plays the host's part by starting the MainService the app asked
 * for and firing the scheduled alarm into a MainBroadcastReceiver. Outcomes are read from the
 * notification manager's shadow, SavedPrefs keys and the favorites table, and clock values are
 * compared against SystemClock. Each test starts the app with AppHost.start() and the @After in
 * AppTest stops it. All the helpers reach system services and prefs through the application
 * context Singleton returns.
 */
package com.ralnovia.craigslistcheckerv2;

import static com.ralnovia.craigslistcheckerv2.AppHost.click;
import static com.ralnovia.craigslistcheckerv2.AppHost.visibleTexts;
import static com.ralnovia.craigslistcheckerv2.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import adapter.ItemBasic;
import adapter.ItemMain;
import adapter.ItemRunning;
import helper.SavedPrefs;
import service.MainBroadcastReceiver;
import service.MainService;

@RunWith(RobolectricTestRunner.class)
public class AutomationTest extends AppTest {


    /**
     * Used by every helper and assertion below for system services and SavedPrefs, so it is only
     * called after AppHost.start().
     */
    private static Context context() {
        return Singleton.getAppContext();
    }

    /** The host starts the service the app asked for. */
    private static void runStartedService() {
        // Robolectric only records startService calls, so the test takes the next recorded intent
        // itself. Asserting its class makes the test fail if some other service was asked for
        // first.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MainService.class.getName(), intent.getComponent().getClassName());
        // Builds the service with the app's own intent and calls onStartCommand with flags 0 and
        // start id 1, as the system would for a first start.
        Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
    }

    /** The alarm goes off; the receiver checks the due searches on its own thread. */
    private static void fireAlarm() {
        // ShadowAlarmManager records alarms instead of scheduling them.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        // Peeking leaves the alarm in place, so fireAlarm can be called again for a later run, as
        // the first test does.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The interval is in milliseconds: 15 × 60 × 1000 = 900000.
        assertEquals("repeats every 15 minutes", 900000, alarm.interval);
        // Rather than waiting for the clock, hands the PendingIntent's saved intent straight to a
        // fresh receiver.
        new MainBroadcastReceiver().onReceive(context(), shadowOf(alarm.operation).getSavedIntent());
    }

    private static NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Flattens each posted notification to "title: text", so a wait can look for one string such
     * as "Bikes: You have 2 results.".
     */
    private static List<String> notices() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            texts.add(shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
        }
        return texts;
    }

    /**
     * Builds a search through the screen and runs it on the alarm. It then opens its results from
     * the notification and checks that a second run, once the results have been viewed, posts
     * nothing.
     */
    @Test
    public void anAutomatedSearchRunsOnTheAlarmAndItsNotificationOpensItsResults() {
        MainActivity activity = AppHost.start().get();
        View screen = activity.getWindow().getDecorView();
        click(screen, "Auto");
        waitFor("the automated searches", () -> visibleTexts(screen).contains("No automated searches yet."));
        click(screen, "New Automated Search");
        waitFor("the new search", () -> visibleTexts(screen).contains("Finish"));
        click(screen, "Finish");
        // Finish checks the name before anything else.
        assertEquals("Enter a name for this item", ShadowToast.getTextOfLatestToast());
        ((TextView) activity.findViewById(R.id.etName)).setText("Bikes");
        ((TextView) activity.findViewById(R.id.etKeywords)).setText("road bike");
        // The automated-search screen labels its row "Location" where home says "Select Location",
        // which is why the opener text is passed in.
        AppHost.chooseCities(screen, "Location", "MA", "Boston", "Worcester");
        AppHost.chooseCategory(screen, "Category", "For Sale", "Bicycles");
        click(screen, "Finish");
        // With name, location and category set, the timer is the one thing Finish still asks for.
        assertEquals("Select a time for the automated search.", ShadowToast.getTextOfLatestToast());
        click(screen, "Timer");
        // Item 0 of the timer dialog is the 15-minute choice, as the next line checks and as
        // fireAlarm's interval expects.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("15 minutes", ((TextView) activity.findViewById(R.id.tvTimer)).getText().toString());
        click(screen, "Finish");
        waitFor("the saved search in the list", () -> visibleTexts(screen).contains("Bikes"));
        // A posting the search will find is a favorite already.
        String favorite = AppHost.BASE + "/boston/bia/1001.html";
        // Saved before the run, so the check below can show that storing the results neither drops
        // this row nor adds a second one for the same URL.
        Singleton.addItemToFavorites(new ItemMain("Road bike 54cm", "Boston", "MA", "(Back Bay)", favorite, null, "350", null, false, false, false));
        // Lets the favorite's save finish before the service starts.
        AppHost.idle(500);

        // The finished search left a start request for MainService; it is run here, before the
        // alarm is looked up.
        runStartedService();
        AppHost.idle(100);
        fireAlarm();
        // The title is the search's name and the text counts what it found; the check retries
        // until the receiver's thread has posted it.
        waitFor("the result notification", () -> notices().contains("Bikes: You have 2 results."));
        List<ItemMain> favorites = new ArrayList<>();
        // Reads under the "test" tag and closes it again, so the app's own users of the database
        // are not held off.
        Singleton.sqlDb.openReadDB("test");
        Singleton.sqlDb.getFavorites(favorites);
        Singleton.sqlDb.close("test");
        assertEquals("saving the results keeps the favorite", 1, favorites.size());

        // Opening the notification shows the saved results.
        Notification notification = shadowOf(notifications()).getNotification(1);
        // The content intent is launched as a new activity, as tapping the notification would do.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        View results = AppHost.start(open).get().getWindow().getDecorView();
        waitFor("the automated results", () -> visibleTexts(results).contains("Road bike carbon"));
        // The posting that was already a favorite is still listed among the results.
        assertTrue(visibleTexts(results).contains("Road bike 54cm"));

        // A later run finds nothing new: the postings seen are blocked, the viewed results dropped.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
        // Clears the shade, so the empty check at the end only sees notices from the second run.
        notifications().cancelAll();
        // Opening the results stored "viewed" under a key that starts with the search's name, "0".
        assertEquals("viewed", SavedPrefs.getPref(context(), "0AUTOMATED_RESULTS_CHECK", null));
        fireAlarm();
        // The second run removes that key once it finds the results have been viewed.
        waitFor("the viewed results to be dropped", () -> SavedPrefs.getPref(context(), "0AUTOMATED_RESULTS_CHECK", null) == null);
        AppHost.idle(500);
        // On failure the message shows which notices were posted.
        assertTrue(notices().toString(), notices().isEmpty());
    }

    /**
     * Runs a search against one city whose URL is port 1 on the loopback address. The test expects
     * the search to give up after its retries instead of hanging.
     */
    @Test
    public void aCityThatCannotBeReachedStillLetsTheSearchEnd() throws InterruptedException {
        AppHost.start();
        List<ItemBasic> cities = new ArrayList<>(List.of(new ItemBasic(null, "http://127.0.0.1:1", "Nowhere", "MA")));
        Thread search = new Thread(() -> Singleton.automatedSearchEvent("0", cities));
        search.start();
        // Waits at most 20 seconds. A thread still alive after that means the search never ended.
        search.join(20000);
        assertFalse("the search ends after its retries", search.isAlive());
    }

    @Test
    public void theListRunsStopsEditsShowsAndRemovesASearch() {
        MainActivity activity = AppHost.start().get();
        View screen = activity.getWindow().getDecorView();
        // Search "0" is added as running with a one-hour timer, without going through the screen.
        Singleton.addAutomatedItem("0", "Bikes", true, "1 hour");
        click(screen, "Auto");
        waitFor("the list", () -> visibleTexts(screen).contains("Bikes"));

        // The running icon on the row toggles the search off.
        activity.findViewById(R.id.ivRunning).performClick();
        Singleton.setAutomatedItems(Singleton.AutomatedItems);
        assertFalse("stopped", Singleton.AutomatedItems.get(0).isRunning());

        activity.findViewById(R.id.ivSee).performClick();
        // Viewing a search that has stored no results gives a toast instead of a list.
        waitFor("the toast", () -> "Bikes has no results.".equals(ShadowToast.getTextOfLatestToast()));

        activity.findViewById(R.id.ivEdit).performClick();
        // The editor opens filled in with the saved timer and name.
        waitFor("the edited search", () -> visibleTexts(screen).contains("1 hour"));
        assertEquals("Bikes", ((TextView) activity.findViewById(R.id.etName)).getText().toString());
        // Backing out of the editor keeps the search as it was.
        activity.onBackPressed();
        waitFor("the list, the edited search kept", () -> visibleTexts(screen).contains("Bikes"));

        activity.findViewById(R.id.ivRemove).performClick();
        waitFor("the empty list", () -> visibleTexts(screen).contains("No automated searches yet."));
        // Removing the last search stores an empty JSON array rather than removing the key.
        assertEquals("[]", SavedPrefs.getPref(context(), "AUTOMATION_LIST", null));
        click(screen, "New Automated Search");
        // With the list empty, the next new search takes the name "0" again.
        assertEquals("names start again from 0", "0", Singleton.currentPrefName);
    }

    /**
     * Checks how adding, editing and incrementing set each search's clock, and that the receiver
     * checks only searches that are running and due. It also checks that the service is stopped
     * once no search is running.
     */
    @Test
    public void timersSetTheNextClockAndOnlyRunningDueSearchesAreChecked() {
        AppHost.start();
        // The clocks are compared to this value exactly, which holds because the test clock only
        // moves on ShadowSystemClock.advanceBy.
        long now = SystemClock.elapsedRealtime();
        Singleton.addAutomatedItem("1", "Later", true, "3 hours");
        // Editing with the same timer leaves the clock at now.
        Singleton.editAutoItem("1", "Later", true, "3 hours");
        Singleton.setAutomatedItems(Singleton.AutomatedItems);
        assertEquals("the same timer keeps the clock", now, Singleton.AutomatedItems.get(0).getClock());
        // A changed timer resets the clock to now plus the new period: 1 hour = 3,600,000 ms.
        Singleton.editAutoItem("1", "Later", true, "1 hour");
        Singleton.setAutomatedItems(Singleton.AutomatedItems);
        assertEquals(now + 3_600_000L, Singleton.AutomatedItems.get(0).getClock());
        // The clock moves by the timer the ItemRunning carries, 24 hours = 86,400,000 ms, not by
        // the stored "1 hour".
        Singleton.incrementClockAutoItem(new ItemRunning("1", "Later", true, "24 hours", 0));
        Singleton.addAutomatedItem("2", "Off", false, "15 minutes");
        Singleton.setAutomatedItems(Singleton.AutomatedItems);
        assertEquals(now + 86_400_000L, Singleton.AutomatedItems.get(0).getClock());

        // Nothing is due: neither clock moves and the service goes on.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(20));
        new MainBroadcastReceiver().onReceive(context(), new Intent());
        AppHost.idle(500);
        Singleton.setAutomatedItems(Singleton.AutomatedItems);
        assertEquals(now + 86_400_000L, Singleton.AutomatedItems.get(0).getClock());
        assertEquals(now, Singleton.AutomatedItems.get(1).getClock());
        // Null means the receiver did not stop the service while a search was still running.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());

        // With none running the service is stopped.
        Singleton.setAutoItemRunning(new ItemRunning("1", "Later", false, "24 hours", 0));
        new MainBroadcastReceiver().onReceive(context(), new Intent());
        waitFor("the service to be stopped", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null);
    }

    @Test
    public void duplicatesAreBlockedAndAFullBlockListStartsOver() {
        AppHost.start();
        Singleton.BlockedItems.clear();
        // The asserts expect only u2 to be removed and blocked. It repeats u1 in title, city,
        // region, location and price. u4 matches u3 but with null location and price, and u5
        // differs from u1 by city, so both stay: 5 → 4.
        List<ItemMain> found = new ArrayList<>(List.of(
                new ItemMain("Bike", "Boston", "MA", "(Allston)", "u1", null, "100", null, false, false, false),
                new ItemMain("Bike", "Boston", "MA", "(Allston)", "u2", null, "100", null, false, false, false),
                new ItemMain("Bike", "Boston", "MA", null, "u3", null, null, null, false, false, false),
                new ItemMain("Bike", "Boston", "MA", null, "u4", null, null, null, false, false, false),
                new ItemMain("Bike", "Worcester", "MA", "(Allston)", "u5", null, "100", null, false, false, false)));
        Singleton.removeDuplicateAutomatedResults(found);
        assertEquals(4, found.size());
        assertEquals(java.util.Set.of("u2"), Singleton.BlockedItems);

        // Saving then loading brings back the same block list from prefs.
        Singleton.saveBlockList();
        Singleton.BlockedItems.clear();
        Singleton.loadBlockList();
        assertEquals(java.util.Set.of("u2"), Singleton.BlockedItems);
        // Adds 10,001 more URLs, for 10,002 in all. At that size the saved list is dropped:
        // loading gives an empty set and the pref key is gone.
        for (int i = 0; i <= 10000; i++) Singleton.BlockedItems.add("url" + i);
        Singleton.saveBlockList();
        Singleton.loadBlockList();
        assertTrue(Singleton.BlockedItems.isEmpty());
        assertEquals(null, SavedPrefs.getPref(context(), "AUTO_BLOCK_LIST", null));
    }
}
