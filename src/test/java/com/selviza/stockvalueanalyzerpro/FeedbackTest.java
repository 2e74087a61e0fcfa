/*
 * Tests the feedback screen end to end against ServiceStandIn. Each test starts MainActivity,
 * opens the feedback form from the menu, fills its three fields and chooses send. It then reads
 * the answer dialog and the JSON that ServiceStandIn recorded. The send helper waits for a new
 * dialog that is showing, so several sends in one test each get their own answer. Other tests
 * cover leaving while the send is still running, sending with no active network, and an
 * earnings-calendar error that opens the form filled with a report.
 */
package com.selviza.stockvalueanalyzerpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.selviza.stockvalueanalyzerpro.MenuScreens.alertTitle;
import static com.selviza.stockvalueanalyzerpro.MenuScreens.latestAlert;
import static com.selviza.stockvalueanalyzerpro.AppTestSupport.menu;
import static com.selviza.stockvalueanalyzerpro.AppTestSupport.screen;
import static com.selviza.stockvalueanalyzerpro.MenuScreens.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feedback: the checks, sending to the service, and the error report of another screen. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends AppTest {
    /**
     * Application context, used to read the expected string resources and the default preferences.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Clears state left by earlier tests (app state, then the recorded feedback), so each
        // check of recordedFeedback starts from "[]".
        AppTestSupport.resetAppState();
        AppTestSupport.startService();
        stub.service.ServiceStandIn.reset();
        context = MyApplication.getAppContext();
    }

    /**
     * Looks the field up in the current screen's view on every call, so after a screen change it
     * reads the new fragment's field and not an old one.
     */
    private static EditText field(MainActivity activity, int id) {
        return (EditText) screen(activity).getView().findViewById(id);
    }

    /** Fills the form, chooses send and gives the dialog that answers. */
    private static AlertDialog send(MainActivity activity, String from, String subject, String text) throws Exception {
        // Kept to tell the answer apart: a dialog from an earlier send stays the latest until a
        // new one is shown, so waiting only for a showing dialog would return the old answer at
        // once.
        AlertDialog before = latestAlert();
        field(activity, R.id.feedback_from).setText(from);
        field(activity, R.id.feedback_subject).setText(subject);
        field(activity, R.id.feedback_text).setText(text);
        menu(activity, R.id.menu_send_toolbar);
        // Idles until a different dialog is the latest and is showing; that dialog is the answer
        // to this send.
        AppTestSupport.idleUntil("answer", () -> latestAlert() != before && latestAlert().isShowing());
        return latestAlert();
    }

    private static void assertAlert(AlertDialog dialog, String title, String message) {
        assertEquals(title, alertTitle(dialog));
        assertEquals(message, String.valueOf(shadowOf(dialog).getMessage()));
    }

    @Test
    public void checkedMessageIsSentAndTheAddressKept() throws Exception {
        MainActivity activity = startMain();
        menu(activity, R.id.menu_feedback);
        assertTrue(screen(activity) instanceof FeedbackFragment);
        // On a first start no address is saved, so the from field opens empty.
        assertEquals("", field(activity, R.id.feedback_from).getText().toString());

        // "someone@" has no domain and fails the address check, and the whitespace-only text that
        // follows fails the empty-text check. Neither reaches the service, as the empty recording
        // shows.
        assertAlert(send(activity, "someone@", "Question", "Hello"), context.getString(R.string.wrong_email_header),
                context.getString(R.string.wrong_email_text));
        assertAlert(send(activity, "someone@example.com", "Question", " \n "), context.getString(R.string.empty_feedback_text_header),
                context.getString(R.string.empty_feedback_text_text));
        assertEquals("[]", stub.service.ServiceStandIn.recordedFeedback());

        // The trailing space of the text is trimmed before sending, and userName is filled with
        // the address, as the expected JSON shows.
        AlertDialog sent = send(activity, "someone@example.com", "Question", "How is the value price worked out? ");
        assertAlert(sent, context.getString(R.string.message_sent), context.getString(R.string.message_sent_text));
        assertEquals("[{\"userEmail\":\"someone@example.com\",\"userName\":\"someone@example.com\",\"subj\":\"Question\","
                + "\"body\":\"How is the value price worked out?\"}]", stub.service.ServiceStandIn.recordedFeedback());
        // Dismissing the sent answer clears subject and text but keeps the address for the next
        // message.
        sent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("someone@example.com", field(activity, R.id.feedback_from).getText().toString());
        assertEquals("", field(activity, R.id.feedback_subject).getText().toString());
        assertEquals("", field(activity, R.id.feedback_text).getText().toString());

        // The address is kept in the settings for the next start
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The address reaches the preferences later, so the test idles until the stored value
        // appears instead of reading it once.
        AppTestSupport.idleUntil("address saved", () -> "someone@example.com".equals(
                preferences.getString(context.getString(R.string.settings_last_used_email_key), "")));
        // A reset followed by a fresh MainActivity acts as a new start; the from field is then
        // filled from the saved preference.
        AppTestSupport.resetAppState();
        activity = startMain();
        menu(activity, R.id.menu_feedback);
        assertEquals("someone@example.com", field(activity, R.id.feedback_from).getText().toString());
    }

    @Test
    public void leavingWhileTheMessageIsSentStillSendsIt() throws Exception {
        MainActivity activity = startMain();
        menu(activity, R.id.menu_feedback);
        field(activity, R.id.feedback_from).setText("someone@example.com");
        field(activity, R.id.feedback_text).setText("Hello");
        // The latch holds the background work so back is pressed while the send is still running.
        // Counting down in finally releases it even if a step throws, so later work is not left
        // blocked.
        java.util.concurrent.CountDownLatch answer = AppTestSupport.holdBackgroundWork();
        try {
            menu(activity, R.id.menu_send_toolbar);
            activity.onBackPressed();
            AppTestSupport.idle();
        } finally {
            answer.countDown();
        }
        // Once released, the held send completes although its screen is gone; the list screen is
        // shown and the message still reaches the service.
        AppTestSupport.finishBackgroundWork();
        assertTrue(screen(activity) instanceof WatchListItemViewFragment);
        assertTrue(stub.service.ServiceStandIn.recordedFeedback().contains("\"body\":\"Hello\""));
    }

    @Test
    public void sendWithoutNetworkSaysNotSent() throws Exception {
        // The network is cleared before a new MainActivity is built, so it starts offline. Its own
        // start message is awaited and dismissed before the form is used.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.idleUntil("no-network message", () -> latestAlert() != null);
        latestAlert().dismiss();
        menu(activity, R.id.menu_feedback);

        assertAlert(send(activity, "someone@example.com", "", "Hello"), context.getString(R.string.message_not_sent),
                context.getString(R.string.no_network_connection));
        // Nothing is recorded offline, and the form is usable again: the text field is enabled and
        // the progress bar hidden.
        assertEquals("[]", stub.service.ServiceStandIn.recordedFeedback());
        assertTrue(field(activity, R.id.feedback_text).isEnabled());
        assertEquals(View.INVISIBLE, screen(activity).getView().findViewById(R.id.progressbar).getVisibility());
    }

    @Test
    public void calendarErrorOpensFeedbackWithTheReportWhenAutoFeedbackIsOn() throws Exception {
        // A linked account the service does not know: its calendar request is refused
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.settings_site_key_access_key), "UNKNOWNSITEKEY")
                .putBoolean(context.getString(R.string.settings_enable_auto_feedback_report_key), true).commit();
        // The preferences are committed before the activity is built, so its start reads the
        // unknown site key and the auto-report switch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(activity, R.id.menu_earnings_calendar);
        // The calendar error opens the feedback form. The test waits until the report names the
        // failing method, and the report also carries the status 401 of the refused request.
        AppTestSupport.idleUntil("error report", () -> screen(activity) instanceof FeedbackFragment
                && field(activity, R.id.feedback_text).getText().toString().contains("EarningsCalendarFragment.LoadData"));
        assertTrue(field(activity, R.id.feedback_text).getText().toString().contains("401"));
    }
}
