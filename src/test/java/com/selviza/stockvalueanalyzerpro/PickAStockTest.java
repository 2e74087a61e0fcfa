/*
 * Drives the stock search screen with the AnalysisScreens helpers. Empty, unmatched and matched
 * queries decide which hint or the result list is visible, and picking a result opens the analyzer
 * with an add-to-list row first. The queries are typed in sequence on the same fragment, so each
 * step depends on the state the previous one left.
 */
package com.selviza.stockvalueanalyzerpro;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.selviza.stockvalueanalyzerpro.AnalysisScreens.*;
import static org.junit.Assert.assertEquals;

/** Typing searches the service; the hints for no query and nothing found; a tap opens the analyzer. */
@RunWith(RobolectricTestRunner.class)
public class PickAStockTest extends AppTest {
    /**
     * True only for VISIBLE; GONE and INVISIBLE both count as hidden.
     */
    private static boolean visible(PickAStockFragment fragment, int id) {
        return fragment.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void searchShowsHintsAndRowsAndTapOpensAnalyzerWithAddRow() throws Exception {
        MainActivity activity = startMain().get();
        PickAStockFragment fragment = search(activity, "");
        assertEquals(string(R.string.pick_a_stock), activity.getTitle().toString());
        assertEquals(true, visible(fragment, R.id.search_description_no_query));
        ListView list = fragment.getView().findViewById(R.id.searchResultView);

        search(activity, "zzz");
        AppTestSupport.idleUntil("not found hint", () -> visible(fragment, R.id.search_description_no_stock_found));
        assertEquals(false, visible(fragment, R.id.search_description_no_query));
        assertEquals(false, list.getVisibility() == View.VISIBLE);

        // Typing on within the delay: only the last query's answer shows, the earlier one is dropped
        search(activity, "zzz1");
        // "zzz1" is replaced by "alpha" before its answer can show. After the single result row
        // appears, another 1000 ms wait still finds one row, so no late answer was appended.
        search(activity, "alpha");
        AppTestSupport.idleUntil("result rows", () -> list.getAdapter().getCount() > 0);
        assertEquals("GOOG|US stock|Alphabet Inc.|", text(row(list, 0)));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(false, visible(fragment, R.id.search_description_no_stock_found));
        AppTestSupport.idleFor(1000);
        assertEquals(1, list.getAdapter().getCount());

        search(activity, "");
        assertEquals(true, visible(fragment, R.id.search_description_no_query));

        // Picking SHOP opens its analyzer. The title joins the identifier and country code, and
        // row 0 is the add-to-list header before the company name.
        ListView rows = pick(activity, "SHOP");
        assertEquals("SHOP CA", activity.getTitle().toString());
        assertEquals(string(R.string.sa_AddToListHeader) + "|", text(row(rows, 0)));
        assertEquals("Shopify Inc.|", text(row(rows, 1)));
    }
}
