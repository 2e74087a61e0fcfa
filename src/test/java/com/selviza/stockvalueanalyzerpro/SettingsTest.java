/*
 * Opens the settings screen from MainActivity through WatchListSteps and checks linking an
 * account, unlinking, the wrong-password retry, the unpaid account and the options. Linking goes
 * through the login dialog, the service's authentication and the settings call. The site key lands
 * in PublicConst and the default preferences, and the shown limits and watch lists change with it.
 * Option changes are checked only once the main screen is back after leaving settings. Each test
 * starts from reset state and a main activity started in setUp.
 */
package com.selviza.stockvalueanalyzerpro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.preference.CheckBoxPreference;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Settings: account link and unlink, disclaimer, limits, version, and the options. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {
    /**
     * Started in setUp; supplies strings and the preferences context for every test.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        AppTestSupport.startService();
        stub.service.ServiceStandIn.reset();
        main = WatchListSteps.startMain();
    }

    private String summary(SettingsFragment settings, int key) {
        // String.valueOf turns a null summary into the text "null" instead of throwing.
        return String.valueOf(settings.findPreference(main.getString(key)).getSummary());
    }

    private SharedPreferences preferences() {
        // The same default preferences the app stores the site key in.
        return PreferenceManager.getDefaultSharedPreferences(main);
    }

    @Test
    public void linksAndUnlinksTheAccountAndShowsLimitsVersionAndDisclaimer() throws Exception {
        // The account is marked paid before linking, so the link completes and the account's lists
        // load.
        stub.service.ServiceStandIn.setPaidSubscription("demo", true);
        SettingsFragment settings = WatchListSteps.openSettings(main);
        // Before linking, the summaries show the standalone limits: one list and 20 items.
        assertEquals("1.14", summary(settings, R.string.application_version_key));
        assertEquals("1", summary(settings, R.string.settings_max_watch_list_quantity_key));
        assertEquals("20", summary(settings, R.string.settings_max_list_items_count_key));
        settings.findPreference(main.getString(R.string.settings_disclaimer_key)).performClick();
        assertEquals(main.getString(R.string.settings_disclaimer_text), WatchListSteps.message());
        WatchListSteps.press(DialogInterface.BUTTON_POSITIVE);

        WatchListSteps.clickAccount(settings);
        WatchListSteps.fillLinkDialog("demo", "demo-pass-1");
        // Linking is done once the account's two lists are loaded and no dialog is left open.
        AppTestSupport.idleUntil("linked", () -> WatchListHelper.WatchListArray.size() == 2 && WatchListSteps.dialog() == null);
        assertEquals(WatchListSteps.SITE_KEY, preferences().getString(main.getString(R.string.settings_site_key_access_key), ""));
        assertEquals(String.format(main.getString(R.string.settings_switch_to_standalone), "demo"),
                summary(settings, R.string.settings_site_login_name_key));
        // Linked, the limits follow the account, 5 lists and 25 items, and its lists replace the
        // local one.
        assertEquals("5", summary(settings, R.string.settings_max_watch_list_quantity_key));
        assertEquals("25", summary(settings, R.string.settings_max_list_items_count_key));
        assertEquals("Technology,Market", WatchListSteps.names());

        WatchListSteps.clickAccount(settings);
        // Clicking the account while linked asks to switch back; the positive button unlinks.
        WatchListSteps.press(DialogInterface.BUTTON_POSITIVE);
        // Waits for the item limit to return to 20, because unlinking finishes in the background.
        AppTestSupport.idleUntil("standalone limits", () -> "20".equals(summary(settings, R.string.settings_max_list_items_count_key)));
        assertEquals("", PublicConst.SiteKeyAccess);
        // The key is stored as an empty string rather than removed; a removed key would read as
        // the default "?".
        assertEquals("", preferences().getString(main.getString(R.string.settings_site_key_access_key), "?"));
        assertEquals(main.getString(R.string.setting_standalone_mode), summary(settings, R.string.settings_site_login_name_key));
        assertEquals("1", summary(settings, R.string.settings_max_watch_list_quantity_key));
        assertEquals("Watch List", WatchListSteps.names());
    }

    @Test
    public void aWrongPasswordIsToldAndRetriedAndAnUnpaidAccountIsTold() throws Exception {
        SettingsFragment settings = WatchListSteps.openSettings(main);
        WatchListSteps.clickAccount(settings);
        WatchListSteps.fillLinkDialog("demo", "wrong");
        // Waits for any message text, since the answer comes after a background call.
        AppTestSupport.idleUntil("answer", () -> WatchListSteps.message().length() > 0);
        assertEquals(main.getString(R.string.settings_account_name_or_password_is_wrong), WatchListSteps.message());
        assertEquals("", PublicConst.SiteKeyAccess);

        WatchListSteps.press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the message reopens the login dialog with both fields kept as typed.
        AlertDialog retry = WatchListSteps.dialog();
        assertEquals("demo", ((EditText) retry.findViewById(R.id.loginname)).getText().toString());
        assertEquals("wrong", ((EditText) retry.findViewById(R.id.password)).getText().toString());

        // The stand-in's account has no paid subscription unless a test pays it
        WatchListSteps.fillLinkDialog("demo", "demo-pass-1");
        AppTestSupport.idleUntil("subscription message", () -> main.getString(R.string.public_const_subscription_message)
                .equals(WatchListSteps.message()));
        // The right password still stores the site key, but without a paid subscription the
        // summary stays in standalone mode and the subscription message is shown.
        assertEquals(WatchListSteps.SITE_KEY, PublicConst.SiteKeyAccess);
        assertEquals(main.getString(R.string.setting_standalone_mode), summary(settings, R.string.settings_site_login_name_key));
    }

    @Test
    public void changedOptionsTakeEffectAfterLeavingSettings() throws Exception {
        // Interactive charts start on, so the click below turns them off.
        assertTrue(PublicConst.AllowInteractiveChart);
        SettingsFragment settings = WatchListSteps.openSettings(main);
        ((CheckBoxPreference) settings.findPreference(main.getString(R.string.settings_interactive_chart_key))).performClick();
        ((CheckBoxPreference) settings.findPreference(main.getString(R.string.settings_allow_access_to_price_chart_from_history_key))).performClick();
        ((CheckBoxPreference) settings.findPreference(main.getString(R.string.settings_enable_auto_feedback_report_key))).performClick();
        settings.findPreference(main.getString(R.string.settings_list_sorting_key)).performClick();
        AppTestSupport.idle();
        Dialog sortingChoice = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) sortingChoice).getListView().performItemClick(null, 1, 1);
        AppTestSupport.idle();
        // Back leaves settings; the new values are only checked in PublicConst after this.
        main.onBackPressed();
        AppTestSupport.idleUntil("main screen", () -> AppTestSupport.screen(main) instanceof WatchListItemViewFragment);

        assertFalse(PublicConst.AllowInteractiveChart);
        assertTrue(PublicConst.AllowAccessToPriceChartFromList);
        assertTrue(PublicConst.AllowSendAutoFeedback);
        assertEquals(SettingsHelper.SortMethod.DESCENDING, PublicConst.CurrentSortMethod);
        // ... and stay when the settings are saved again
        AppTestSupport.idleFor(500);
        SettingsHelper.ReadSettings();
        assertFalse(PublicConst.AllowInteractiveChart);
    }
}
