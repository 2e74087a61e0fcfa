/*
 * Checks how MainActivity handles errors at start. Offline, the no-network message shows once
 * although both the settings and the prices fail. A refused settings request for an unknown site
 * key either opens feedback with a report or shows an error dialog, depending on the auto-feedback
 * setting. A screen opened again after the app went to the background and came back starts empty.
 */
package com.selviza.stockvalueanalyzerpro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.selviza.stockvalueanalyzerpro.AppTestSupport.screen;
import static com.selviza.stockvalueanalyzerpro.MainScreenSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The error paths of the main screen and a screen opened again after the app was in the background. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenErrorsTest extends AppTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        AppTestSupport.startService();
    }

    @Test
    public void withoutNetworkTheNoConnectionMessageShowsOnce() throws Exception {
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        // The settings and the list's prices both fail
        AppTestSupport.finishBackgroundWork();
        // Counts showing dialogs with that message: two failures must not give two dialogs.
        assertEquals(1, showing(context().getString(R.string.no_network_connection)));
    }

    @Test
    public void aServiceErrorOpensFeedbackWithTheReportWhenAutoFeedbackIsOnElseShowsIt() throws Exception {
        // A linked account whose site key the service no longer knows: its settings can't be read
        linkAccount("demo", "UNKNOWNSITEKEY");
        setPreference(R.string.settings_enable_auto_feedback_report_key, true);
        MainActivity main = start();
        // With auto feedback on, the start error opens the feedback form. Its text begins with the
        // failing method and carries 401.
        waitForScreen(main, FeedbackFragment.class);
        String report = ((EditText) screen(main).getView().findViewById(R.id.feedback_text)).getText().toString();
        assertTrue(report, report.startsWith("Error in MainActivity.onCreate()") && report.contains("401"));

        // Background work is finished and state reset before the second start. The site key stays
        // linked, and only auto feedback is switched off.
        AppTestSupport.finishBackgroundWork();
        AppTestSupport.resetAppState();
        setPreference(R.string.settings_enable_auto_feedback_report_key, false);
        MainActivity other = start();
        // With auto feedback off, the error is shown in a dialog with the error title and the list
        // screen stays.
        AppTestSupport.idleUntil("error message", () -> latestAlert() != null && latestAlert().isShowing()
                && context().getString(R.string.public_const_error_title).equals(shadowOf(latestAlert()).getTitle()));
        assertTrue(screen(other) instanceof WatchListItemViewFragment);
    }

    @Test
    public void aScreenOpenedAgainStartsFromWhatItIsGivenNotItsOldState() throws Exception {
        ActivityController<MainActivity> controller = startController();
        MainActivity main = controller.get();
        shadowOf(main).clickMenuItem(R.id.menu_feedback);
        waitForScreen(main, FeedbackFragment.class);
        ((EditText) screen(main).getView().findViewById(R.id.feedback_text)).setText("old draft");
        // The app goes to the background and comes back
        controller.pause().stop().saveInstanceState(new Bundle()).restart().resume();
        main.onBackPressed();
        waitForScreen(main, WatchListItemViewFragment.class);

        // The saved bundle held the draft. Reopened from the menu, the new feedback screen must
        // start empty instead of restoring that draft.
        shadowOf(main).clickMenuItem(R.id.menu_feedback);
        waitForScreen(main, FeedbackFragment.class);
        assertEquals("", ((EditText) screen(main).getView().findViewById(R.id.feedback_text)).getText().toString());
    }
}
