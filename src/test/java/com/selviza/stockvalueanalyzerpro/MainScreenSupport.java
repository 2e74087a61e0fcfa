package com.selviza.stockvalueanalyzerpro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selviza.stockvalueanalyzerpro.WCFService.S2OUser.WatchList;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockItem;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;
import static com.selviza.stockvalueanalyzerpro.AppTestSupport.screen;
import static org.robolectric.Shadows.shadowOf;

/** What the main-screen tests share: the saved lists and settings, MainActivity, its rows and dialogs. */
final class MainScreenSupport {
    private MainScreenSupport() {
    }

    static Context context() {
        return MyApplication.getAppContext();
    }

    /** Saves standalone watch lists the way the app keeps them ({name, US symbol...} each). */
    static void saveLocalLists(String[]... lists) {
        saveLists("", lists);
    }

    /**
     * Saves the watch lists of the account with this site key ("" for standalone) the way the app
     * keeps them; a linked account's lists have the service's IDs 101, 102... and an old AsOfDate.
     */
    static void saveLists(String siteKey, String[]... lists) {
        WatchListHelper.WatchListArray = new ArrayList<>();
        for (String[] list : lists) {
            WatchList watchList = new WatchList();
            watchList.Name = list[0];
            if (siteKey.length() > 0) {
                watchList.ID = 101 + WatchListHelper.WatchListArray.size();
                watchList.AsOfDate = new java.util.Date(0);
            }
            for (int i = 1; i < list.length; i++) {
                StockItem item = WatchListHelper.GetDefaultStockItem();
                item.Identifier = item.YahooIdentifier = item.Name = list[i];
                watchList.StockItems.add(item);
            }
            watchList.NumberOfInstr = watchList.StockItems.size();
            WatchListHelper.WatchListArray.add(watchList);
        }
        String oldSiteKey = PublicConst.SiteKeyAccess;
        PublicConst.SiteKeyAccess = siteKey;
        SettingsHelper.WriteWatchLists();
        PublicConst.SiteKeyAccess = oldSiteKey;
        WatchListHelper.WatchListArray = null;
    }

    /** Stores a setting under its preference key, as the settings screen does. */
    static void setPreference(int key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context()).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(context().getString(key), (Boolean) value);
        } else {
            editor.putString(context().getString(key), (String) value);
        }
        editor.commit();
    }

    /** A linked account as SettingsFragment.ValidateAccount stores it. */
    static void linkAccount(String loginName, String siteKey) {
        setPreference(R.string.settings_site_login_name_key, loginName);
        setPreference(R.string.settings_site_key_access_key, siteKey);
    }

    static ActivityController<MainActivity> startController() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.idle();
        return controller;
    }

    static MainActivity start() {
        return startController().get();
    }

    static void waitForScreen(MainActivity main, Class<?> type) throws InterruptedException {
        AppTestSupport.idleUntil(type.getSimpleName(), () -> type.isInstance(screen(main)));
    }

    static ListView rows(MainActivity main) {
        return (ListView) screen(main).getView().findViewById(R.id.fragment_watch_list_item_view_row_view);
    }

    /** The laid-out row at this position. */
    static View row(MainActivity main, int position) {
        ListView rows = rows(main);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        return rows.getChildAt(position - rows.getFirstVisiblePosition());
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The symbols of the rows shown. */
    static List<String> symbols(MainActivity main) {
        List<String> symbols = new ArrayList<>();
        ListAdapter adapter = rows(main).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            symbols.add(((StockItem) adapter.getItem(i)).Identifier);
        }
        return symbols;
    }

    static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Dialogs showing now whose message is this text. */
    static int showing(String message) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                count++;
            }
        }
        return count;
    }

    /** Long-presses the view and picks the item with this title from the context menu it opens. */
    static void chooseFromContextMenu(View view, int title) {
        view.performLongClick();
        AlertDialog menu = latestAlert();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(context().getString(title))) {
                shadowOf(menu).clickOnItem(i);
                AppTestSupport.idle();
                return;
            }
        }
        fail("no context menu item " + context().getString(title));
    }
}
