/*
 * Opens the price chart, interactive chart and statement screens from GOOG's analyzer and checks
 * what they load. The image chart is checked by its bitmap width. The web pages are checked
 * through the ShadowWebView's last loaded URL and the JavaScriptInterface registered as
 * jsinterface, which holds the downloaded JSON. pageReady acts for the page: it waits for the
 * data, calls CallBack as a loaded page would, then parses the data. The statement test relies on
 * row offsets from the Annual statements row and on data cached on the shared StockItem between
 * openings.
 */
package com.selviza.stockvalueanalyzerpro;

import android.app.AlertDialog;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.matabii.dev.scaleimageview.ScaleImageView;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import static com.selviza.stockvalueanalyzerpro.AnalysisScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chart image at the width asked for; the chart and statement pages and their bridge. */
@RunWith(RobolectricTestRunner.class)
public class PriceChartTest extends AppTest {
    /**
     * Set by each test before openExt is used, because openExt reads the analyzer rows from it.
     */
    private MainActivity activity;

    private PriceChartExtFragment openExt(int position) throws Exception {
        tapAt(analyzerRows(activity), position);
        return waitFor(activity, PriceChartExtFragment.class);
    }

    private static ShadowWebView web(PriceChartExtFragment fragment) {
        return shadowOf((WebView) fragment.getView().findViewById(R.id.browser_view));
    }

    private static PriceChartExtFragment.JavaScriptInterface bridge(PriceChartExtFragment fragment) {
        // The name must match the one the fragment registers; any other name returns null and
        // every bridge call would fail.
        return (PriceChartExtFragment.JavaScriptInterface) web(fragment).getJavascriptInterface("jsinterface");
    }

    /** Waits for the bridge's data, has the page report it is ready, and returns the data. */
    private static JsonObject pageReady(PriceChartExtFragment fragment) throws Exception {
        // The data downloads in the background, so the bridge returns null until it arrives.
        AppTestSupport.idleUntil("data", () -> bridge(fragment).getStockChartData() != null);
        // CallBack stands for the page reporting it is loaded. Idling lets the fragment's
        // response, a javascript: URL load, run before callers read getLastLoadedUrl.
        bridge(fragment).CallBack();
        AppTestSupport.idle();
        return new JsonParser().parse(bridge(fragment).getStockChartData()).getAsJsonObject();
    }

