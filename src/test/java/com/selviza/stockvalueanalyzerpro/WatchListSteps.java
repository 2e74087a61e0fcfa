package com.selviza.stockvalueanalyzerpro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.Instrument;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertTrue;
import static com.selviza.stockvalueanalyzerpro.AppTestSupport.menu;
import static com.selviza.stockvalueanalyzerpro.AppTestSupport.screen;
import static org.robolectric.Shadows.shadowOf;

/** The user's steps the watch-list tests share, and a look at the stand-in's watch lists. */
final class WatchListSteps {
    static final String SITE_KEY = "DEMOSITEKEY0001";

    private WatchListSteps() {
    }

    /** MainActivity as the launcher leaves it, once the current list's prices are shown. */
    static MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.idleUntil("prices", () -> WatchListHelper.WatchListArray.get(0).PriceRenewed);
        AppTestSupport.finishBackgroundWork();
        return main;
    }

    /** Pick a stock, type the text, tap the first result: the analyzer opens with "add to list". */
    static StockAnalyzerFragment analyze(MainActivity main, final String text) throws Exception {
        menu(main, R.id.menu_pick_a_stock);
        Fragment pick = screen(main);
        ((SearchView) pick.getView().findViewById(R.id.searchCompanyControl)).setQuery(text, false);
        final ListView results = pick.getView().findViewById(R.id.searchResultView);
        // The screen first shows the results of its last search
        AppTestSupport.idleUntil("search results", () -> results.getAdapter().getCount() > 0
                && text.equals(((Instrument) results.getAdapter().getItem(0)).Identifier));
        results.performItemClick(null, 0, 0);
        final StockAnalyzerFragment analyzer = (StockAnalyzerFragment) screen(main);
        final ListView rows = analyzer.getView().findViewById(R.id.stock_analyzer_list_view);
        AppTestSupport.idleUntil("analysis", () -> rows.getAdapter().getCount() > 2);
        return analyzer;
    }

    /** Taps the analyzer's first row, "add to list". */
    static void tapAddToList(StockAnalyzerFragment analyzer) {
        ((ListView) analyzer.getView().findViewById(R.id.stock_analyzer_list_view)).performItemClick(null, 0, 0);
        AppTestSupport.idle();
    }

    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static String message() {
        AlertDialog dialog = dialog();
        TextView text = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        AppTestSupport.idle();
    }

    /** Types into the name dialog of the watch lists screen and presses OK. */
    static void enterName(String name) {
        ((EditText) shadowOf(dialog()).getView()).setText(name);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Settings, tap the account, type the name and password, "Yes"; waits until it is done. */
    static void fillLinkDialog(String user, String password) {
        AlertDialog link = dialog();
        ((EditText) link.findViewById(R.id.loginname)).setText(user);
        ((EditText) link.findViewById(R.id.password)).setText(password);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static SettingsFragment openSettings(MainActivity main) {
        menu(main, R.id.menu_settings);
        return (SettingsFragment) screen(main);
    }

    static void clickAccount(SettingsFragment settings) {
        settings.findPreference(settings.getString(R.string.settings_site_login_name_key)).performClick();
        AppTestSupport.idle();
    }

    /** Links the demo account through Settings (paid, so no subscription message) and goes back. */
    static void link(MainActivity main) throws Exception {
        stub.service.ServiceStandIn.setPaidSubscription("demo", true);
        clickAccount(openSettings(main));
        fillLinkDialog("demo", "demo-pass-1");
        AppTestSupport.idleUntil("lists synced", () -> WatchListHelper.WatchListArray.size() == 2
                && WatchListHelper.WatchListArray.get(0).ID == 101 && dialog() == null);
        main.onBackPressed();
        AppTestSupport.idleUntil("current list synced", () -> !WatchListHelper.WatchListArray.get(0).RequiredSync
                && WatchListHelper.WatchListArray.get(0).PriceRenewed);
    }

    static ListView listsView(MainActivity main) {
        Fragment lists = screen(main);
        assertTrue(lists instanceof WatchListsFragment);
        return lists.getView().findViewById(R.id.watch_lists_list);
    }

    /** Long press on the row at the position, then the item of its context menu. */
    static void contextItem(MainActivity main, int id, int position) {
        ListView rows = listsView(main);
        rows.setSelection(position);
        AppTestSupport.idle();
        rows.showContextMenuForChild(rows.getChildAt(position - rows.getFirstVisiblePosition()));
        AppTestSupport.idle();
        ListView items = dialog().getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == id) {
                items.performItemClick(null, i, i);
            }
        }
        AppTestSupport.idle();
    }

    static String names() {
        StringBuilder names = new StringBuilder();
        for (com.selviza.stockvalueanalyzerpro.WCFService.S2OUser.WatchList list : WatchListHelper.WatchListArray) {
            names.append(names.length() == 0 ? "" : ",").append(list.Name);
        }
        return names.toString();
    }

    /** The stand-in's lists of the demo account, "ID:Name" joined by commas. */
    static String serviceLists() throws Exception {
        StringBuilder lists = new StringBuilder();
        for (JsonElement list : post("WLGet", "").getAsJsonObject().getAsJsonArray("ItemList")) {
            lists.append(lists.length() == 0 ? "" : ",").append(list.getAsJsonObject().get("ID").getAsInt())
                    .append(':').append(list.getAsJsonObject().get("Name").getAsString());
        }
        return lists.toString();
    }

    /** The identifiers in the stand-in's list, joined by commas. */
    static String serviceItems(int id) throws Exception {
        StringBuilder items = new StringBuilder();
        JsonArray list = post("WLContentGet", "{\"wlID\":" + id + "}").getAsJsonObject().getAsJsonArray("ItemList");
        for (JsonElement item : list) {
            items.append(items.length() == 0 ? "" : ",").append(item.getAsJsonObject().get("Identifier").getAsString());
        }
        return items.toString();
    }

    /** Changes the stand-in's lists as another device of the account would. */
    static JsonElement post(String operation, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.valueservice.example:50777/S2OUser.svc/Http/"
                + operation + "/YOUR_API_KEY/" + SITE_KEY).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in);
        }
    }
}
