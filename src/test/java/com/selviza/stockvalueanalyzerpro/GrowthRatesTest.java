/*
 * Checks the two growth-rate tables opened from rows of the stock analyzer: their rows, cells,
 * colours and screen titles. Two lifecycle cases are covered too: leaving before the data arrives,
 * and coming back after the app was in the background. Each test sets the activity field first,
 * because open reads it. open taps an analyzer row, waits for GrowthRatesFragment and idles until
 * its data section is visible before returning the table.
 */
package com.selviza.stockvalueanalyzerpro;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.selviza.stockvalueanalyzerpro.AnalysisScreens.*;
import static org.junit.Assert.assertEquals;

/** The historical and year-over-year growth tables, from the service's cells grouped by row. */
@RunWith(RobolectricTestRunner.class)
public class GrowthRatesTest extends AppTest {
    private MainActivity activity;

    private TableLayout open(String row) throws Exception {
        tap(analyzerRows(activity), row);
        GrowthRatesFragment growth = waitFor(activity, GrowthRatesFragment.class);
        View data = growth.getView().findViewById(R.id.growth_rate_data_section);
        // The data section becomes visible only once the table data has arrived, so its visibility
        // is the signal that the table is ready.
        AppTestSupport.idleUntil("growth table", () -> data.getVisibility() == View.VISIBLE);
        return growth.getView().findViewById(R.id.table_holder);
    }

    @Test
    public void historicalAndYearOverYearTablesWithColouredCells() throws Exception {
        activity = startMain().get();
        pick(activity, "SHOP");
        TableLayout table = open("Historical growth grade|");
        assertEquals("SHOP:CA Historical growth rates", activity.getTitle().toString());
        // Header, then each row under a divider row: the last divider is dropped
        assertEquals(9, table.getChildCount());
        assertEquals("Item|10 Years|5 Years|3 Years|1 Year|", text(table.getChildAt(0)));
        assertEquals("Sales|26.1%|28.7%|24.1%|36.6%|", text(table.getChildAt(2)));
        assertEquals("Free Cash Flow|10.4%|2.3%|9.0%|4.9%|", text(table.getChildAt(8)));
        ViewGroup cashFlow = (ViewGroup) table.getChildAt(8);
        // 2 + 4 × 2 − 1 = 9 children, so the cell of column c sits at index 2 + 2c.
        assertEquals(9, cashFlow.getChildCount());
        // label, spacer, then a cell and a spacer per column, the last spacer dropped
        int[] backgrounds = {R.drawable.rounded_small_corner_green, R.drawable.rounded_small_corner_red,
                R.drawable.gray, R.drawable.rounded_small_corner_red};
        // Compares each cell's drawable with the expected background in column order (10, 5, 3 and
        // 1 years), and checks that the text of each cell is white.
        for (int column = 0; column < 4; column++) {
            TextView cell = (TextView) cashFlow.getChildAt(2 + 2 * column);
            assertEquals(backgrounds[column], drawableId(cell.getBackground()));
            assertEquals(activity.getResources().getColor(R.color.white), cell.getCurrentTextColor());
        }
        // Back returns to the analyzer so the second row can be tapped.
        back(activity);

        table = open("Year-over-year growth grade|");
        assertEquals("SHOP:CA Year-over-year growth rates", activity.getTitle().toString());
        assertEquals("Item|2020|2021|2022|2023|2024|", text(table.getChildAt(0)));
        assertEquals("Free Cash Flow|10.1%|11.0%|14.2%|16.6%|9.1%|", text(table.getChildAt(8)));
    }

    @Test
    public void leavingBeforeTheTableArrivesGoesBackToTheAnalyzer() throws Exception {
        activity = startMain().get();
        tapWatchListRow(activity, 0, StockAnalyzerFragment.class);
        // Holds the table request so back is pressed before the table arrives; after the release
        // the test waits for the analyzer to be the screen again.
        java.util.concurrent.CountDownLatch answer = AppTestSupport.holdBackgroundWork();
        try {
            tap(analyzerRows(activity), "Historical growth grade|");
            waitFor(activity, GrowthRatesFragment.class);
            back(activity);
        } finally {
            answer.countDown();
        }
        AppTestSupport.finishBackgroundWork();
        waitFor(activity, StockAnalyzerFragment.class);
    }

    /** The state saved when the user leaves the app on one table is not taken by the next table opened. */
    @Test
    public void tableSavedOnLeavingTheAppIsNotReusedForTheOtherTable() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> controller = startMain();
        activity = controller.get();
        tapWatchListRow(activity, 0, StockAnalyzerFragment.class);
        open("Historical growth grade|");
        // Leaves the app and comes back while the historical table is open, saving its state into
        // a bundle.
        controller.pause().stop().saveInstanceState(new android.os.Bundle()).restart().resume();
        back(activity);
        TableLayout table = open("Year-over-year growth grade|");
        assertEquals("GOOG:US Year-over-year growth rates", activity.getTitle().toString());
        // The year-over-year header with years 2020 to 2024 shows that the second table loaded its
        // own data and not the saved historical table.
        assertEquals("Item|2020|2021|2022|2023|2024|", text(table.getChildAt(0)));
    }
}
