/*
 * Checks the three-step introduction of IntroductionActivity. Continue and back move between the
 * step fragments shown in the content view. The last step either starts MainActivity plainly or,
 * through the link-account button, with the settings screen and the account dialog. page idles
 * first, so the fragment change from the last click is applied before the lookup.
 */
package com.selviza.stockvalueanalyzerpro;

import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The three introduction steps, next and back, and the way out to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class IntroductionTest extends AppTest {
    private IntroductionActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        activity = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
    }

    private Fragment page() {
        AppTestSupport.idle();
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private void click(int id) {
        page().getView().findViewById(id).performClick();
    }

    @Test
    public void stepsForwardAndBackThenStartsMain() {
        assertTrue(page() instanceof Introduction1Fragment);
        click(R.id.continue_button);
        assertTrue(page() instanceof Introduction2Fragment);
        click(R.id.continue_button);
        assertTrue(page() instanceof Introduction3Fragment);
        click(R.id.back_button);
        assertTrue(page() instanceof Introduction2Fragment);
        click(R.id.continue_button);
        // From step 3, start launches MainActivity, finishes the introduction and leaves
        // StartSettingsActivity false.
        click(R.id.start_button);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(MainActivity.StartSettingsActivity);
    }

    @Test
    public void linkAccountStartsMainWithSettingsAndTheLinkDialog() throws Exception {
        AppTestSupport.startService();
        // Next is called directly twice to reach the third step without clicks.
        activity.Next();
        activity.Next();
        click(R.id.link_account_button);
        // Linking sets the static StartSettingsActivity flag, unlike the plain start in the test
        // above.
        assertTrue(MainActivity.StartSettingsActivity);

        // MainActivity is built from the intent the introduction started, so it is given the same
        // intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        AppTestSupport.idleUntil("settings screen", () -> main.getSupportFragmentManager()
                .findFragmentById(R.id.main_content_container) instanceof SettingsFragment);
        // The dialog is recognised by its login name field, because some other dialog could also
        // be the latest one.
        AppTestSupport.idleUntil("account link dialog", () -> {
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.loginname) != null;
        });
    }
}
