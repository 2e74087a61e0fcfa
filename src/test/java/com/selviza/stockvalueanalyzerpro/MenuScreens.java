package com.selviza.stockvalueanalyzerpro;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selviza.stockvalueanalyzerpro.WCFService.S2OUser.WatchList;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockItem;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import static com.selviza.stockvalueanalyzerpro.AppTestSupport.screen;
import static org.robolectric.Shadows.shadowOf;

/** What the tests of the menu screens share: starting the app and reaching a screen. */
final class MenuScreens {
    private MenuScreens() {
    }

    /** Starts MainActivity as the launcher's later starts do and waits for the service settings. */
    static MainActivity startMain() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.idleUntil("settings", PublicConst::isSettingsReceived);
        AppTestSupport.finishBackgroundWork();
        return activity;
    }

    static ListView list(MainActivity activity, int id) {
        return (ListView) screen(activity).getView().findViewById(id);
    }

    /** Row `position` as the list's adapter draws it. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The local (standalone) watch list file the app reads at its start, holding these stocks. */
    static void saveLocalList(String... identifiers) {
        WatchList watchList = new WatchList();
        watchList.Name = "Watch List";
        for (String identifier : identifiers) {
            StockItem item = WatchListHelper.GetDefaultStockItem();
            item.Identifier = item.YahooIdentifier = identifier;
            item.CountryCode = identifier.equals("SHOP") ? "CA" : "US";
            item.InstrType = identifier.equals("SPX") ? "Index" : "Stock";
            watchList.StockItems.add(item);
        }
        WatchListHelper.WatchListArray = new ArrayList<>();
        WatchListHelper.WatchListArray.add(watchList);
        SettingsHelper.WriteWatchLists();
        WatchListHelper.WatchListArray = null;
    }

    static AlertDialog latestAlert() {
        AppTestSupport.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String alertTitle(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }
}
