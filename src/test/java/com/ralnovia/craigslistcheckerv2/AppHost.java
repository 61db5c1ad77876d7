package com.ralnovia.craigslistcheckerv2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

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
            throw new IllegalStateException(e);
        }
    }

    private AppHost() {
    }

    public static ActivityController<MainActivity> start() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(300);
        return controller;
    }

    /** Runs the main looper, its clock moving, for about the given time. */
    public static void idle(long millis) {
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
        for (int i = 0; i < 600; i++) {
            idle(50);
            if (condition.getAsBoolean()) return;
        }
        fail("timed out waiting for " + what);
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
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
