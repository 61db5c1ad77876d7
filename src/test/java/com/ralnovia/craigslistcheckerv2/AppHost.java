package com.ralnovia.craigslistcheckerv2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.ListingStub;

/**
 * The host's part of starting the app: the stand-in servers, Picasso's provider and MainActivity
 * built by Robolectric, plus waiting for the work that the app runs on other threads.
 */
public final class AppHost {

    /** Address of the stub, which serves the backend and the listing site (set in the pom). */
    public static final String BASE = System.getProperty("checker.backend");

    static {
        try {
            ListingStub.start(Integer.parseInt(BASE.substring(BASE.lastIndexOf(':') + 1)));
        } catch (IOException e) {
            // A failed start stops AppHost from loading, so every test that uses it fails.
            throw new IllegalStateException(e);
        }
    }

    private AppHost() {
    }

    private static ActivityController<MainActivity> running;

    public static ActivityController<MainActivity> start() {
        return start(null);
    }

    /** Ends the app started before, then starts MainActivity with this intent (null: the launcher's). */
    public static ActivityController<MainActivity> start(Intent intent) {
        stop();
        // Set up before the activity is built, so it exists when the app first uses Picasso.
        Robolectric.setupContentProvider(PicassoProvider.class);
        running = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Returns only once both tables hold at least 10 rows, since the screens list them.
        waitFor("the location and category lists", () -> tableCounts()[0] >= 10 && tableCounts()[1] >= 10);
        return running;
    }

    /** Ends the started app, so that its listeners leave MessageCenter before the next test. */
    public static void stop() {
        // An already destroyed activity is not driven through its lifecycle again.
        if (running != null && !running.get().isDestroyed()) running.pause().stop().destroy();
        running = null;
    }

    /** Runs the main looper, its clock moving, for about the given time. */
    public static void idle(long millis) {
        // Steps of 50 ms on the looper clock, each with 10 ms of real sleep for other threads.
        // idle(500) is 10 steps and about 100 ms real time.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // Up to 600 rounds of idle(50): 30 s on the looper clock and at least 6 s of real sleep.
        for (int i = 0; i < 600; i++) {
            idle(50);
            if (condition.getAsBoolean()) return;
        }
        fail("timed out waiting for " + what);
    }

    /** The rows in the location and category tables; none while the database is busy. */
    public static int[] tableCounts() {
        // A busy database counts as zero, so waitFor keeps polling. The tag passed to open is the
        // one passed to close.
        if (!Singleton.sqlDb.openReadDB("AppHost")) return new int[]{0, 0};
        int[] counts = {Singleton.sqlDb.getLocationCount(), Singleton.sqlDb.getCategoryCount()};
        Singleton.sqlDb.close("AppHost");
        return counts;
    }

    /** Ticks cities of one US state through the location screen and closes it. */
    public static void chooseCities(View screen, String opener, String state, String... cities) {
        click(screen, opener);
        waitFor("the first level", () -> visibleTexts(screen).contains("Select Cities"));
        click(screen, "Select Cities");
        waitFor("the countries", () -> visibleTexts(screen).contains("United States"));
        click(screen, "United States");
        waitFor("the states", () -> visibleTexts(screen).contains(state));
        click(screen, state);
        // At least one city must be given, since cities[0] is read.
        waitFor("the cities", () -> visibleTexts(screen).contains(cities[0]));
        for (String city : cities) click(screen, city);
        idle(300);
        // Back closes the location screen.
        Singleton.getMainActivity().onBackPressed();
        waitFor("the location row", () -> !visibleTexts(screen).contains("Select Location"));
    }

    /** Chooses a second-level category through the category screen. */
    public static void chooseCategory(View screen, String opener, String parent, String category) {
        click(screen, opener);
        waitFor("the first level", () -> visibleTexts(screen).contains(parent));
        click(screen, parent);
        waitFor("the second level", () -> visibleTexts(screen).contains(category));
        click(screen, category);
        waitFor("the category row", () -> visibleTexts(screen).contains(category));
    }

    /** Starts a search from home for these words and waits for its results. */
    public static void search(View screen, String words) {
        ((TextView) screen.findViewById(R.id.etSearch)).setText(words);
        click(screen, "Start");
        waitFor("the search to end", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("You have"));
        idle(300);
    }

    /** Clicks the shown view with this text, or its nearest ancestor that takes clicks. */
    public static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) fail("no view shows " + text + " in " + visibleTexts(root));
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle(300);
    }

    /** The shown view with this text. */
    public static View find(View view, String text) {
        // Hidden views and their children are skipped. The search is depth first, and the first
        // match wins.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
