/*
 * Checks that StartUpActivity finishes at once and starts the introduction on a first start. Once
 * the introduction has stored the non-first-start preference, it starts MainActivity instead.
 */
package com.selviza.stockvalueanalyzerpro;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher activity opens the introduction on a first start, MainActivity later. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
    }

    private Intent launch() {
        // Builds a new StartUpActivity on each call and returns the intent it started.
        StartUpActivity activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstStartOpensIntroductionThenLaterStartsOpenMain() throws Exception {
        assertEquals(IntroductionActivity.class.getName(), launch().getComponent().getClassName());

        // The introduction marks itself seen in the preferences
        Robolectric.buildActivity(IntroductionActivity.class).setup();
        // The preference is written later, so the test idles until it reads true.
        AppTestSupport.idleUntil("settings saved", () -> android.preference.PreferenceManager
                .getDefaultSharedPreferences(MyApplication.getAppContext())
                .getBoolean(MyApplication.getAppContext().getString(R.string.settings_non_first_start), false));
        // The next launch still chooses MainActivity, so this reset keeps the stored preference.
        AppTestSupport.resetAppState();

        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }
}
