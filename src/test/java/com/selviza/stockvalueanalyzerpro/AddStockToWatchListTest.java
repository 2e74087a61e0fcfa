package com.selviza.stockvalueanalyzerpro;

import com.selviza.stockvalueanalyzerpro.WCFService.S2OUser.WatchList;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** "Add to list" in the analyzer, standalone into the current list, linked through the service. */
@RunWith(RobolectricTestRunner.class)
public class AddStockToWatchListTest extends AppTest {
    @Before
    public void setUp() throws Exception {
        // Static fields go back to their start values first, so every test begins with the same
        // watch lists, whatever the previous test left.
        AppTestSupport.resetAppState();
        AppTestSupport.startService();
        stub.service.ServiceStandIn.reset();
    }

    /**
     * Joins each item's Identifier in list order, with a comma only between items: MSFT then GOOG
     * gives "MSFT,GOOG", and an empty list gives "".
     */
    private static String identifiers(WatchList list) {
        StringBuilder ids = new StringBuilder();
        for (StockItem item : list.StockItems) {
            ids.append(ids.length() == 0 ? "" : ",").append(item.Identifier);
        }
        return ids.toString();
    }

    @Test
    public void standaloneAddsToTheTopOfTheCurrentListOnce() throws Exception {
        MainActivity main = WatchListSteps.startMain();
        WatchListSteps.tapAddToList(WatchListSteps.analyze(main, "MSFT"));
        assertTrue(AppTestSupport.screen(main) instanceof WatchListItemViewFragment);
        // The start list holds GOOG alone, so the added MSFT comes before it.
        assertEquals("MSFT,GOOG", identifiers(WatchListHelper.WatchListArray.get(0)));

        // A stock already in the list moves to the top instead of coming twice; the file keeps it
        WatchListSteps.tapAddToList(WatchListSteps.analyze(main, "GOOG"));
        // Reading the lists back before the assertion checks the stored order as well as the one
        // in memory.
        SettingsHelper.ReadWatchLists();
        assertEquals("GOOG,MSFT", identifiers(WatchListHelper.WatchListArray.get(0)));
    }

    @Test
    public void linkedAddsToTheChosenListOnTheService() throws Exception {
        MainActivity main = WatchListSteps.startMain();
        WatchListSteps.link(main);
        WatchListSteps.tapAddToList(WatchListSteps.analyze(main, "MSFT"));
        // Linked, the analyzer first opens a list chooser titled with the stock, and nothing is
        // added yet.
        assertEquals("Add MSFT to a list", main.getTitle().toString());

        // Position 1 is the second list, which the assertions tie to service list 102 and to local
        // index 1.
        WatchListSteps.listsView(main).performItemClick(null, 1, 1);
        AppTestSupport.idleUntil("back on the list", () -> AppTestSupport.screen(main) instanceof WatchListItemViewFragment);
        assertEquals("SPX,SHOP,MSFT", WatchListSteps.serviceItems(102));
        // The chosen list becomes current and shows the stock first, then the service's others
        assertEquals(1, WatchListHelper.getCurrentWatchListIndex());
        // The local copy catches up with the service in the background, so the items are compared
        // only once RequiredSync is cleared.
        AppTestSupport.idleUntil("list synced", () -> !WatchListHelper.WatchListArray.get(1).RequiredSync);
        // The service appended the stock last (SPX,SHOP,MSFT), while the local list puts it first.
        assertEquals("MSFT,SPX,SHOP", identifiers(WatchListHelper.WatchListArray.get(1)));
        assertEquals("Market", main.getTitle().toString());
    }

    @Test
    public void aFullListRefusesTheStock() throws Exception {
        MainActivity main = WatchListSteps.startMain();
        // A limit of one makes the start list, which holds GOOG, already full.
        PublicConst.MaxItemsPerWatchList = 1;
        StockAnalyzerFragment analyzer = WatchListSteps.analyze(main, "MSFT");
        WatchListSteps.tapAddToList(analyzer);
        assertEquals(main.getString(R.string.watch_list_exceeded_limit), WatchListSteps.message());
        assertEquals("GOOG", identifiers(WatchListHelper.WatchListArray.get(0)));
        // The analyzer stays on screen after the refusal.
        assertTrue(AppTestSupport.screen(main) == analyzer);

        // Linked: a list not synced yet is full by the count the service gave (Market: 2)
        WatchListSteps.press(android.content.DialogInterface.BUTTON_NEGATIVE);
        WatchListSteps.link(main);
        PublicConst.MaxItemsPerWatchList = 2;
        WatchListSteps.tapAddToList(WatchListSteps.analyze(main, "MSFT"));
        WatchListSteps.listsView(main).performItemClick(null, 1, 1);
        assertEquals(main.getString(R.string.watch_list_exceeded_limit), WatchListSteps.message());
        // The service list is unchanged, so the refusal happened before anything was sent.
        assertEquals("SPX,SHOP", WatchListSteps.serviceItems(102));
    }
}
