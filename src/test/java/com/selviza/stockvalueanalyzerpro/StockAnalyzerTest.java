/*
 * Exercises StockAnalyzerFragment, the row list that opens for a watch-list stock or a searched
 * instrument, through the MainActivity that startMain builds. Row texts are compared as strings in
 * which each shown text ends with "|", so a prefix such as "P/E|" matches a row's leading cell.
 * describe taps a row found by its text and returns the dialog that opens. open taps a row, waits
 * until the sub-screen has finished loading, goes back and returns the sub-screen so its arguments
 * can still be checked. One test reaches into the fragment's private details by reflection to
 * change them after loading.
 */
package com.selviza.stockvalueanalyzerpro;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.InstrumentDetails;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockItem;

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

/** The analyzer's rows for a stock and an index, each row's action, the business summary. */
@RunWith(RobolectricTestRunner.class)
public class StockAnalyzerTest extends AppTest {
    /**
     * Set at the start of each test; open and describe read the analyzer rows from it, so they
     * must not be called before.
     */
    private MainActivity activity;

    /** Taps the row; returns the screen it opens once loaded, after going back to the analyzer. */
    private <T extends Fragment> T open(int position, Class<T> type) throws Exception {
        tapAt(analyzerRows(activity), position);
        // waitFor returns the newly shown fragment of the requested type; the wait that follows
        // counts a screen without any progressbar view as loaded, as well as one whose bar is no
        // longer visible.
        T screen = waitFor(activity, type);
        // Back only once loaded: a growth table coming after back would crash (left as it is)
        AppTestSupport.idleUntil("loaded", () -> screen.getView().findViewById(R.id.progressbar) == null
                || screen.getView().findViewById(R.id.progressbar).getVisibility() != View.VISIBLE);
        // Going back here lets the caller tap the next row of the analyzer at once; getArguments
        // on the returned screen still works after it is popped.
        back(activity);
        return screen;
    }

    /**
     * Taps the row offset places below the first row starting with the given text and returns the
     * dialog text; find gives -1 when no row matches.
     */
    private String describe(String row, int offset) throws Exception {
        ListView rows = analyzerRows(activity);
        tapAt(rows, find(rows, row) + offset);
        return dialog();
    }

    @Test
    public void stockRowsOpenDescriptionsSubScreensAndLinks() throws Exception {
        // Row 0 of the first watch list opens the analyzer, whose title is the stock's symbol and
        // country.
        activity = startMain().get();
        tapWatchListRow(activity, 0, StockAnalyzerFragment.class);
        ListView rows = analyzerRows(activity);
        assertEquals("GOOG US", activity.getTitle().toString());
        assertEquals("Alphabet Inc.|", text(row(rows, 0)));

        assertEquals("|Price divided by earnings per share.", describe("P/E|", 0));
        // The value price description belongs to the row after the "Value price|" header, hence
        // offset 1.
        assertEquals("|" + string(R.string.sa_ValuePriceDescription), describe("Value price|", 1));
        assertEquals("|The price is above its 200-day moving average, which has been rising for a month.",
                describe("Market stage|", 0));
        assertEquals("|" + string(R.string.sa_TIAlertDescription), describe("Technical alert|", 0));

        open(find(rows, "Business summary|"), BusinessSummaryFragment.class);
        // The growth screen opens as the current table: its JSON start data carries isHistorical
        // false.
        GrowthRatesFragment growth = open(find(rows, "Year-over-year growth"), GrowthRatesFragment.class);
        assertTrue(growth.getArguments().getString("EXTRA_START_DATA").contains("\"isHistorical\":\"false\""));
        // The row two below the quarterly statements header is the cash-flow statement, opened
        // with annual set to false.
        PriceChartExtFragment statement = open(find(rows, "Quarterly statements|") + 2, PriceChartExtFragment.class);
        assertEquals("false", statement.getArguments().getString("EXTRA_START_ANNUAL"));
        assertEquals("cashFlowSt", statement.getArguments().getString("EXTRA_START_STATEMENT"));
        open(find(rows, "Value price and IRT|"), ValuePriceFragment.class);
        PriceChartExtFragment chart = open(find(rows, "Price chart|"), PriceChartExtFragment.class);
        // The plain price chart gets no second data set, only the stock item whose identifier is
        // checked next.
        assertNull(chart.getArguments().getString("EXTRA_START_DATA2"));
        assertEquals("GOOG", chart.getStockItem().Identifier);

        // Rows are fetched again after the sub-screens because going back can give the analyzer a
        // new list view.
        rows = analyzerRows(activity);
        tapAt(rows, find(rows, "Annual reports|"));
        // Unlike the other rows, annual reports starts an ACTION_VIEW intent for the stock's
        // filings page instead of a fragment.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://finance.example/quote/GOOG/filings", intent.getDataString());
        // A stock that is already in the watch list shows no add row, so find returns -1.
        assertEquals(-1, find(rows, string(R.string.sa_AddToListHeader)));
    }

