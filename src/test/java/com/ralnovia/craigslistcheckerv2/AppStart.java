package com.ralnovia.craigslistcheckerv2;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host would, with the stub serving, and prints how many locations and
 * categories it loaded and what the home screen shows:
 * mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        MainActivity activity = AppHost.start().get();
        // Home counts only once its layout exists and is visible; findViewById gives null until
        // the layout is in place.
        AppHost.waitFor("the home screen", () -> activity.findViewById(R.id.rlHomeLayout) != null
                && activity.findViewById(R.id.rlHomeLayout).getVisibility() == View.VISIBLE);
        // Index 0 holds the location count and index 1 the category count.
        int[] counts = AppHost.tableCounts();
        System.out.println("LOCATIONS: " + counts[0] + ", CATEGORIES: " + counts[1]);
        System.out.println("HOME SCREEN: " + AppHost.visibleTexts(activity.getWindow().getDecorView()));
    }
}
