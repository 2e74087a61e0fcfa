/*
 * Drives MainActivity under Robolectric to check the watch list screen. It covers the rows with
 * price, change, percent, arrow and coloured block; row and sign taps that open a chart or
 * analyzer screen as the settings choose; the context menu that moves and deletes rows; and the
 * sort menu over all lists. Each test seeds lists, starts the activity, then reads results both
 * from the views and from static WatchListHelper and PublicConst fields, which the tests also
 * change directly.
 */
package com.selviza.stockvalueanalyzerpro;

import android.view.View;

import com.selviza.stockvalueanalyzerpro.WCFService.S2OUser.WatchList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.selviza.stockvalueanalyzerpro.AppTestSupport.screen;
import static com.selviza.stockvalueanalyzerpro.MainScreenSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The current watch list with prices, its row taps, context menus and the sort menu. */
@RunWith(RobolectricTestRunner.class)
public class WatchListScreenTest extends AppTest {
    @Before
    public void setUp() throws Exception {
        // Static fields such as WatchListHelper.WatchListArray and PublicConst settings live on
        // between tests in the same JVM, so they are cleared before each test along with the
        // service's data.
        AppTestSupport.resetAppState();
        AppTestSupport.startService();
        stub.service.ServiceStandIn.reset();
    }

    /**
     * Checks the four texts of one row, then the arrow string and the background resource, both
     * chosen by up. For example, up true expects arrow_up and rounded_corner_green.
     * getCreatedFromResId tells which drawable resource the block's background was made from.
     */
    private static void assertRow(View row, String symbol, String price, String change, String percent, boolean up) {
        assertEquals(symbol, text(row, R.id.companyIdentifier));
        assertEquals(price, text(row, R.id.last_trade_price));
        assertEquals(change, text(row, R.id.price_change));
        assertEquals(percent, text(row, R.id.price_change_percent));
        assertEquals(context().getString(up ? R.string.arrow_up : R.string.arrow_down), text(row, R.id.arrow_text));
        assertEquals(up ? R.drawable.rounded_corner_green : R.drawable.rounded_corner_red,
                shadowOf(row.findViewById(R.id.price_change_block).getBackground()).getCreatedFromResId());
    }

    @Test
    public void showsPricesWithArrowsAndColoursFromEitherFeedAndRefreshReloads() throws Exception {
        saveLocalLists(new String[] {"Tech", "GOOG", "MSFT"});
        MainActivity main = start();
        assertEquals("Tech", main.getTitle().toString());
        // Waits until the first row shows the unsigned percent, then drains background work so the
        // rows are settled before they are checked.
        AppTestSupport.idleUntil("quotes", () -> "1.10%".equals(text(row(main, 0), R.id.price_change_percent)));
        AppTestSupport.finishBackgroundWork();
        // The service allows external feeds: the Yahoo quotes (percent without sign)
        assertEquals(1, PublicConst.AllowedServerType);
        // GOOG rose 1.86 to 171.50, and 1.86 / 169.64 is about 1.10%, so the arrow points up on
        // green. MSFT fell 2.35 to 415.20, and 2.35 / 417.55 is about 0.56%, so the arrow points
        // down on red.
        assertRow(row(main, 0), "GOOG", "171.50", "1.86", "1.10%", true);
        assertRow(row(main, 1), "MSFT", "415.20", "-2.35", "-0.56%", false);

        // As CommonHelper sets it when the service doesn't allow them: the service's InstrPrice.
        // (Its price of the same close must not look older: quote times are read with today's
        // New York offset, an hour off after a change of daylight saving time.)
        PublicConst.AllowedServerType = 2;
        // Setting LastPriceChanged to NULL_DATE on every item of the first list makes its stocks
        // count as having no price for the recycle check below.
        for (com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockItem item : WatchListHelper.WatchListArray.get(0).StockItems) {
            item.LastPriceChanged = PublicConst.NULL_DATE;
        }
        // A row that showed a price, bound again to a stock without one, shows no price
        View recycled = rows(main).getAdapter().getView(0, row(main, 1), rows(main));
        // Row 1, which showed MSFT's price, is passed in as the view to reuse for position 0. The
        // price block must then be hidden, not left showing the old values.
        assertEquals(View.INVISIBLE, recycled.findViewById(R.id.stock_price_cost_view).getVisibility());
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        // The same values now show with an explicit plus sign on the percent, which tells that the
        // rows were rebuilt from the service's prices after the refresh.
        AppTestSupport.idleUntil("service prices", () -> "+1.10%".equals(text(row(main, 0), R.id.price_change_percent)));
        assertRow(row(main, 0), "GOOG", "171.50", "1.86", "+1.10%", true);
        assertRow(row(main, 1), "MSFT", "415.20", "-2.35", "-0.56%", false);
    }

