/*
 * Runs MainActivity under xlarge screen qualifiers and checks how the left pane and the main pane
 * share the window in each orientation. Each test resets app and service state. launch then writes
 * the preferences that skip the introduction, builds StartUpActivity and turns the intent it
 * starts into a MainActivity controller, so the news screen is the first main fragment. The
 * helpers read fragments after idling, count menu items by id, type into the left pane's search
 * and wait for its results. waitForLeftList polls the left list until its label and first
 * identifier match, and the tests chain these helpers in the order a user would tap.
 */
package com.selviza.stockvalueanalyzerpro;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.selviza.stockvalueanalyzerpro.WCFService.S2OUser.WatchList;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import stub.service.ServiceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * On an extra-large screen MainActivity shows the left pane (watch list, its name, stock
 * search) beside the news in landscape, and on demand instead of the main pane in portrait.
 */
@RunWith(RobolectricTestRunner.class)
public class TabletLayoutTest extends AppTest {
    /**
     * Kept so a test can recreate the activity; the activity field must be read from it again
     * after each recreate.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // App state is reset before the service starts, then the service's own state is reset, so
        // every test begins from the same data.
        AppTestSupport.resetAppState();
        AppTestSupport.startService();
        ServiceStandIn.reset();
    }

    /** Starts the app from the launcher after the introduction was seen; linked: the demo account's key is saved. */
    private void launch(boolean linked) {
        Context context = MyApplication.getAppContext();
        // commit rather than apply writes the values before StartUpActivity is built just below.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.settings_non_first_start), true)
                .putString(context.getString(R.string.settings_site_key_access_key), linked ? "DEMOSITEKEY0001" : "").commit();
        // The demo user's paid subscription on the service follows the linked flag.
        ServiceStandIn.setPaidSubscription("demo", linked);
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        // MainActivity is built from the intent StartUpActivity started, just as the launcher flow
        // would do it.
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(startUp).getNextStartedActivity()).setup();
        activity = controller.get();
        assertTrue(main() instanceof NewsFragment);
        // Exactly one news item: a duplicated menu entry would fail here.
        assertEquals(1, countItems(R.id.menu_news));
    }

    private Fragment main() {
        // Idles first so pending fragment transactions are applied before the main container is
        // read.
        AppTestSupport.idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_container);
    }

    private TabletLeftFragment left() {
        return (TabletLeftFragment) activity.getSupportFragmentManager().findFragmentById(R.id.left_panel);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Counts the options-menu items carrying the id, so a duplicate shows up as 2.
     */
    private int countItems(int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        int count = 0;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == id) count++;
        }
        return count;
    }

    /** Types the query into the left pane's search and waits until the results grow over the list. */
    private ListView search(String query) throws Exception {
        // The search is a child fragment of the left pane, held in R.id.search_section.
        View search = left().getChildFragmentManager().findFragmentById(R.id.search_section).getView();
        final ListView results = (ListView) search.findViewById(R.id.searchResultView);
        ((SearchView) search.findViewById(R.id.searchCompanyControl)).setQuery(query, false);
        // setQuery with submit false relies on the query-change handling; the wait ends once the
        // history section is GONE.
        AppTestSupport.idleUntil("results over the list", () -> visibility(R.id.history_section) == View.GONE);
        return results;
    }

    /** Taps the first result, waits for the analysis and taps its "add to list" row. */
    private void pickAndAdd(ListView results) throws Exception {
        // Taps result 0; performItemClick accepts a null view here.
        results.performItemClick(null, 0, 0);
        final ListView rows = (ListView) main().getView().findViewById(R.id.stock_analyzer_list_view);
        // A count above two is taken as the loaded analysis, after which row 0 is tapped.
        AppTestSupport.idleUntil("analysis", () -> rows.getAdapter().getCount() > 2);
        // Opening the analysis must not add a second news item to the menu.
        assertEquals(1, countItems(R.id.menu_news));
        rows.performItemClick(null, 0, 0);
    }

    /**
     * Keeps waiting while the list is empty or its first item or the label differ, so a wrong list
     * times out rather than failing at once.
     */
    private void waitForLeftList(final String name, final String identifier) throws Exception {
        final TextView label = (TextView) activity.findViewById(R.id.watch_list_name);
        final ListView list = (ListView) activity.findViewById(R.id.fragment_watch_list_item_view_row_view);
        AppTestSupport.idleUntil(name + " with " + identifier, () -> label.getText().toString().equals(name)
                && list.getAdapter().getCount() > 0 && ((StockItem) list.getAdapter().getItem(0)).Identifier.equals(identifier));
    }

    private void touch(int id) {
        // A single ACTION_DOWN at (10, 10) is enough for the touched view to collapse the search;
        // no UP event is sent.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        AppTestSupport.idle();
    }

    /**
     * Grown means the history section is GONE and the search section is MATCH_PARENT high; not
     * grown means history is VISIBLE and the search has any other height.
     */
    private void assertSearchGrown(boolean grown) {
        assertEquals(grown ? View.GONE : View.VISIBLE, visibility(R.id.history_section));
        assertEquals(grown, activity.findViewById(R.id.search_section).getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void landscapeSplitsSearchGrowsAndAddedStockShowsInList() throws Exception {
        launch(false);
        assertEquals(View.VISIBLE, visibility(R.id.left_panel));
        assertEquals(View.VISIBLE, visibility(R.id.main_content_container));
        // The left pane takes 40% of the decor width, cut to an int: a 1280-wide window gives 512.
        int width = activity.getWindow().getDecorView().getWidth();
        assertEquals((int) (width * 0.40), activity.findViewById(R.id.left_panel).getWidth());

        ListView results = search("Apple");
        assertSearchGrown(true);
        // Touching the holder collapses the grown search again.
        touch(R.id.holder);
        assertSearchGrown(false);

        pickAndAdd(results);
        assertTrue(main() instanceof StockAnalyzerFragment);
        // The added stock becomes the first item of the list named "Watch List".
        waitForLeftList("Watch List", "AAPL");

        // Rebuilt as on a rotation, the panes keep their links
        controller.recreate();
        // recreate yields a new activity instance, so the field is reassigned before any lookup.
        activity = controller.get();
        // Search growing and collapsing again shows that the rebuilt fragments are wired to each
        // other.
        search("Microsoft");
        assertSearchGrown(true);
        touch(R.id.holder);
        assertSearchGrown(false);
    }

    @Test
    @Config(qualifiers = "xlarge-port")
    public void portraitShowsLeftPaneOnDemandAndFollowsWatchListChanges() throws Exception {
        // In portrait the left pane starts hidden and the main pane fills the window.
        launch(true);
        assertEquals(View.GONE, visibility(R.id.left_panel));
        // Kept so the test can check that hiding the pane restores the news title.
        CharSequence newsTitle = activity.getTitle();

        // The menu item shows the left pane in place of the main pane and gives it its own title.
        shadowOf(activity).clickMenuItem(R.id.menu_left_panel);
        AppTestSupport.idle();
        assertEquals(View.VISIBLE, visibility(R.id.left_panel));
        assertEquals(View.GONE, visibility(R.id.main_content_container));
        assertEquals(activity.getString(R.string.pick_a_stock_and_history), activity.getTitle().toString());
        // The up button hides it again
        Toolbar bar = (Toolbar) activity.findViewById(R.id.action_bar);
        // The up arrow is the toolbar's ImageButton child; clicking it hides the pane.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
        assertEquals(View.GONE, visibility(R.id.left_panel));
        assertEquals(View.VISIBLE, visibility(R.id.main_content_container));
        assertEquals(newsTitle, activity.getTitle());
        // Selecting home directly toggles the pane back on: it was hidden by the click above and
        // is visible again.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(View.VISIBLE, visibility(R.id.left_panel));

        // Choosing a stock shows the main pane; adding it to the linked "Market" list makes that current
        pickAndAdd(search("Apple"));
        // Picking a stock from the search hides the left pane again.
        assertEquals(View.GONE, visibility(R.id.left_panel));
        assertEquals(View.VISIBLE, visibility(R.id.main_content_container));
        // The chooser's rows are taken to follow WatchListHelper.WatchListArray, so indexOf gives
        // the row to tap.
        ListView lists = (ListView) main().getView().findViewById(R.id.watch_lists_list);
        lists.performItemClick(null, indexOf("Market"), 0);
        waitForLeftList("Market", "AAPL");

        // Back to the first list: its stock is still there
        shadowOf(activity).clickMenuItem(R.id.menu_watch_list_authorized);
        lists = (ListView) main().getView().findViewById(R.id.watch_lists_list);
        lists.performItemClick(null, indexOf("Watch List"), 0);
        // The first list still starts with the stock it held before, not the one added to Market.
        waitForLeftList("Watch List", "GOOG");

        // Choosing a list item shows the main pane
        shadowOf(activity).clickMenuItem(R.id.menu_left_panel);
        AppTestSupport.idle();
        ((ListView) activity.findViewById(R.id.fragment_watch_list_item_view_row_view)).performItemClick(null, 0, 0);
        // Tapping the first left-list item opens its analysis and hides the left pane.
        assertTrue(main() instanceof StockAnalyzerFragment);
        assertEquals(View.GONE, visibility(R.id.left_panel));
        assertEquals(View.VISIBLE, visibility(R.id.main_content_container));
    }

    /**
     * A linear search by name, so with duplicate names the first one counts; a missing name fails
     * the test with an AssertionError that names it.
     */
    private static int indexOf(String name) {
        for (WatchList list : WatchListHelper.WatchListArray) {
            if (list.Name.equals(name)) return WatchListHelper.WatchListArray.indexOf(list);
        }
        throw new AssertionError(name);
    }
}
