package com.ralnovia.craigslistcheckerv2;

import org.junit.After;

/**
 * A test that starts the app through AppHost; the app ends after each test.
 */
public abstract class AppTest {

    /**
     * Runs after every test, so no test sees an app another test left running.
     */
    @After
    public void stopApp() {
        AppHost.stop();
    }
}