    @Test
    public void businessSummaryShowsIdAndCountryHeader() throws Exception {
        // The summary title joins the identifier and the country with ":" before the screen name.
        activity = startMain().get();
        tapWatchListRow(activity, 0, StockAnalyzerFragment.class);
        tap(analyzerRows(activity), "Business summary|");
        BusinessSummaryFragment summary = waitFor(activity, BusinessSummaryFragment.class);
        assertEquals("GOOG:US Business summary", activity.getTitle().toString());
        assertTrue(((TextView) summary.getView().findViewById(R.id.text_view)).getText().toString()
                .startsWith("Alphabet Inc. offers search, advertising, cloud computing"));
    }

    @Test
    public void indexShowsTechnicalsAndAddRowWhichAddsIt() throws Exception {
        activity = startMain().get();
        // pick searches for the symbol and returns the analyzer rows of the result; for an index,
        // fundamentals and value price rows are absent.
        ListView rows = pick(activity, "SPX");
        // Empty cells such as "Sector||" show fields the index has no value for; the add row
        // appears both first and last.
        String[] expected = {"Add to watch list|", "S&P 500 Index|", "5306.04|", "Exchange|INDEX|", "Sector||",
                "Industry||", "Market cap||", "Institutional ownership||", "Full-time employees||", "Data in|USD|",
                "Technicals|", "Latest price|5306.04|", "Price change|", "52-week range|", "Volume|3.65B|",
                "Average volume|3.90B|", "Market stage|", "Technical alert|", "Price chart|", "Add to watch list|"};
        // Checking the count first makes the prefix loop below cover every row exactly once.
        assertEquals(expected.length, rows.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            assertTrue(i + ": " + text(row(rows, i)), text(row(rows, i)).startsWith(expected[i]));
        }
        assertEquals("|" + string(R.string.sa_TIAlertDescription), describe("Technical alert|", 0));

        // The last row adds the index to the local watch list, which then opens it without the row
        tapAt(analyzerRows(activity), expected.length - 1);
        // After the add, the index is row 0 of the watch list, so tapping row 0 reopens it.
        tapWatchListRow(activity, 0, StockAnalyzerFragment.class);
        rows = analyzerRows(activity);
        assertEquals("S&P 500 Index|", text(row(rows, 0)));
        // Both add rows go: 20 rows become 18, and the price chart moves from position 18 to 17
        // because the first row is gone.
        assertEquals(expected.length - 2, rows.getAdapter().getCount());
        assertTrue(text(row(rows, expected.length - 3)).startsWith("Price chart|"));
    }

