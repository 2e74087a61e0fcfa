package com.selviza.stockvalueanalyzerpro;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import static com.selviza.stockvalueanalyzerpro.AnalysisScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7 and J8: the analyzer's rows for a stock and an index, each row's action, the business summary. */
@RunWith(RobolectricTestRunner.class)
public class StockAnalyzerTest {
    private MainActivity activity;

    private ListView analyzerRows() throws Exception {
        return rows(loaded(waitFor(activity, StockAnalyzerFragment.class)));
    }

    /** Taps the row at the position; returns the screen it opens once loaded, after going back to the analyzer. */
    private <T extends Fragment> T open(int position, Class<T> type) throws Exception {
        ListView rows = analyzerRows();
        rows.performItemClick(row(rows, position), position, position);
        T screen = waitFor(activity, type);
        // Back only once it has loaded: a growth table that comes after back would crash (left as it is)
        AppTestSupport.idleUntil("loaded", () -> screen.getView().findViewById(R.id.progressbar) == null
                || screen.getView().findViewById(R.id.progressbar).getVisibility() != android.view.View.VISIBLE);
        back(activity);
        return screen;
    }

    private String describe(String row, int offset) throws Exception {
        ListView rows = analyzerRows();
        int position = find(rows, row) + offset;
        rows.performItemClick(row(rows, position), position, position);
        return dialogMessage();
    }

    @Test
    public void stockRowsOpenDescriptionsSubScreensAndLinks() throws Exception {
        activity = startMain().get();
        tapWatchListRow(activity, 0, StockAnalyzerFragment.class);
        ListView rows = analyzerRows();
        assertEquals("GOOG US", activity.getTitle().toString());
        assertEquals("Alphabet Inc.|", text(row(rows, 0)));
        assertEquals("Next earnings|", text(row(rows, 8)).substring(0, 14));
        assertEquals("Historical growth grade|A- (0.82)|", text(row(rows, find(rows, "Historical growth"))).substring(0, 34));

        assertEquals("Price divided by earnings per share.", describe("P/E|", 0));
        assertEquals(string(R.string.sa_ValuePriceDescription), describe("Value price|", 1));
        assertEquals(string(R.string.sa_IRTDescription), describe("IRT|", 0));
        assertEquals("The price is above its 200-day moving average, which has been rising for a month.",
                describe("Market stage|", 0));
        assertEquals(string(R.string.sa_TIAlertDescription), describe("Technical alert|", 0));

        rows = analyzerRows();
        assertTrue(open(find(rows, "Business summary|"), BusinessSummaryFragment.class) != null);
        GrowthRatesFragment growth = open(find(analyzerRows(), "Year-over-year growth"), GrowthRatesFragment.class);
        assertTrue(growth.getArguments().getString("EXTRA_START_DATA").contains("\"isHistorical\":\"false\""));
        rows = analyzerRows();
        PriceChartExtFragment statement = open(find(rows, "Quarterly statements|") + 2, PriceChartExtFragment.class);
        assertEquals("false", statement.getArguments().getString("EXTRA_START_ANNUAL"));
        assertEquals("cashFlowSt", statement.getArguments().getString("EXTRA_START_STATEMENT"));
        assertTrue(open(find(analyzerRows(), "Value price and IRT|"), ValuePriceFragment.class) != null);
        PriceChartExtFragment chart = open(find(analyzerRows(), "Price chart|"), PriceChartExtFragment.class);
        assertNull(chart.getArguments().getString("EXTRA_START_DATA2"));
        assertEquals("GOOG", chart.getStockItem().Identifier);

        rows = analyzerRows();
        int link = find(rows, "Annual reports|");
        rows.performItemClick(row(rows, link), link, link);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://finance.example/quote/GOOG/filings", intent.getDataString());
        assertEquals(-1, find(rows, string(R.string.sa_AddToListHeader)));
    }

    @Test
    public void businessSummaryShowsIdAndCountryHeader() throws Exception {
        activity = startMain().get();
        tapWatchListRow(activity, 0, StockAnalyzerFragment.class);
        ListView rows = analyzerRows();
        tap(rows, "Business summary|");
        BusinessSummaryFragment summary = waitFor(activity, BusinessSummaryFragment.class);
        assertEquals("GOOG:US Business summary", activity.getTitle().toString());
        assertEquals("Alphabet Inc. offers search, advertising, cloud computing, software and hardware products"
                + " through its subsidiaries. Sample data for the service stand-in.",
                ((TextView) summary.getView().findViewById(R.id.text_view)).getText().toString());
    }

