/*
 * Calls the stock analyzer web service over HTTPS with JSON bodies and hands back what it returns.
 * loadStockPrices runs on the calling thread and writes prices into existing StockItem objects.
 * Each other public method starts an AsyncTask that checks connectivity, makes the call on a
 * background thread and reports (result, exception) to a CallServiceCallback in onPostExecute.
 * Every request path makes at most two attempts: a retry helper calls itself once with retry 1,
 * then keeps or rethrows the last exception. Most paths report a no-network error at once as
 * NoNetworkConnectionException instead of retrying.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.goebl.david.Response;
import com.goebl.david.Webb;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selviza.stockvalueanalyzerpro.CallServiceCallback;
import com.selviza.stockvalueanalyzerpro.NoNetworkConnectionException;
import com.selviza.stockvalueanalyzerpro.WCFService.S2OUser.WatchList;
import com.selviza.stockvalueanalyzerpro.WatchListHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import static com.selviza.stockvalueanalyzerpro.PublicConst.ConvertJsonStringToDate;
import static com.selviza.stockvalueanalyzerpro.PublicConst.LogPrint;
import static com.selviza.stockvalueanalyzerpro.PublicConst.hasActiveInternetConnection;
import static com.selviza.stockvalueanalyzerpro.PublicConst.isNoNetworkError;

public class StockAnalyzerHelper {

    /**
     * Lets searchStock ask, after its wait, what the search text is now, so a search for outdated
     * text can be dropped.
     */
    public interface getCurrentSearchString {
        public String getCurrentSearchString();
    }

    /**
     * Posts the instrument list, parses a vector of InstrumentPrice and copies each price into the
     * StockItem with the same Yahoo symbol. It returns without changes when the reply is null or
     * empty. The target items are stockItems or, when that is null or empty, every StockItem of
     * every watch list.
     */
    private static void loadStockPricesWithRetry(final int retry, final ArrayList<StockItem> stockItems, final InstrPriceCallParam request) throws Exception {
        try {
            LogPrint("Start load stock prices");
            final Gson g = new Gson();
            final Webb w = Webb.create();
            w.setDefaultHeader(Webb.HDR_ACCEPT, "application/json");
            w.setDefaultHeader(Webb.HDR_CONTENT_TYPE, "application/json");
            final Response<String> res = w.post("https://api.valuesvc.example:50777/StockAnalyzer.svc/Http/InstrPrice/YOUR_APP_ID").body(g.toJson(request)).ensureSuccess().asString();
            Vector<InstrumentPrice> prices = g.fromJson(res.getBody(), new TypeToken<Vector<InstrumentPrice>>() {
            }.getType());
            if ((prices == null) || (prices.size() == 0) ) {
                return;
            }
            for (InstrumentPrice item : prices) {
                try {
                    // A price whose fields fail validation is still used below; the validation
                    // error is ignored.
                    item.ValidateFields();
                } catch (Exception ignored) {
                }
            }
            // When stockItems is a non-null empty list, the watch list items are added into the
            // caller's own list, because stockArray refers to it.
            ArrayList<StockItem> stockArray = stockItems;
            if (stockArray == null) {
                stockArray = new ArrayList<>();
            }
            if (stockArray.size() == 0) {
                for(WatchList item:WatchListHelper.WatchListArray) {
                    stockArray.addAll(item.StockItems);
                }
            }
            for (int i = 0; i < prices.size(); i++) {
                InstrumentPrice price = prices.get(i);
                Date priceChanged = ConvertJsonStringToDate(price.MktPrice_Date);
                // Any exception while matching one price, such as a null symbol or a null date,
                // skips only that price and the loop goes on.
                try {
                    for (int j = 0; j < stockArray.size(); j++) {
                        if ((prices.get(i).YahooSymbol.equals(stockArray.get(j).YahooIdentifier))) {
                            StockItem item = stockArray.get(j);
                            // older prices are skipped, the search goes on with the next item
                            if (!priceChanged.before(item.LastPriceChanged)) {
                                item.Change = price.MktPrice_Change;
                                // The sign is always written: a change of 1.234 gives "+1.23%" and
                                // -0.5 gives "-0.50%", with the decimal separator of the default
                                // locale.
                                item.ChangeInPercent = String.format("%+.2f%%", price.MktPrice_ChangePercent);
                                item.LastTradePriceOnly = price.MktPrice_Price;
                                item.LastPriceChanged = priceChanged;
                                // Only the first matching item whose date is not newer than the
                                // price is updated; later items with the same symbol keep their
                                // old values.
                                break;
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ex) {
            // A no-network error ends the call at once with NoNetworkConnectionException and is
            // not retried.
            if (isNoNetworkError(ex)) throw new NoNetworkConnectionException();
            LogPrint("StockAnalyzerHelper.loadStockPrices", ex, false);
            // retry starts at 0, so only the first failure recurses, with retry 1. A second
            // failure rethrows its exception, which gives at most two attempts.
            if (retry + 1 < 2) {
                // The retry sends the same request again and applies its result to the same
                // stockItems.
                loadStockPricesWithRetry(retry + 1, stockItems, request);
            } else {
                throw ex;
            }
        }
    }
    /**
     * Builds the request from stockRequestItems only and applies the reply to stockItems, or to
     * all watch list items when that list is empty. The network call runs on the calling thread,
     * and the method throws if the last attempt fails.
     */
    public static void loadStockPrices(ArrayList<StockItem> stockItems, ArrayList<StockItem> stockRequestItems) throws Exception {
        final InstrPriceCallParam request = new InstrPriceCallParam();
        for(int i=0;i<stockRequestItems.size();i++) {
            StockItem item = stockRequestItems.get(i);
            // Items without a Yahoo identifier are left out of the request, since returned prices
            // are matched back by that symbol.
            if ( (item.YahooIdentifier == null) || (item.YahooIdentifier.length() == 0)) {
                continue;
            }
            InstrumentID reqitem = new InstrumentID(item);
            // Inserting at index 0 sends the IDs in reverse order: items A, B, C go out as C, B,
            // A.
            request.instrIDList.add(0,reqitem);
        }
        loadStockPricesWithRetry(0, stockItems, request);
    }

    /**
     * Searches for searchText in the background and reports an ArrayList of Instrument, or null,
     * with any error to callback. When getCurrentSearchString is given and the text has changed
     * during the wait, no request is made and the callback receives null and null.
     */
    public static void searchStock(final Context context, final String searchText, final getCurrentSearchString getCurrentSearchString, final CallServiceCallback callback) {
        new AsyncTask<Void, Void, Void>() {

            private ArrayList<Instrument> resultArray;
            private Exception ex;

            // Stores the parsed list in resultArray on success. A no-network error is recorded
            // without retry; any other error is retried once, and the second failure is kept in
            // ex.
            private void searchStockWithRetry(final int retry, final SearchStock searchStock) {
                try {
                    LogPrint("Start search stocks");
                    final Gson g = new Gson();
                    final Webb w = Webb.create();
                    w.setDefaultHeader(Webb.HDR_ACCEPT, "application/json");
                    w.setDefaultHeader(Webb.HDR_CONTENT_TYPE, "application/json");
                    final Response<String> res = w.post("https://api.valuesvc.example:50777/StockAnalyzer.svc/Http/InstrLookupAny/YOUR_APP_ID").body(g.toJson(searchStock)).ensureSuccess().asString();
                    resultArray = g.fromJson(res.getBody(), new TypeToken<ArrayList<Instrument>>() {
                    }.getType());
                    ex = null;
                } catch (Exception ex) {
                    if (isNoNetworkError(ex)) {
                        this.ex = new NoNetworkConnectionException();
                    } else {
                        LogPrint("StockAnalyzerHelper.searchStock", ex, false);
                        if (retry + 1 < 2) {
                            searchStockWithRetry(retry + 1, searchStock);
                        } else {
                            this.ex = ex;
                        }
                    }
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Waits half a second so that a search started while typing can see the newer
                    // text below and stop before any request.
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
                // The text is compared only once, before the request; a change after this point
                // does not stop the search.
                if ((getCurrentSearchString != null) && (!getCurrentSearchString.getCurrentSearchString().equals(searchText))) {
                    // Search text changed
                    LogPrint("StockAnalyzerHelper.searchStock Search text changed");
                    return null;
                }
                boolean connected = hasActiveInternetConnection(context);
                if (connected) {
                    SearchStock searchStock = new SearchStock(searchText);

                    try {
                        searchStockWithRetry(0, searchStock);
                    } catch (Exception ex) {
                        LogPrint("searchStock exception", ex);
                        this.ex = ex;
                    }
                } else {
                    ex = new NoNetworkConnectionException();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs on the UI thread; when callback is null, the result and the
                // error are dropped.
                if (callback != null) {
                    if (resultArray != null) {
                        // Validation of each returned instrument happens here, on the UI thread,
                        // before the callback sees the list.
                        for (Instrument instr : resultArray) {
                            // validate field values
                            instr.ValidateFields();
                        }
                    }
                    callback.onServiceCallFinished(resultArray, ex);
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Loads InstrumentDetails for one instrument in the background and reports it, or null, with
     * any error to callback.
     */
    public static void getInstrAnalysis(final Context context, final InstrumentID instrumentID, final CallServiceCallback callback) {
        new AsyncTask<Void, Void, Void>() {

            private InstrumentDetails instrumentDetails;
            private Exception ex;

            private void getInstrAnalysisWithRetry(final int retry, final InstrAnalysisCallParam request) {
                try {
                    LogPrint("Start load stock analysis");
                    final Gson g = new Gson();
                    final Webb w = Webb.create();
                    w.setDefaultHeader(Webb.HDR_ACCEPT, "application/json");
                    w.setDefaultHeader(Webb.HDR_CONTENT_TYPE, "application/json");
                    final Response<String> res = w.post("https://api.valuesvc.example:50777/StockAnalyzer.svc/Http/InstrAnalysis/YOUR_APP_ID").body(g.toJson(request)).ensureSuccess().asString();
                    instrumentDetails = g.fromJson(res.getBody(), InstrumentDetails.class);
                    // A failed validation, or a null parse from a body of "null", throws here and
                    // is retried like any other non-network error.
                    instrumentDetails.ValidateFields();
                    ex = null;
                } catch (Exception ex) {
                    if (isNoNetworkError(ex)) {
                        this.ex = new NoNetworkConnectionException();
                    } else {
                        LogPrint("StockAnalyzerHelper.getInstrAnalysisWithRetry", ex, false);
                        if (retry + 1 < 2) {
                            getInstrAnalysisWithRetry(retry + 1, request);
                        } else {
                            this.ex = ex;
                        }
                    }
                } finally {
                    LogPrint("Finished load stock analysis");
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Without a connection no request is made and the callback receives null with
                // NoNetworkConnectionException.
                boolean connected = hasActiveInternetConnection(context);
                if (connected) {
                    final InstrAnalysisCallParam request = new InstrAnalysisCallParam(instrumentID);
                    try {
                        getInstrAnalysisWithRetry(0, request);
                    } catch (Exception ex) {
                        LogPrint("getInstrAnalysis exception", ex);
                        this.ex = ex;
                    }
                } else {
                    ex = new NoNetworkConnectionException();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (callback != null) {
                    if (instrumentDetails != null) {
                        // validate field values
                        instrumentDetails.ValidateFields();
                    }
                    callback.onServiceCallFinished(instrumentDetails, ex);
                }
                super.onPostExecute(result);
            }

        }.execute();
    }

    /**
     * Asks the service for a chart image URL sized to widthPixels, downloads that image and
     * reports its bytes to callback.
     */
    public static void getPriceChartImgURL(final Context context, final InstrumentID instrumentID, final int widthPixels, final CallServiceCallback callback) {
        new AsyncTask<Void, Void, Void>() {
            byte[] jpg = null;
            private Exception ex;

            private void getPriceChartImgURLWithRetry(final int retry) {
                try {
                    final InstrPriceChartImgURLRequest req = new InstrPriceChartImgURLRequest();
                    req.instrID = instrumentID;
                    req.priceChartImgWidth = widthPixels;
                    LogPrint("Start load price chart");
                    final Gson g = new Gson();
                    final Webb w = Webb.create();
                    w.setDefaultHeader(Webb.HDR_ACCEPT, "application/json");
                    w.setDefaultHeader(Webb.HDR_CONTENT_TYPE, "application/json");
                    final Response<String> urlResponse = w.post("https://api.valuesvc.example:50777/StockAnalyzer.svc/Http/InstrPriceChartImgURL/YOUR_APP_ID").body(g.toJson(req)).ensureSuccess().asString();
                    // The body is a JSON string with escaped slashes; removing every backslash and
                    // quote turns a reply of "img\/c.jpg", quotes included, into img/c.jpg.
                    final String imageUrl = urlResponse.getBody().replace("\\", "").replace("\"", "");
                    // An empty URL leaves jpg null and ex null, so the callback receives null and
                    // null.
                    if (imageUrl.length() > 0) {
                        // The image is fetched with a plain GET from a new Webb, without the JSON
                        // headers set above.
                        final Response<byte[]> imageResponse = Webb.create().get(imageUrl).ensureSuccess().asBytes();
                        jpg = imageResponse.getBody();
                    }
                    ex = null;
                } catch (Exception ex) {
                    if (isNoNetworkError(ex)) {
                        this.ex = new NoNetworkConnectionException();
                    } else {
                        LogPrint("StockAnalyzerHelper.getPriceChartImgURL", ex, false);
                        if (retry + 1 < 2) {
                            getPriceChartImgURLWithRetry(retry + 1);
                        } else {
                            this.ex = ex;
                        }
                    }
                } finally {
                    LogPrint("Finished load price chart image");
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                boolean connected = hasActiveInternetConnection(context);
                if (connected) {
                    try {
                        getPriceChartImgURLWithRetry(0);
                    } catch (Exception ex) {
                        LogPrint("getPriceChartImgURL exception", ex);
                        this.ex = ex;
                    }
                } else {
                    ex = new NoNetworkConnectionException();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (callback != null) {
                    callback.onServiceCallFinished(jpg, ex);
                }
                super.onPostExecute(result);
            }

        }.execute();
    }

    /**
     * Loads growth-rate cells and turns them into a GrowthGradeResult table: row names in
     * rowsArray, column names in columnsArray, and for each row a Hashtable from column name to
     * cell. This path has no no-network check, so every failure, a lost connection included, is
     * retried once.
     */
    public static void getGrowthRates(final Context context, final GrowthRatesParam param, final CallServiceCallback callback) {
        new AsyncTask<Void, Void, Void>() {

            private GrowthGradeResult data;
            private Exception ex;

            private void getGrowthRatesWithRetry(final int retry) {
                try {
                    LogPrint("Start load growth rates data");
                    final Gson g = new Gson();
                    final Webb w = Webb.create();
                    w.setDefaultHeader(Webb.HDR_ACCEPT, "application/json");
                    w.setDefaultHeader(Webb.HDR_CONTENT_TYPE, "application/json");
                    final Response<String> res = w.post("https://api.valuesvc.example:50777/StockAnalyzer.svc/Http/InstrGrowthRates/YOUR_APP_ID").body(g.toJson(param)).ensureSuccess().asString();
                    ArrayList<TableCell> array = g.fromJson(res.getBody(), new TypeToken<ArrayList<TableCell>>() {
                    }.getType());
                    String rowName = "";
                    int column = 0;
                    Hashtable<String, TableCell> rowData = null;
                    // data is replaced at the start of each attempt. If a failure comes later, the
                    // partly filled table stays in data, and the callback receives it together
                    // with the error.
                    data = new GrowthGradeResult();

                    // Cells must arrive grouped by row, because a new row starts whenever rName
                    // differs from the previous cell's. Cells (A,x), (A,y), (B,x), (B,z) give rows
                    // [A,B], columns [x,y,z], A to {x,y} and B to {x,z}. A row name that comes
                    // back after another row is added twice, and its first map is replaced.
                    for (TableCell item : array) {
                        if (!item.rName.equals(rowName)) {
                            data.rowsArray.add(item.rName);
                            rowData = new Hashtable<>();
                            rowName = item.rName;
                            data.data.put(item.rName, rowData);
                            column = 0;
                        }
                        if (!data.columnsArray.contains(item.cName)) {
                            // When each column name appears once per row, column never exceeds the
                            // list size, so both branches add the new name at the end and columns
                            // keep the order in which they first appear.
                            if (data.columnsArray.size() <= column) {
                                data.columnsArray.add(column, item.cName);
                            } else {
                                data.columnsArray.add(item.cName);
                            }
                        }
                        column++;
                        rowData.put(item.cName, item);
                    }
                    ex = null;
                } catch (Exception ex) {
                    LogPrint("StockAnalyzerHelper.getGrowthRates", ex, false);
                    if (retry + 1 < 2) {
                        getGrowthRatesWithRetry(retry + 1);
                    } else {
                        this.ex = ex;
                    }
                } finally {
                    LogPrint("Finished load growth rates data");
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                boolean connected = hasActiveInternetConnection(context);
                if (connected) {
                    try {
                        getGrowthRatesWithRetry(0);
                    } catch (Exception ex) {
                        this.ex = ex;
                        LogPrint("getGrowthRates exception", ex);
                    }
                } else {
                    ex = new NoNetworkConnectionException();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (callback != null) {
                    callback.onServiceCallFinished(data, ex);
                }
                super.onPostExecute(result);
            }

        }.execute();
    }

    /**
     * Fetches price chart data with a GET whose query carries the app ID and the URL-encoded
     * instrument type, country code and identifier, and reports the unwrapped text to callback.
     * Unlike the other tasks, this one makes no connectivity check before the call.
     */
    public static void getPriceChartData(final Context context, final StockItem stockItem, final CallServiceCallback callback) {
        new AsyncTask<Void, Void, Void>() {
            private Exception ex;
            private String address;
            private String result;

            @Override
            protected Void doInBackground(Void... params) {
                address = String.format(
                        "%s/StockAnalyzer.svc/Http/InstrPriceChartGet?appID=%s&instrType=%s&countryCode=%s&identifier=%s",
                        "https://api.valuesvc.example:50777", "YOUR_APP_ID",
                        Uri.encode(stockItem.InstrType), Uri.encode(stockItem.CountryCode), Uri.encode(stockItem.Identifier));
                callService(0);
                return null;
            }

            private void callService(final int retry) {
                BufferedReader reader = null;
                try {
                    URL url = new URL(address);
                    reader = new BufferedReader(new InputStreamReader(url.openStream()));
                    StringBuffer buffer = new StringBuffer();
                    int read;
                    char[] chars = new char[1024];
                    // Reads 1024-char chunks until the end of the stream and appends only the
                    // chars actually read in each chunk.
                    while ((read = reader.read(chars)) != -1) {
                        buffer.append(chars, 0, read);
                    }
                    String res = buffer.toString();
                    // The reply is a string wrapped in an XML string element. Removing that
                    // wrapper and every backslash leaves the inner text, so a wrapped abc becomes
                    // abc.
                    result = res.replace("\\", "").replace("<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">", "").replace("</string>", "");
                    ex = null;
                } catch (Exception ex) {
                    if (isNoNetworkError(ex)) {
                        this.ex = new NoNetworkConnectionException();
                    } else {
                        LogPrint("StockAnalyzerHelper.getPriceChartData", ex, false);
                        if (retry + 1 < 2) {
                            callService(retry + 1);
                        } else {
                            this.ex = ex;
                        }
                    }
                } finally {
                    // The reader of each attempt is closed here, and errors from close are
                    // ignored.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                if (callback != null) {
                    // this.result is the field that holds the text; the plain name result here is
                    // the Void parameter.
                    callback.onServiceCallFinished(this.result, ex);
                }
                super.onPostExecute(result);
            }

        }.execute();
    }

    // InstrFinStatements, get fin statement data
    public static void getFinStatement(final Context context, final StockItem stockItem, final boolean annual, final CallServiceCallback callback) {
        // Posts the stock and the annual flag and reports the response body as an unparsed String.
        // Every failure is retried once, a no-network error included.
        new AsyncTask<Void, Void, Void>() {

            private String data;
            private Exception ex = null;

            private void getFinStatementWithRetry(final int retry) {
                try {
                    LogPrint("Start load fin statement data");
                    // The request is rebuilt on each attempt from stockItem and annual.
                    InstrFinStatementsRequest param = new InstrFinStatementsRequest(stockItem, annual);
                    final Gson g = new Gson();
                    final Webb w = Webb.create();
                    w.setDefaultHeader(Webb.HDR_ACCEPT, "application/json");
                    w.setDefaultHeader(Webb.HDR_CONTENT_TYPE, "application/json");
                    final Response<String> res = w.post("https://api.valuesvc.example:50777/StockAnalyzer.svc/Http/InstrFinStatements/YOUR_APP_ID").body(g.toJson(param)).ensureSuccess().asString();
                    data = res.getBody();
                    ex = null;
                } catch (Exception ex) {
                    LogPrint("StockAnalyzerHelper.getFinStatementWithRetry", ex, false);
                    if (retry + 1 < 2) {
                        getFinStatementWithRetry(retry + 1);
                    } else {
                        this.ex = ex;
                    }
                } finally {
                    LogPrint("Finished load financial statements data");
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                boolean connected = hasActiveInternetConnection(context);
                if (connected) {
                    try {
                        getFinStatementWithRetry(0);
                    } catch (Exception ex) {
                        this.ex = ex;
                        LogPrint("getFinStatement exception", ex);
                    }
                } else {
                    ex = new NoNetworkConnectionException();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (callback != null) {
                    callback.onServiceCallFinished(data, ex);
                }
                super.onPostExecute(result);
            }

        }.execute();
    }
}