    /** The general section without a next earnings date; the value price section with a note. */
    @Test
    public void rowMapFollowsEarningsDateNoteAndAddRow() throws Exception {
        activity = startMain().get();
        StockAnalyzerFragment analyzer = tapWatchListRow(activity, 0, StockAnalyzerFragment.class);
        ListView rows = analyzerRows(activity);
        // 49 rows while the stock has a next earnings date.
        assertEquals(49, rows.getAdapter().getCount());
        // getCount follows the loaded details directly: clearing the date by reflection drops one
        // row without any reload.
        Field details = StockAnalyzerFragment.class.getDeclaredField("instrumentDetails");
        details.setAccessible(true);
        ((InstrumentDetails) details.get(analyzer)).NextEarningsDate = "";
        assertEquals(48, rows.getAdapter().getCount());
        // Without the earnings row, the general section ends at row 8 and the business summary
        // sits at 9, right before Fundamentals at 10.
        assertEquals("Full-time employees|181,269|Data in|USD|", text(row(rows, 7)) + text(row(rows, 8)));
        assertTrue(text(row(rows, 9)).startsWith("Business summary|"));
        assertTrue(text(row(rows, 10)).startsWith("Fundamentals|"));
        open(9, BusinessSummaryFragment.class);

        // SHOP's value price has a note: a warning row, the values hidden, no detail row
        rows = pick(activity, "SHOP");
        // This stock has 51 rows: its earnings row at 9 pushes the business summary down to 11.
        assertEquals(51, rows.getAdapter().getCount());
        assertTrue(text(row(rows, 9)).startsWith("Next earnings|"));
        assertTrue(text(row(rows, 11)).startsWith("Business summary|"));
        int header = find(rows, "Value price|");
        // The warning row comes right after the header; the value row then shows 0.00 as white
        // text on the white drawable.
        assertEquals(string(R.string.sa_ValuePriceWarning) + "|", text(row(rows, header + 1)));
        assertEquals("Value price|0.00|", text(row(rows, header + 2)));
        TextView value = row(rows, header + 2).findViewById(R.id.value);
        assertEquals(R.drawable.white, drawableId(value.getBackground()));
        assertEquals(activity.getResources().getColor(R.color.white), value.getCurrentTextColor());
        assertTrue(text(row(rows, header + 8)).startsWith("Technicals|"));
        // The warning row has no description: tapping it opens no dialog.
        tapAt(rows, header + 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("|" + string(R.string.sa_IRTDescription), describe("IRT|", 0));
        // Row 49 is annual reports and row 50 the add row, since this stock is not in the watch
        // list.
        assertEquals("Annual reports|", text(row(rows, 49)).substring(0, 15));
        assertEquals(string(R.string.sa_AddToListHeader) + "|", text(row(rows, 50)));
    }

    /** An instrument the service doesn't know (its 404): the error shows, or the error report. */
    @Test
    public void unknownInstrumentShowsTheServiceError() throws Exception {
        // A stock whose identifier the service does not know is put first in the first watch list,
        // so row 0 opens it.
        activity = startMain().get();
        StockItem gone = WatchListHelper.GetDefaultStockItem();
        gone.Identifier = "GONE";
        gone.Name = "Delisted Inc.";
        WatchListHelper.WatchListArray.get(0).StockItems.add(0, gone);
        StockAnalyzerFragment analyzer = tapWatchListRow(activity, 0, StockAnalyzerFragment.class);
        AppTestSupport.idleUntil("error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The dialog shows the error title, then a message containing 404.
        assertTrue(dialog().matches(string(R.string.public_const_error_title) + "\\|.*404.*"));
        ListView rows = analyzer.getView().findViewById(R.id.stock_analyzer_list_view);
        // After the failure, only the name row remains in the list.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Delisted Inc.|", text(row(rows, 0)));

        back(activity);
        // With automatic feedback allowed, reopening the stock leads to FeedbackFragment, whose
        // start data names the method that failed.
        PublicConst.AllowSendAutoFeedback = true;
        FeedbackFragment feedback = tapWatchListRow(activity, 0, FeedbackFragment.class);
        assertTrue(feedback.getArguments().getString("EXTRA_START_DATA").contains("StockAnalyzerFragment.Refresh()"));
    }
}
