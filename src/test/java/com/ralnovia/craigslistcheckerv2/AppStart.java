package com.ralnovia.craigslistcheckerv2;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host would and prints what the home screen shows:
 * mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        MainActivity activity = AppHost.start().get();
        AppHost.waitFor("the home screen", () -> activity.findViewById(R.id.rlHomeLayout) != null
                && activity.findViewById(R.id.rlHomeLayout).getVisibility() == View.VISIBLE);
        AppHost.idle(2000);
        System.out.println("HOME SCREEN: " + AppHost.visibleTexts(activity.getWindow().getDecorView()));
    }
}
