package com.selviza.stockvalueanalyzerpro;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the analysis tests (J6 to J13) share: MainActivity against the service stand-in, the screen
 * in the content container, the way a user reaches the analyzer, and the analyzer's rows.
 */
final class AnalysisScreens {
    private AnalysisScreens() {
    }

    static ActivityController<MainActivity> startMain() throws Exception {
        AppTestSupport.resetAppState();
        AppTestSupport.startService();
        stub.service.ServiceStandIn.reset();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(controller.get(), WatchListItemViewFragment.class);
        return controller;
    }

    static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_container);
    }

    static <T extends Fragment> T waitFor(MainActivity activity, Class<T> type) throws InterruptedException {
        AppTestSupport.idleUntil(type.getSimpleName(), () -> type.isInstance(content(activity))
                && content(activity).getView() != null);
        return type.cast(content(activity));
    }

    static void back(MainActivity activity) {
        activity.getSupportFragmentManager().popBackStack();
        AppTestSupport.idle();
    }

    /** Taps the watch list's row as a user does; the analyzer opens when charts are not chosen. */
    static <T extends Fragment> T tapWatchListRow(MainActivity activity, int position, Class<T> opens) throws Exception {
        ListView list = waitFor(activity, WatchListItemViewFragment.class).getView()
                .findViewById(R.id.fragment_watch_list_item_view_row_view);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return waitFor(activity, opens);
    }

    /** Menu "pick a stock", then the query typed into the search field. */
    static PickAStockFragment search(MainActivity activity, String query) throws Exception {
        if (!(content(activity) instanceof PickAStockFragment)) {
            shadowOf(activity).clickMenuItem(R.id.menu_pick_a_stock);
        }
        PickAStockFragment fragment = waitFor(activity, PickAStockFragment.class);
        ((SearchView) fragment.getView().findViewById(R.id.searchCompanyControl)).setQuery(query, false);
        return fragment;
    }

    /** Searches, waits for the stock's row and taps it: the analyzer with its "add to list" row. */
    static StockAnalyzerFragment pick(MainActivity activity, String identifier) throws Exception {
        ListView list = search(activity, identifier).getView().findViewById(R.id.searchResultView);
        AppTestSupport.idleUntil("search result " + identifier, () -> find(list, identifier) >= 0);
        int position = find(list, identifier);
        list.performItemClick(row(list, position), position, position);
        return loaded(waitFor(activity, StockAnalyzerFragment.class));
    }

    static StockAnalyzerFragment loaded(StockAnalyzerFragment fragment) throws InterruptedException {
        AppTestSupport.idleUntil("analysis", () -> rows(fragment).getAdapter().getCount() > 1);
        return fragment;
    }

    static ListView rows(StockAnalyzerFragment fragment) {
        return fragment.getView().findViewById(R.id.stock_analyzer_list_view);
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The texts of a view and its children, joined by "|". */
    static String text(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** The first row whose texts start with the given text, or -1. */
    static int find(ListView list, String start) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(row(list, i)).startsWith(start)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the first row starting with the text; fails when there is none. */
    static void tap(ListView list, String start) {
        int position = find(list, start);
        assertTrue("row " + start, position >= 0);
        list.performItemClick(row(list, position), position, position);
        AppTestSupport.idle();
    }

    /** The message of the dialog showing now, then closes it. */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("a dialog shows", dialog != null && dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return message;
    }

    static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("a dialog shows", dialog != null && dialog.isShowing());
        return shadowOf(dialog).getTitle().toString();
    }

    static int drawableId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    static String string(int id) {
        return MyApplication.getAppContext().getString(id);
    }
}
