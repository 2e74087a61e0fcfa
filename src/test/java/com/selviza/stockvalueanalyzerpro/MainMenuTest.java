/*
 * Checks the options menu of MainActivity and what happens at start for a linked account. Each
 * menu item opens its screen, and home or back returns to the list. The tests also cover the rate
 * dialog and its launch count, the licence denial log, and whether the subscription message and
 * the service's watch lists appear. Tests run against the service started in setUp, with its
 * recordings cleared, and use MainScreenSupport to save accounts and lists before start.
 */
package com.selviza.stockvalueanalyzerpro;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;

import com.selviza.stockvalueanalyzerpro.WCFService.S2OUser.WatchList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.selviza.stockvalueanalyzerpro.MainScreenSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The options menu, the rate dialog, the licence and subscription checks. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends AppTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        AppTestSupport.startService();
        stub.service.ServiceStandIn.reset();
    }

    private static void choose(MainActivity main, int item) {
        // Fails early if the item is missing from the toolbar menu. Otherwise it clicks the item
        // through the shadow and idles so the fragment change is applied.
        assertNotNull(((Toolbar) main.findViewById(R.id.action_bar)).getMenu().findItem(item));
        shadowOf(main).clickMenuItem(item);
        AppTestSupport.idle();
    }

    @Test
    public void optionsMenuOpensEachScreenAndHomeOrBackReturns() throws Exception {
        MainActivity main = start();
        // Pairs of menu item and the screen it should show.
        Object[][] items = {{R.id.menu_news, NewsFragment.class}, {R.id.menu_watch_list_authorized, WatchListsFragment.class},
                {R.id.menu_pick_a_stock, PickAStockFragment.class}, {R.id.menu_earnings_calendar, EarningsCalendarFragment.class},
                {R.id.menu_tutorial, TutorialsFragment.class}, {R.id.menu_faq, FAQFragment.class},
                {R.id.menu_feedback, FeedbackFragment.class}, {R.id.menu_settings, SettingsFragment.class}};
        // Alternates home and back, home for the first item and back for the second and so on, so
        // both ways out are checked; each must leave the back stack empty.
        boolean home = true;
        for (Object[] item : items) {
            choose(main, (Integer) item[0]);
            waitForScreen(main, (Class<?>) item[1]);
            if (home) {
                main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            } else {
                main.onBackPressed();
            }
            home = !home;
            waitForScreen(main, WatchListItemViewFragment.class);
            assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        }

        // From another screen the menu replaces it: back still leads to the list
        choose(main, R.id.menu_faq);
        // Choosing news while FAQ is shown replaces FAQ instead of stacking it, so a single
        // back-stack entry leads to the list.
        choose(main, R.id.menu_news);
        waitForScreen(main, NewsFragment.class);
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        // Choosing the introduction starts IntroductionActivity and finishes MainActivity.
        choose(main, R.id.menu_introduction);
        assertEquals(IntroductionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void rateTheAppShowsTheRateDialogAndLaunchesAreCounted() throws Exception {
        // Two starts give a launch count of 2 in the appirater preferences.
        start();
        MainActivity main = start();
        assertEquals(2, context().getSharedPreferences("appirater", Context.MODE_PRIVATE).getInt("launch_count", 0));
        choose(main, R.id.menu_rate_the_app);
        assertEquals("Rate " + context().getString(R.string.app_name), shadowOf(latestAlert()).getTitle());
        assertTrue(latestAlert().isShowing());
    }

    @Test
    public void licenceRefusalIsLoggedAndAnUnpaidLinkedAccountIsSentToSettings() throws Exception {
        linkAccount("demo", "DEMOSITEKEY0001");
        MainActivity main = start();
        String message = context().getString(R.string.public_const_subscription_message);
        // The unpaid linked account gets the subscription message once, and the licence check logs
        // its denial under the License tag.
        AppTestSupport.idleUntil("subscription message", () -> showing(message) == 1);
        List<String> licence = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("License")) {
            licence.add(item.msg);
        }
        assertTrue(licence.toString(), licence.contains("Denied!"));

        // The positive button leads to settings, and after all background work finishes the
        // message is not shown again over them.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForScreen(main, SettingsFragment.class);
        AppTestSupport.finishBackgroundWork();
        // Settings stay usable: the message is not shown over them again
        assertEquals(0, showing(message));
    }

    @Test
    public void anUnpaidAccountsListsStayWhenTheSettingsAnswerArrivesOverSettings() throws Exception {
        // List 101 is "Technology" on the service: renamed there by another device of the account
        saveLists("DEMOSITEKEY0001", new String[]{"Old name", "GOOG"});
        // The latch keeps the start's settings request from answering until Settings is on screen,
        // so the answer arrives over that screen.
        linkAccount("demo", "DEMOSITEKEY0001");
        // Holds the start's settings request until Settings is on screen
        java.util.concurrent.CountDownLatch answer = AppTestSupport.holdBackgroundWork();
        MainActivity main;
        try {
            main = start();
            AppTestSupport.menu(main, R.id.menu_settings);
            waitForScreen(main, SettingsFragment.class);
        } finally {
            answer.countDown();
        }
        AppTestSupport.finishBackgroundWork();
        // The answer marks the subscription inactive but keeps the locally saved list name instead
        // of the service's Technology, and shows no message while Settings is open.
        assertFalse(PublicConst.IsUserSubscriptionActive);
        assertEquals("Old name", WatchListHelper.WatchListArray.get(0).Name);
        String message = context().getString(R.string.public_const_subscription_message);
        assertEquals(0, showing(message));

        // Leaving Settings brings up the subscription message, exactly once.
        main.onBackPressed();
        AppTestSupport.idle();
        assertEquals(1, showing(message));
    }

    @Test
    public void aPaidLinkedAccountReloadsItsListsFromTheService() throws Exception {
        // With a paid subscription the start replaces the saved lists with the service's lists,
        // Technology and Market among them. It shows no subscription message and keeps a site key.
        stub.service.ServiceStandIn.setPaidSubscription("demo", true);
        linkAccount("demo", "DEMOSITEKEY0001");
        start();
        AppTestSupport.idleUntil("lists of the service", () -> {
            List<String> names = new ArrayList<>();
            for (WatchList watchList : WatchListHelper.WatchListArray) {
                names.add(watchList.Name);
            }
            return names.containsAll(Arrays.asList("Technology", "Market"));
        });
        assertEquals(0, showing(context().getString(R.string.public_const_subscription_message)));
        assertFalse(PublicConst.SiteKeyAccess.isEmpty());
    }
}