    @Test
    public void priceChartImageAtTheAskedWidth() throws Exception {
        // Interactive charts are turned off before start, so the chart row opens the image screen
        // instead of the web page.
        setting(R.string.settings_interactive_chart_key, false);
        activity = startMain().get();
        tapWatchListRow(activity, 0, StockAnalyzerFragment.class);
        tap(analyzerRows(activity), "Price chart|");
        PriceChartFragment chart = waitFor(activity, PriceChartFragment.class);
        assertEquals("GOOG:US Price chart", activity.getTitle().toString());
        ScaleImageView image = chart.getView().findViewById(R.id.image_view);
        AppTestSupport.idleUntil("image", () -> image.getDrawable() != null);
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        // The expected width is 1.2 times the larger display side, truncated to int; for example,
        // a 480 by 800 display gives 960.
        assertEquals((int) (Math.max(size.x, size.y) * 1.2), ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void interactiveChartPageGetsTheSeriesThroughTheBridge() throws Exception {
        activity = startMain().get();
        tapWatchListRow(activity, 0, StockAnalyzerFragment.class);
        PriceChartExtFragment chart = openExt(find(analyzerRows(activity), "Price chart|"));
        assertEquals("GOOG US Price Chart", activity.getTitle().toString());
        assertEquals("file:///android_asset/PriceCharts.html", web(chart).getLastLoadedUrl());
        JsonObject data = pageReady(chart);
        // The values are joined into one string so a single assertion reports all five: the build
        // call, the stock name, the data's name, 24 price points and the last close.
        assertEquals("javascript:StartBuild()|GOOG|Alphabet Inc.|24|171.5", web(chart).getLastLoadedUrl() + "|"
                + bridge(chart).getStockName() + "|" + data.get("Name").getAsString() + "|"
                + data.getAsJsonArray("Prices").size() + "|" + data.getAsJsonArray("Prices").get(23).getAsJsonObject().get("Close"));

        // Refresh clears the page, downloads again, and the ready page builds again
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Refresh loads Refresh() into the page at once. After the new download, StartBuild() is
        // loaded last without another CallBack from the test.
        assertEquals("javascript:Refresh()", web(chart).getLastLoadedUrl());
        AppTestSupport.idleUntil("rebuilt", () -> "javascript:StartBuild()".equals(web(chart).getLastLoadedUrl()));
    }

    @Test
    public void statementPagesGetTheStatementAndPeriodAndTheStockKeepsThem() throws Exception {
        activity = startMain().get();
        tapWatchListRow(activity, 0, StockAnalyzerFragment.class);
        // Statement rows follow the Annual statements row. Offset +2 opens the annual cash flow
        // statement, the quarterly group starts four rows on so +4+3 is the quarterly income
        // statement, and +1 is the annual balance sheet.
        int annual = find(analyzerRows(activity), "Annual statements|");
        PriceChartExtFragment statement = openExt(annual + 2);
        assertEquals("GOOG US Annual Statement", activity.getTitle().toString());
        assertEquals("file:///android_asset/FinStatements.html", web(statement).getLastLoadedUrl());
        JsonObject data = pageReady(statement);
        assertEquals("javascript:startDrawStock()|cashFlowSt|GOOG|true|[\"FY2022\",\"FY2023\",\"FY2024\"]",
                web(statement).getLastLoadedUrl() + "|" + bridge(statement).getStatement() + "|"
                + bridge(statement).getStockName() + "|" + data.get("IsAnnual") + "|" + data.get("Periods"));
        assertTrue(data.getAsJsonArray("cashFlowSt").get(0).toString().contains("Operating Cash Flow"));
        // Kept on the analyzer's stock item, per period
        StockItem stock = statement.getStockItem();
        // The annual JSON is kept on the analyzer's stock item, and the bridge holds that same
        // text.
        String annualData = stock.AnnualStatement;
        assertEquals(bridge(statement).getStockChartData(), annualData);
        back(activity);

        statement = openExt(annual + 4 + 3);
        assertEquals("GOOG US Quarterly Statement", activity.getTitle().toString());
        data = pageReady(statement);
        assertEquals("incomeSt|false|4", bridge(statement).getStatement() + "|" + data.get("IsAnnual") + "|"
                + data.getAsJsonArray("Periods").size());
        // Both statement screens share the analyzer's single StockItem, so the quarterly data is
        // stored beside the annual data.
        assertSame(stock, statement.getStockItem());
        assertEquals(bridge(statement).getStockChartData(), stock.QuarterlyStatement);
        back(activity);

        // The annual statements kept on the stock are shown without another download
        statement = openExt(annual + 1);
        assertEquals("balanceSheet", bridge(statement).getStatement());
        // assertSame shows the bridge got the cached String object itself, and the hidden progress
        // bar shows that no download ran.
        assertSame(annualData, bridge(statement).getStockChartData());
        assertEquals(View.GONE, statement.getView().findViewById(R.id.progressbar).getVisibility());
        // With the data already present, CallBack alone leads to startDrawStock.
        bridge(statement).CallBack();
        AppTestSupport.idle();
        assertEquals("javascript:startDrawStock()", web(statement).getLastLoadedUrl());
    }

    /** Charts of an instrument the service doesn't know: an empty image address, a 404 for the series. */
    @Test
    public void unknownInstrumentChartsShowNotAvailableOrTheError() throws Exception {
        // Chart access from history on and interactive charts off make a watch list tap open the
        // image chart directly.
        setting(R.string.settings_allow_access_to_price_chart_from_history_key, true);
        setting(R.string.settings_interactive_chart_key, false);
        activity = startMain().get();
        // GONE is inserted at index 0 of the first list, so row 0 is the instrument the service
        // doesn't know.
        StockItem gone = WatchListHelper.GetDefaultStockItem();
        gone.Identifier = "GONE";
        WatchListHelper.WatchListArray.get(0).StockItems.add(0, gone);
        tapWatchListRow(activity, 0, PriceChartFragment.class);
        AppTestSupport.idleUntil("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.price_chart_not_available_title) + "|" + string(R.string.price_chart_not_available),
                shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage());
        // The negative button closes the dialog and returns to the watch list.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(activity, WatchListItemViewFragment.class);

        // Setting the flag directly switches the next tap to the interactive chart. The old dialog
        // is reset so the wait only sees the new error.
        PublicConst.AllowInteractiveChart = true;
        ShadowAlertDialog.reset();
        PriceChartExtFragment chart = tapWatchListRow(activity, 0, PriceChartExtFragment.class);
        AppTestSupport.idleUntil("error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The expected text is the error title, a bar, then a message naming identifier=GONE. The
        // bridge keeps no data.
        assertTrue(dialog().matches(string(R.string.public_const_error_title) + "\\|.*identifier=GONE.*"));
        assertNull(bridge(chart).getStockChartData());
    }
}