    @Test
    public void indexShowsTechnicalsAndAddRowWhichAddsIt() throws Exception {
        activity = startMain().get();
        ListView rows = rows(pick(activity, "SPX"));
        String[] expected = {"Add to watch list|", "S&P 500 Index|", "5306.04|", "Exchange|INDEX|", "Sector||",
                "Industry||", "Market cap||", "Institutional ownership||", "Full-time employees||", "Data in|USD|",
                "Technicals|", "Latest price|5306.04|", "Price change|", "52-week range|", "Volume|3.65B|",
                "Average volume|3.90B|", "Market stage|", "Technical alert|", "Price chart|", "Add to watch list|"};
        assertEquals(expected.length, rows.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            assertTrue(i + ": " + text(row(rows, i)), text(row(rows, i)).startsWith(expected[i]));
        }
        assertEquals("The price is above its 200-day moving average, which has been rising for a month.",
                describe("Market stage|", 0));

        // The last row adds the index to the local watch list, which then opens it without the row
        rows = analyzerRows();
        rows.performItemClick(row(rows, expected.length - 1), expected.length - 1, 0);
        tapWatchListRow(activity, 0, StockAnalyzerFragment.class);
        rows = analyzerRows();
        assertEquals("S&P 500 Index|", text(row(rows, 0)));
        assertEquals(expected.length - 2, rows.getAdapter().getCount());
        assertTrue(text(row(rows, rows.getAdapter().getCount() - 1)).startsWith("Price chart|"));
    }

    /** The general section without a next earnings date, and the value price section with a note. */
    @Test
    public void rowMapFollowsEarningsDateNoteAndAddRow() throws Exception {
        activity = startMain().get();
        StockAnalyzerFragment analyzer = loaded(tapWatchListRow(activity, 0, StockAnalyzerFragment.class));
        ListView rows = rows(analyzer);
        assertEquals(49, rows.getAdapter().getCount());
        Field details = StockAnalyzerFragment.class.getDeclaredField("instrumentDetails");
        details.setAccessible(true);
        ((com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.InstrumentDetails) details.get(analyzer))
                .NextEarningsDate = "";
        assertEquals(48, rows.getAdapter().getCount());
        assertEquals("Full-time employees|181,269|", text(row(rows, 7)));
        assertEquals("Data in|USD|", text(row(rows, 8)));
        assertTrue(text(row(rows, 9)).startsWith("Business summary|"));
        assertTrue(text(row(rows, 10)).startsWith("Fundamentals|"));
        assertTrue(open(9, BusinessSummaryFragment.class) != null);

        // SHOP's value price has a note: a warning row, the values hidden, no detail row
        rows = rows(pick(activity, "SHOP"));
        assertEquals(51, rows.getAdapter().getCount());
        assertTrue(text(row(rows, 9)).startsWith("Next earnings|"));
        assertTrue(text(row(rows, 11)).startsWith("Business summary|"));
        int header = find(rows, "Value price|");
        assertEquals(string(R.string.sa_ValuePriceWarning) + "|", text(row(rows, header + 1)));
        TextView value = row(rows, header + 2).findViewById(R.id.value);
        assertEquals("Value price|0.00|", text(row(rows, header + 2)));
        assertEquals(R.drawable.white, drawableId(value.getBackground()));
        assertEquals(activity.getResources().getColor(R.color.white), value.getCurrentTextColor());
        assertTrue(text(row(rows, header + 7)).startsWith("IRT|"));
        assertTrue(text(row(rows, header + 8)).startsWith("Technicals|"));
        rows.performItemClick(row(rows, header + 1), header + 1, 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(string(R.string.sa_IRTDescription), describe("IRT|", 0));
        assertEquals("Annual reports|", text(row(rows, 49)).substring(0, 15));
        assertEquals(string(R.string.sa_AddToListHeader) + "|", text(row(rows, 50)));
    }

    /** An instrument the service doesn't know (its 404): the error shows, only the name row stays. */
    @Test
    public void unknownInstrumentShowsTheServiceError() throws Exception {
        activity = startMain().get();
        com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockItem gone = WatchListHelper.GetDefaultStockItem();
        gone.Identifier = "GONE";
        gone.Name = "Delisted Inc.";
        WatchListHelper.WatchListArray.get(0).StockItems.add(0, gone);
        StockAnalyzerFragment analyzer = tapWatchListRow(activity, 0, StockAnalyzerFragment.class);
        AppTestSupport.idleUntil("error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(string(R.string.public_const_error_title), dialogTitle());
        assertTrue(dialogMessage().contains("404"));
        ListView rows = rows(analyzer);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Delisted Inc.|", text(row(rows, 0)));
    }
}
