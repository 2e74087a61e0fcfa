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

/** What the analysis tests share: MainActivity on the stand-in, its screens, the analyzer's rows. */
final class AnalysisScreens {
    private AnalysisScreens() {
    }

    static ActivityController<MainActivity> startMain() throws Exception {
        AppTestSupport.resetAppState();
        AppTestSupport.startService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(controller.get(), WatchListItemViewFragment.class);
        AppTestSupport.finishBackgroundWork();
        return controller;
    }

    /** A setting as the settings screen stores it; MainActivity reads it when it starts. */
    static void setting(int key, boolean value) {
        android.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).edit()
                .putBoolean(string(key), value).commit();
    }

    static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_container);
    }

    static <T extends Fragment> T waitFor(MainActivity activity, Class<T> type) throws InterruptedException {
        AppTestSupport.idleUntil(type.getSimpleName(),
                () -> type.isInstance(content(activity)) && content(activity).getView() != null);
        return type.cast(content(activity));
    }

    static void back(MainActivity activity) {
        activity.getSupportFragmentManager().popBackStack();
        AppTestSupport.idle();
    }

    /** Taps a row of the watch list; it opens the analyzer, or a chart when the settings say so. */
    static <T extends Fragment> T tapWatchListRow(MainActivity activity, int position, Class<T> opens) throws Exception {
        tapAt(waitFor(activity, WatchListItemViewFragment.class).getView()
                .findViewById(R.id.fragment_watch_list_item_view_row_view), position);
        return waitFor(activity, opens);
    }

    /** Menu "pick a stock" unless it shows, then the query typed into the search field. */
    static PickAStockFragment search(MainActivity activity, String query) throws Exception {
        if (!(content(activity) instanceof PickAStockFragment)) {
            shadowOf(activity).clickMenuItem(R.id.menu_pick_a_stock);
        }
        PickAStockFragment fragment = waitFor(activity, PickAStockFragment.class);
        ((SearchView) fragment.getView().findViewById(R.id.searchCompanyControl)).setQuery(query, false);
        return fragment;
    }

    /** Searches and taps the stock's row: the analyzer opens, with its "add to list" row. */
    static ListView pick(MainActivity activity, String identifier) throws Exception {
        ListView list = search(activity, identifier).getView().findViewById(R.id.searchResultView);
        AppTestSupport.idleUntil("search result " + identifier, () -> find(list, identifier) >= 0);
        tapAt(list, find(list, identifier));
        return analyzerRows(activity);
    }

    /** The rows of the analyzer on screen, once its analysis has come. */
    static ListView analyzerRows(MainActivity activity) throws Exception {
        ListView list = waitFor(activity, StockAnalyzerFragment.class).getView()
                .findViewById(R.id.stock_analyzer_list_view);
        AppTestSupport.idleUntil("analysis", () -> list.getAdapter().getCount() > 1);
        return list;
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The texts of a view and its children, each followed by "|". */
    static String text(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('|');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    static int find(ListView list, String start) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(row(list, i)).startsWith(start)) {
                return i;
            }
        }
        return -1;
    }

    static void tapAt(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
        AppTestSupport.idle();
    }

    static void tap(ListView list, String start) {
        assertTrue("row " + start, find(list, start) >= 0);
        tapAt(list, find(list, start));
    }

    /** The dialog showing now as "title|message", then closes it. */
    static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("a dialog shows", dialog != null && dialog.isShowing());
        dialog.dismiss();
        return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    static int drawableId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    static String string(int id) {
        return MyApplication.getAppContext().getString(id);
    }
}
