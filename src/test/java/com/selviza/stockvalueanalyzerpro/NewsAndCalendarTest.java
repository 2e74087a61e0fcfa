/*
 * Drives MainActivity through its options menu to the news list and the earnings calendar, then
 * checks what their rows show and what a tap opens, against answers from
 * stub.service.ServiceStandIn. Each test starts from reset app state and reset service data, then
 * starts the activity with MenuScreens.startMain, which waits for the service settings before any
 * menu is used. Expected dates are built as text by day() relative to today, so they move with the
 * clock. Calendar taps are checked through assertOpened, which pops the opened screen so the same
 * test can tap again.
 */
package com.selviza.stockvalueanalyzerpro;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import static com.selviza.stockvalueanalyzerpro.MenuScreens.list;
import static com.selviza.stockvalueanalyzerpro.AppTestSupport.menu;
import static com.selviza.stockvalueanalyzerpro.MenuScreens.row;
import static com.selviza.stockvalueanalyzerpro.AppTestSupport.screen;
import static com.selviza.stockvalueanalyzerpro.MenuScreens.startMain;
import static com.selviza.stockvalueanalyzerpro.MenuScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** News and the earnings calendar, reached from the options menu of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class NewsAndCalendarTest extends AppTest {
    @Before
    public void setUp() throws Exception {
        // Runs before every test. It clears app state, starts the service, then resets the
        // service's data, so each test begins from the same answers and sets its own changes
        // after, such as setPaidSubscription.
        AppTestSupport.resetAppState();
        AppTestSupport.startService();
        stub.service.ServiceStandIn.reset();
    }

    /**
     * Formats today plus `days` with a pattern; day(-1, ...) is yesterday. The fixed Locale.US
     * keeps month and weekday names in English whatever the machine's locale.
     */
    private static String day(int days, String pattern) {
        return LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern(pattern, Locale.US));
    }

    /** The screen a calendar row opened, for GOOG; then back to the calendar. */
    private static void assertOpened(MainActivity activity, Class<?> type) {
        // A row tap only schedules the fragment transaction, so pending transactions are run
        // first; without that, findFragmentById could still return the calendar.
        FragmentManager manager = activity.getSupportFragmentManager();
        manager.executePendingTransactions();
        Fragment opened = manager.findFragmentById(R.id.main_content_container);
        assertEquals(type, opened.getClass());
        // The opened screen gets the stock as JSON text under EXTRA_START_DATA. The check looks
        // only for GOOG's identifier field, not the whole object.
        assertTrue(opened.getArguments().getString("EXTRA_START_DATA").contains("\"Identifier\":\"GOOG\""));
        // Popping synchronously returns to the calendar before the caller taps again.
        manager.popBackStackImmediate();
    }

    @Test
    public void newsRowsOpenTheArticleAndRefreshReloads() throws Exception {
        MainActivity activity = startMain();
        menu(activity, R.id.menu_news);
        assertTrue(screen(activity) instanceof NewsFragment);
        ListView list = list(activity, R.id.news_list);
        // The list fills after a background load, so the test waits until the adapter holds all
        // four articles.
        AppTestSupport.idleUntil("news", () -> list.getAdapter().getCount() == 4);

        // Row 1 is the second article. Its date line is yesterday's date formatted, then a dash,
        // then the source.
        View row = row(list, 1);
        assertEquals("Bond yields steady ahead of inflation report", text(row, R.id.news_header));
        assertEquals(day(-1, "MMM d, yyyy") + " - Sample Wire", text(row, R.id.news_date));
        assertEquals("Treasury yields changed little as investors waited for new price data.",
                text(row, R.id.news_summary));
        // Tapping the summary starts an ACTION_VIEW intent for the article's link. The shadow
        // records the intent instead of launching a viewer.
        row.findViewById(R.id.news_summary).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://news.example/markets/bond-yields-steady", intent.getDataString());

        // A recycled row opens the article it shows now
        list.getAdapter().getView(3, row, list).findViewById(R.id.news_header).performClick();
        // Passing the row drawn for position 1 as convertView makes the adapter reuse it for
        // position 3. The expected link is position 3's, so this fails if a reused view keeps the
        // click target of its first position.
        assertEquals("https://news.example/commodities/oil-slips", shadowOf(activity).getNextStartedActivity().getDataString());

        ((ArrayAdapter<?>) list.getAdapter()).clear();
        // The adapter is emptied first, so reaching four rows again can only come from the reload
        // that refresh starts.
        menu(activity, R.id.menu_refresh);
        AppTestSupport.idleUntil("news reloaded", () -> list.getAdapter().getCount() == 4);
    }

    @Test
    public void calendarGroupsTheListsStocksByDayAndOpensAnalyzerOrChart() throws Exception {
        // A fresh app's local list holds GOOG, whose earnings are in 5 days
        MainActivity activity = startMain();
        menu(activity, R.id.menu_earnings_calendar);
        assertTrue(screen(activity) instanceof EarningsCalendarFragment);
        ListView list = list(activity, R.id.list_view);
        AppTestSupport.idleUntil("calendar", () -> list.getAdapter().getCount() > 0);

        // Two rows: the day header at position 0 and GOOG at position 1, because each header takes
        // its own position.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(day(5, "EEEE, MMM d"), text(row(list, 0), R.id.header));
        View row = row(list, 1);
        assertEquals("GOOG", text(row, R.id.companyIdentifier));
        assertEquals("US stock", text(row, R.id.companyCountryCode));
        assertEquals("Alphabet Inc.", text(row, R.id.companyName));
        assertEquals(day(5, "M/d/yyyy"), text(row, R.id.earning_date));
        // The separate analyzer sign stays hidden while chart access from the list is off.
        assertEquals(View.GONE, row.findViewById(R.id.analyzer_view).getVisibility());

        // With default settings, a tap on a stock row opens the analyzer.
        list.performItemClick(row, 1, 1);
        assertOpened(activity, StockAnalyzerFragment.class);

        // With chart access from the list a tap opens the chart, the analyzer sign the analyzer
        PublicConst.AllowAccessToPriceChartFromList = true;
        // The list and row are fetched again from the adapter, so they are drawn with the flag now
        // set; the row count stays 2.
        ListView again = list(activity, R.id.list_view);
        assertEquals(2, again.getAdapter().getCount());
        again.performItemClick(row(again, 1), 1, 1);
        assertOpened(activity, PriceChartExtFragment.class);
        // With the flag on, the analyzer sign is shown, and its own click still opens the
        // analyzer.
        row(list(activity, R.id.list_view), 1).findViewById(R.id.analyzer_view).performClick();
        assertOpened(activity, StockAnalyzerFragment.class);
    }

    @Test
    public void calendarRecreatedWhileItLoadsIsFilled() throws Exception {
        // Builds the activity through a controller rather than startMain, so the test can recreate
        // it while the calendar loads.
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.idleUntil("settings", PublicConst::isSettingsReceived);
        AppTestSupport.finishBackgroundWork();
        // Holding background work keeps the calendar's load from finishing. The latch is counted
        // down in finally, so the work is released even if menu or recreate throws; otherwise the
        // later idle waits would hang.
        java.util.concurrent.CountDownLatch answer = AppTestSupport.holdBackgroundWork();
        try {
            menu(controller.get(), R.id.menu_earnings_calendar);
            // Recreates the activity while the load is held. The new instance must still show both
            // rows once the held answer arrives.
            controller.recreate();
        } finally {
            answer.countDown();
        }
        // After recreate, controller.get() returns the new activity, so the list is looked up on
        // it.
        ListView list = list(controller.get(), R.id.list_view);
        AppTestSupport.idleUntil("calendar", () -> list.getAdapter().getCount() == 2);
    }

    /**
     * Waits for any row rather than a set count, because callers expect either the grouped rows or
     * the single empty row.
     */
    private static ListView openCalendar(MainActivity activity) throws InterruptedException {
        menu(activity, R.id.menu_earnings_calendar);
        ListView list = list(activity, R.id.list_view);
        AppTestSupport.idleUntil("calendar", () -> list.getAdapter().getCount() > 0);
        return list;
    }

    private static void assertGroupsByDay(ListView list) {
        // Each day header is followed by exactly one stock, ordered from today to 12 days on.
        // Header i is at position 2*i and its stock at 2*i+1; for example, i=2 checks position 4
        // for the day-5 header and position 5 for GOOG.
        String[] headers = {"Today", "Tomorrow", day(5, "EEEE, MMM d"), day(12, "EEEE, MMM d")};
        String[] stocks = {"AAPL", "SHOP", "GOOG", "MSFT"};
        assertEquals(8, list.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(headers[i], text(row(list, 2 * i), R.id.header));
            assertEquals(stocks[i], text(row(list, 2 * i + 1), R.id.companyIdentifier));
        }
    }

    @Test
    public void calendarRowsFollowTheDaysAndNothingGivesTheEmptyRow() throws Exception {
        // Standalone: the stocks of the local list are asked for; SPX has no earnings date
        MenuScreens.saveLocalList("MSFT", "GOOG", "SPX", "SHOP", "AAPL");
        // startMain reads the saved local list, so the list has to be written before the activity
        // starts.
        MainActivity activity = startMain();
        ListView list = openCalendar(activity);
        assertGroupsByDay(list);
        // A header row opens nothing
        list.performItemClick(row(list, 2), 2, 2);
        // Position 2 is the Tomorrow header. After pending transactions run, the calendar is still
        // the screen, so header taps open nothing.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen(activity) instanceof EarningsCalendarFragment);

        // Resets and starts again with only SPX, which has no earnings date, to reach the empty
        // case.
        AppTestSupport.resetAppState();
        MenuScreens.saveLocalList("SPX");
        activity = startMain();
        list = openCalendar(activity);
        // With no dated stock, the adapter holds one plain TextView row with the empty text, and
        // tapping it opens nothing either.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.earnings_calendar_empty), ((TextView) row(list, 0)).getText().toString());
        list.performItemClick(row(list, 0), 0, 0);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen(activity) instanceof EarningsCalendarFragment);
    }

    @Test
    public void linkedCalendarHoldsTheAccountsLists() throws Exception {
        // Stores a site key in the default preferences and marks the demo account paid before
        // start, so startMain comes up linked. The account's lists then give the same eight
        // grouped rows.
        Context context = MyApplication.getAppContext();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.settings_site_key_access_key), "DEMOSITEKEY0001").commit();
        stub.service.ServiceStandIn.setPaidSubscription("demo", true);
        assertGroupsByDay(openCalendar(startMain()));
    }
}