    /**
     * Taps either the whole row, through the list's item click, or its analyzer sign, through a
     * plain click. It checks that the opened screen's EXTRA_START_DATA names "GOOG", goes back,
     * waits for the watch list, and returns the opened fragment's simple class name. It assumes
     * row 0 is GOOG.
     */
    private static String tapped(MainActivity main, View view) throws Exception {
        if (view.getId() == R.id.analyzer_view) {
            view.performClick();
        } else {
            rows(main).performItemClick(view, 0, 0);
        }
        // Only the screen opened is looked at here, not its content
        main.getSupportFragmentManager().executePendingTransactions();
        android.support.v4.app.Fragment opened = main.getSupportFragmentManager().findFragmentById(R.id.main_content_container);
        assertTrue(opened.getArguments().getString("EXTRA_START_DATA").contains("\"GOOG\""));
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        // Waiting for the watch list screen again puts the next tap in the same starting state as
        // the first one.
        waitForScreen(main, WatchListItemViewFragment.class);
        return opened.getClass().getSimpleName();
    }

    @Test
    public void rowTapOpensAnalyzerOrPriceChartPerSettingsAndTheSignOpensTheAnalyzer() throws Exception {
        setPreference(R.string.settings_allow_access_to_price_chart_from_history_key, true);
        MainActivity main = start();
        assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.analyzer_view).getVisibility());
        assertEquals("PriceChartExtFragment", tapped(main, row(main, 0)));
        assertEquals("StockAnalyzerFragment", tapped(main, row(main, 0).findViewById(R.id.analyzer_view)));

        setPreference(R.string.settings_interactive_chart_key, false);
        // The tests call ReadSettings after each preference change so that SettingsHelper's
        // settings match it before the next tap.
        SettingsHelper.ReadSettings();
        assertEquals("PriceChartFragment", tapped(main, row(main, 0)));

        setPreference(R.string.settings_allow_access_to_price_chart_from_history_key, false);
        SettingsHelper.ReadSettings();
        assertEquals("StockAnalyzerFragment", tapped(main, row(main, 0)));
        // With chart access turned off, the sign is GONE and a row tap leads to the analyzer.
        assertEquals(View.GONE, row(main, 0).findViewById(R.id.analyzer_view).getVisibility());
    }

    @Test
    public void contextMenuMovesRowsUnderManualSortingAndDeletesAfterTheQuestion() throws Exception {
        saveLocalLists(new String[] {"Tech", "GOOG", "MSFT", "AAPL"});
        MainActivity main = start();
        // The moves trace as follows: GOOG,MSFT,AAPL with the first moved down becomes
        // MSFT,GOOG,AAPL; the last moved up becomes MSFT,AAPL,GOOG; the last moved to the top
        // becomes GOOG,MSFT,AAPL; the first moved to the bottom becomes MSFT,AAPL,GOOG.
        chooseFromContextMenu(row(main, 0), R.string.menu_title_move_down);
        assertEquals(Arrays.asList("MSFT", "GOOG", "AAPL"), symbols(main));
        chooseFromContextMenu(row(main, 2), R.string.menu_title_move_up);
        assertEquals(Arrays.asList("MSFT", "AAPL", "GOOG"), symbols(main));
        chooseFromContextMenu(row(main, 2), R.string.menu_title_move_to_the_top);
        assertEquals(Arrays.asList("GOOG", "MSFT", "AAPL"), symbols(main));
        chooseFromContextMenu(row(main, 0), R.string.menu_title_move_to_the_bottom);
        assertEquals(Arrays.asList("MSFT", "AAPL", "GOOG"), symbols(main));

        chooseFromContextMenu(row(main, 1), R.string.menu_title_delete);
        assertEquals(context().getString(R.string.stock_remove_question), shadowOf(latestAlert()).getMessage());
        // Answering no leaves all rows in place. The same row is then deleted with yes, and the
        // list shrinks only once background work has run.
        latestAlert().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertEquals(Arrays.asList("MSFT", "AAPL", "GOOG"), symbols(main));
        chooseFromContextMenu(row(main, 1), R.string.menu_title_delete);
        latestAlert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil("row deleted", () -> symbols(main).size() == 2);
        assertEquals(Arrays.asList("MSFT", "GOOG"), symbols(main));

        // The order and the deletion are kept for the next start
        SettingsHelper.ReadWatchLists();
        // Reading the saved lists again shows that two items remain, with GOOG second after MSFT.
        assertEquals(2, WatchListHelper.WatchListArray.get(0).StockItems.size());
        assertEquals("GOOG", WatchListHelper.WatchListArray.get(0).StockItems.get(1).Identifier);
    }

    /**
     * Collects the list names in WatchListHelper's current order, to show how the sort menu
     * reorders whole lists and not just rows.
     */
    private static List<String> listNames() {
        List<String> names = new ArrayList<>();
        for (WatchList watchList : WatchListHelper.WatchListArray) {
            names.add(watchList.Name);
        }
        return names;
    }

    @Test
    public void sortMenuSortsTheListsAndKeepsTheCurrentOne() throws Exception {
        // More than one list needs a linked account (standalone keeps one)
        stub.service.ServiceStandIn.setPaidSubscription("demo", true);
        // Two lists are stored for the linked account, Technology with MSFT, GOOG, AAPL and then
        // Market. Technology starts current, with its rows in manual order.
        linkAccount("demo", "DEMOSITEKEY0001");
        saveLists("DEMOSITEKEY0001", new String[] {"Technology", "MSFT", "GOOG", "AAPL"}, new String[] {"Market", "AAPL"});
        MainActivity main = start();
        AppTestSupport.finishBackgroundWork();
        assertEquals(Arrays.asList("Technology", "Market"), listNames());
        // The sort items are offered by the context menu of the screen's root view, so each sort
        // choice is made through that view.
        View beside = screen(main).getView();

        chooseFromContextMenu(beside, R.string.menu_title_sort_ascending);
        assertEquals(SettingsHelper.SortMethod.ASCENDING, PublicConst.CurrentSortMethod);
        assertEquals(Arrays.asList("Market", "Technology"), listNames());
        // Ascending order puts Market first. The current index moves to 1 so that Technology stays
        // shown, and its rows are sorted too.
        assertEquals(1, WatchListHelper.getCurrentWatchListIndex());
        assertEquals(Arrays.asList("AAPL", "GOOG", "MSFT"), symbols(main));
        AppTestSupport.finishBackgroundWork();
        // After background work the choice is saved as the sorting preference, with ascending
        // stored as "0".
        assertEquals("0", android.preference.PreferenceManager.getDefaultSharedPreferences(context())
                .getString(context().getString(R.string.settings_list_sorting_key), null));

        // Sorted lists have no move menu: a long press on a row asks to delete it
        row(main, 0).performLongClick();
        assertEquals(context().getString(R.string.stock_remove_question), shadowOf(latestAlert()).getMessage());
        latestAlert().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();

        chooseFromContextMenu(beside, R.string.menu_title_sort_descending);
        assertEquals(Arrays.asList("Technology", "Market"), listNames());
        // Descending order puts Technology back at index 0, still current, with its rows reversed.
        assertEquals(0, WatchListHelper.getCurrentWatchListIndex());
        assertEquals(Arrays.asList("MSFT", "GOOG", "AAPL"), symbols(main));

        // Manual order leaves the order as it is, and the move menu is back
        chooseFromContextMenu(beside, R.string.menu_title_sort_manual);
        assertEquals(SettingsHelper.SortMethod.MANUAL, PublicConst.CurrentSortMethod);
        assertEquals(Arrays.asList("Technology", "Market"), listNames());
        // Manual order keeps MSFT, GOOG, AAPL as the descending sort left them, and moving the
        // first row down swaps it with GOOG.
        chooseFromContextMenu(row(main, 0), R.string.menu_title_move_down);
        assertEquals(Arrays.asList("GOOG", "MSFT", "AAPL"), symbols(main));
    }
}
