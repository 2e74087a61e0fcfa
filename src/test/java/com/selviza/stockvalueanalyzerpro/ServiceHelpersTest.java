/*
 * Calls the service helpers directly, without screens, against the answers of
 * stub.service.ServiceStandIn, and checks the values they parse into PublicConst and StockItem
 * fields. setUp resets app state, starts the service, resets its data, and sets
 * WatchListHelper.WatchListArray to an empty list rather than null. Each test checks one area:
 * settings and authentication, prices from both loaders, or search.
 */
package com.selviza.stockvalueanalyzerpro;

import com.selviza.stockvalueanalyzerpro.WCFService.Common.CommonHelper;
import com.selviza.stockvalueanalyzerpro.WCFService.S2OUser.S2OUserHelper;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.Instrument;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockAnalyzerHelper;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockItem;
import com.selviza.stockvalueanalyzerpro.Yahoo.YahooHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The service helpers reach the stand-in from inside Robolectric and parse its answers. */
@RunWith(RobolectricTestRunner.class)
public class ServiceHelpersTest extends AppTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        AppTestSupport.startService();
        stub.service.ServiceStandIn.reset();
        WatchListHelper.WatchListArray = new ArrayList<>();
    }

    /**
     * Builds on the default item, so fields not set here keep their defaults. yahooSymbol may be
     * null, as for SPX below.
     */
    private static StockItem item(String identifier, String country, String yahooSymbol) {
        StockItem item = WatchListHelper.GetDefaultStockItem();
        item.Identifier = identifier;
        item.CountryCode = country;
        item.YahooIdentifier = yahooSymbol;
        return item;
    }

    @Test
    public void settingsAndAuthenticationComeFromTheService() throws Exception {
        // With zero retries the call returns null here. The limits are read from PublicConst after
        // it: server type 1, 20 items and one list.
        assertNull(CommonHelper.GetSettingsWithRetry(0, MyApplication.getAppContext()));
        assertEquals(1, PublicConst.AllowedServerType);
        assertEquals(20, PublicConst.MaxItemsPerWatchList);
        assertEquals(1, PublicConst.getMaxWatchListQuantity());
        // A linked account's own limits replace the service's and the standalone one
        PublicConst.SiteKeyAccess = "DEMOSITEKEY0001";
        assertNull(CommonHelper.GetSettingsWithRetry(0, MyApplication.getAppContext()));
        assertEquals(5, PublicConst.getMaxWatchListQuantity());
        assertEquals(25, PublicConst.MaxItemsPerWatchList);

        // The answer is a quoted JSON string, so the quotes are stripped before comparing. A wrong
        // password gives an empty string.
        assertEquals("DEMOSITEKEY0001", S2OUserHelper.userAuthenticate("demo", "demo-pass-1").replace("\"", ""));
        assertEquals("", S2OUserHelper.userAuthenticate("demo", "wrong").replace("\"", ""));
    }

    @Test
    public void pricesAreThoseOfTheInstrumentsAsked() throws Exception {
        StockItem goog = item("GOOG", "US", "GOOG");
        StockItem shop = item("SHOP", "CA", "SHOP.TO");
        ArrayList<StockItem> items = new ArrayList<>(Arrays.asList(goog, shop));
        // The same list is passed as both arguments, and each item's price is set in place.
        StockAnalyzerHelper.loadStockPrices(items, items);
        assertEquals(171.5, goog.LastTradePriceOnly, 0.001);
        // SHOP's expected price is 102.4 multiplied by 0.73, checked with a wider tolerance of
        // 0.01.
        assertEquals(102.4 * 0.73, shop.LastTradePriceOnly, 0.01);

        StockItem msft = item("MSFT", "US", "MSFT");
        ArrayList<StockItem> quoted = new ArrayList<>(Arrays.asList(msft));
        YahooHelper.loadYahooStockPrices(quoted, quoted, 0);
        assertEquals(415.2, msft.LastTradePriceOnly, 0.001);
        // The change time is set later than NULL_DATE once a quote arrives.
        assertTrue(msft.LastPriceChanged.after(PublicConst.NULL_DATE));

        // A stock without a quote symbol leaves the others' quotes as they came
        StockItem quotedGoog = item("GOOG", "US", "GOOG");
        // SPX has a null quote symbol, yet GOOG's change still arrives as 1.10%.
        ArrayList<StockItem> mixed = new ArrayList<>(Arrays.asList(quotedGoog, item("SPX", "US", null)));
        YahooHelper.loadYahooStockPrices(mixed, mixed, 0);
        assertEquals("1.10%", quotedGoog.ChangeInPercent);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void searchFiltersByTheText() throws Exception {
        AtomicReference<ArrayList<Instrument>> found = new AtomicReference<>();
        // The callback runs later, so an AtomicReference carries the result out and idleUntil
        // waits for it. "micro" matches only MSFT.
        StockAnalyzerHelper.searchStock(MyApplication.getAppContext(), "micro", null,
                (result, e) -> found.set((ArrayList<Instrument>) result));
        AppTestSupport.idleUntil("search result", () -> found.get() != null);
        assertEquals(1, found.get().size());
        assertEquals("MSFT", found.get().get(0).Identifier);
    }
}
