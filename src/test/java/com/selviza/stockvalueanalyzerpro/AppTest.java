package com.selviza.stockvalueanalyzerpro;

import org.junit.After;

/**
 * What each test does last: lets the AsyncTasks it started end while its app is still up.
 * Robolectric idles the main looper while it sets up the next test, before that test's app
 * exists, and a result that arrives then fails the next test.
 */
public abstract class AppTest {
    @After
    public void finishBackgroundWork() throws Exception {
        AppTestSupport.finishBackgroundWork();
    }
}
