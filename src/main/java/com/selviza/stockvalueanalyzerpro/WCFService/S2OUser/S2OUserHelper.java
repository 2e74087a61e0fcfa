/*
 * Calls the S2OUser HTTP JSON service to authenticate a user and to read and change the user's
 * watch lists, their stocks and an earnings calendar. Apart from userAuthenticate, each method
 * calls CommonHelper.GetSettings first and then starts one AsyncTask. Its doInBackground builds
 * the URL from SERVICE_ADDRESS, the endpoint name, API_KEY and usually PublicConst.SiteKeyAccess,
 * posts the Gson-serialized request with Webb and parses the reply. Its onPostExecute applies the
 * result to WatchList objects or WatchListHelper.WatchListArray on the main thread and then calls
 * the callback. Except in userAuthenticate, a failed request is tried once more, but no-network
 * errors are reported at once as NoNetworkConnectionException.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.S2OUser;

import android.os.AsyncTask;

import com.goebl.david.Response;
import com.goebl.david.Webb;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selviza.stockvalueanalyzerpro.CallServiceCallback;
import com.selviza.stockvalueanalyzerpro.MyApplication;
import com.selviza.stockvalueanalyzerpro.NoNetworkConnectionException;
import com.selviza.stockvalueanalyzerpro.PublicConst;
import com.selviza.stockvalueanalyzerpro.SettingsHelper;
import com.selviza.stockvalueanalyzerpro.WCFService.Common.CommonHelper;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.Instrument;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.InstrumentID;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockItem;
import com.selviza.stockvalueanalyzerpro.WatchListHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

/**
 * S2OUser service method calls
 */
public class S2OUserHelper {

    /**
     * Base of every request URL; each method appends "/<service>.svc/Http/<endpoint>/", then
     * API_KEY and, for most endpoints, PublicConst.SiteKeyAccess as further path segments.
     */
    private static final String SERVICE_ADDRESS = "https://api.valueservice.example:50777";
    /**
     * Sent as a URL path segment on every call, not as a header.
     */
    private static final String API_KEY = "YOUR_API_KEY";

    /**
     * Runs synchronously and blocks the calling thread for the whole request; Android rejects
     * network calls on the main thread, so call it from a background thread. Any settings-load
     * failure or non-success HTTP status is thrown to the caller, and no second attempt is made.
     * The raw response body is returned unparsed.
     */
    public static String userAuthenticate(final String userName, final String encryptedPassword) throws Exception{
        // Settings are loaded before the request so that the call works against current settings;
        // a returned exception means they could not be loaded, and it is rethrown unchanged.
        Exception exception = CommonHelper.GetSettingsWithRetry(0, MyApplication.getAppContext());
        if (exception!=null) throw exception;

        Gson gson = new Gson();
        Webb webb = Webb.create();
        webb.setDefaultHeader("Accept", "application/json");
        webb.setDefaultHeader("Content-Type", "application/json");

        UserAuthenticateParam requestObj = new UserAuthenticateParam(userName, encryptedPassword);
        String urlString = SERVICE_ADDRESS + "/S2OUser.svc/Http/Authenticate/" + API_KEY;
        // ensureSuccess makes Webb throw on a non-success HTTP status, so only successful bodies
        // reach the return.
        Response<String> postResponse = webb.post(urlString)
                .body(gson.toJson(requestObj))
                .ensureSuccess()
                .asString();
        return postResponse.getBody();
    }

    /**
     * Refreshes WatchListHelper.WatchListArray from the server's list of watch lists. It does not
     * download their contents; it marks lists that need a content sync. The callback always
     * receives a null result, because the outcome is the changed shared array, plus the last error
     * or null.
     */
    public static void watchListGetList(final CallServiceCallback callback) {
	    CommonHelper.GetSettings(MyApplication.getAppContext(), new CallServiceCallback() {
            @Override
            public void onServiceCallFinished(Object result, Exception exception) {
                new AsyncTask<Void, Void, Void>() {
                    private Exception ex = null;
                    // Stays null when there is no site key, when the body parses to null, or when
                    // both attempts fail; onPostExecute treats all three the same and only reports
                    // ex.
                    GetWatchListResponse getWatchListResponse = null;
                    @Override protected Void doInBackground(final Void... pm) {
                        // Without a site key no request is made; ex is still null, so the callback
                        // gets (null, null) and the local lists stay untouched.
                        if (PublicConst.SiteKeyAccess.length()==0) return null;
                        // Two attempts at most. A non-network failure sets ex and continues, and
                        // success on the second pass clears it again. A no-network failure breaks
                        // out at once.
                        for (int i = 0; i < 2; i++){ //call 2 times in case of error
                            try {
                                Gson gson = new Gson();
                                Webb webb = Webb.create();
                                webb.setDefaultHeader("Accept", "application/json");
                                webb.setDefaultHeader("Content-Type", "application/json");

                                String uriString = SERVICE_ADDRESS + "/S2OUser.svc/Http/WLGet/" + API_KEY+"/"+PublicConst.SiteKeyAccess;
                                Response<String> postResponse = webb.post(uriString)
                                        .ensureSuccess()
                                        .asString();
                                String body = postResponse.getBody();

                                // Clears the error of a failed first attempt once a body has
                                // arrived, so a later success is reported without an exception.
                                ex = null;

                                getWatchListResponse = gson.fromJson(body, GetWatchListResponse.class);
                                // An empty body makes Gson return null. The loop stops without
                                // retrying, and the callback gets (null, null).
                                if (getWatchListResponse == null) break;
                                // ValidateFields runs inside the try, so an exception it throws is
                                // handled like a failed request and can trigger the second
                                // attempt.
                                getWatchListResponse.ValidateFields();
                                break;
                            }
                            catch (Exception ex1) {
                                if (!PublicConst.isNoNetworkError(ex1)) {
                                    PublicConst.LogPrint("S2OUserHelper.watchListGetList", ex1, false);
                                    ex = ex1;
                                    continue;
                                }
                                else ex = new NoNetworkConnectionException();
                                break;
                            }
                        }

                        return null;
                    }
                    // Runs on the main thread, so the shared WatchListArray is only merged here
                    // and never from the worker thread.
                    @Override protected void onPostExecute(Void pm) {
                        if (getWatchListResponse == null) {
                            if (callback!=null) {
                                callback.onServiceCallFinished(null, ex);
                            }
                            super.onPostExecute(pm);
                            return;
                        }

                        //cleaning up removed or changed watch lists on server
                        boolean found;
                        // Walks backwards so that remove(i) does not shift an unvisited element
                        // into the current index.
                        for (int i = WatchListHelper.WatchListArray.size() - 1; i >= 0; i--) {
                            WatchList watchList = WatchListHelper.WatchListArray.get(i);
                            // Lists with an ID of zero or less are skipped: they are neither
                            // updated nor removed, even though the server reply cannot contain
                            // them.
                            if (watchList.ID <= 0) continue;

                            found = false;
                            for (WatchListResponse watchListResponse : getWatchListResponse.ItemList) {
                                if (watchListResponse.ID == watchList.ID) {
                                    Date asOfDate = PublicConst.ConvertJsonStringToDate(watchListResponse.AsOfDate);
                                    // RequiredSync stays false only when no sync was already
                                    // pending, the local AsOfDate is not NULL_DATE, and it is not
                                    // later than the server's date. Example: a local date of 10:00
                                    // with a server date of 10:05 keeps false. A local date of
                                    // 10:10 sets true, as does any list already marked.
                                    if (!watchList.RequiredSync && watchList.AsOfDate!=PublicConst.NULL_DATE && !watchList.AsOfDate.after(asOfDate)) watchList.RequiredSync = false;
                                    else watchList.RequiredSync = true;
                                    watchList.NumberOfInstr = watchListResponse.NumberOfInstr;
                                    watchList.Name = watchListResponse.Name;
                                    found = true;
                                    break;
                                }
                            }
                            // Matching is by ID only, so a local list whose ID the server no
                            // longer reports is dropped along with its stock items.
                            if (!found){ //watch list was removed from server
                                WatchListHelper.WatchListArray.remove(i);
                            }
                        }

                        // Second pass over the reply: any server ID not present locally becomes a
                        // new WatchList taking the server's name, date and count. It is marked
                        // RequiredSync so that its stock items are fetched later by
                        // watchListContentSync.
                        for (WatchListResponse watchListResponse : getWatchListResponse.ItemList) {
                            found = false;
                            for (WatchList watchList : WatchListHelper.WatchListArray) {
                                if (watchList.ID == watchListResponse.ID) {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {//add new watch list which appeared on the server from somewhere else
                                WatchList watchList = new WatchList();
                                watchList.ID = watchListResponse.ID;
                                watchList.Name = watchListResponse.Name;
                                watchList.AsOfDate = PublicConst.ConvertJsonStringToDate(watchListResponse.AsOfDate);
                                watchList.NumberOfInstr = watchListResponse.NumberOfInstr;
                                watchList.RequiredSync = true;
                                WatchListHelper.WatchListArray.add(watchList);
                            }
                        }

                        // Runs after both passes, so these helpers see the array in its final
                        // merged form.
                        WatchListHelper.CheckWatchListIsNotEmpty(WatchListHelper.WatchListArray);
                        WatchListHelper.ResizeWatchList();

                        if (callback!=null)
                            callback.onServiceCallFinished(null, ex);

                        super.onPostExecute(pm);
                    }
                }.execute();
            }//end onServiceCallFinished
        });//end Get settings
    }

    /**
     * Replaces the stock items of one watch list with the server's copy and clears its
     * RequiredSync flag. A list with an ID below 1 has never been stored on the server, so the
     * callback is called at once on the calling thread with (null, null), and neither settings nor
     * the network are touched.
     */
    public static void watchListContentSync(final WatchList watchList, final CallServiceCallback callback) {
        if (watchList.ID<1){
            if (callback!=null) callback.onServiceCallFinished(null, null);
            return;
        }

        CommonHelper.GetSettings(MyApplication.getAppContext(), new CallServiceCallback() {
            @Override
            public void onServiceCallFinished(Object result, Exception exception) {
                new AsyncTask<Void, Void, Void>() {
                    private WLContentGetResponse response;
                    private Exception ex = null;

                    @Override
                    protected Void doInBackground(final Void... pm) {
                        // First attempt; callService calls itself once more on a non-network
                        // failure.
                        callService(0);
                        return null;
                    }

                    // attemptNumber counts failed attempts. Example: with 0, a failure raises it
                    // to 1 and retries. A second failure makes it 2, and ex is set instead of
                    // recursing. A no-network failure stores NoNetworkConnectionException and
                    // returns without any retry.
                    private void callService(int attemptNumber){
                        try {
                            Gson gson = new Gson();
                            Webb webb = Webb.create();
                            webb.setDefaultHeader("Accept", "application/json");
                            webb.setDefaultHeader("Content-Type", "application/json");

                            WLContentGetParam param = new WLContentGetParam(watchList.ID);

                            // No SiteKeyAccess check is made here, so an empty key simply ends the
                            // URL with a trailing slash.
                            String uriString = SERVICE_ADDRESS + "/S2OUser.svc/Http/WLContentGet/" + API_KEY+"/"+PublicConst.SiteKeyAccess;
                            Response<String> postResponse = webb.post(uriString)
                                    .body(gson.toJson(param))
                                    .ensureSuccess()
                                    .asString();
                            String body = postResponse.getBody();

                            ex = null;

                            response = gson.fromJson(body, WLContentGetResponse.class);
                        }
                        catch (Exception ex1) {
                            if (PublicConst.isNoNetworkError(ex1)) {
                                ex = new NoNetworkConnectionException();
                                return;
                            }
                            PublicConst.LogPrint("S2OUserHelper.watchListContentSync", ex1, false);
                            attemptNumber++;
                            if (attemptNumber<2) callService(attemptNumber); //call once more in case of error
                            else ex = ex1;
                        }
                    }

                    @Override protected void onPostExecute(Void pm) {
                        // The watch list is only changed when the request succeeded and the reply
                        // carried an item list. An empty body leaves response null: the list is
                        // not touched, RequiredSync stays set, and the callback still gets a null
                        // exception.
                        if (ex==null && response!=null && response.ItemList!=null){
                            //removing stock items from watch list which are not exists in the server watch list
                            boolean found;
                            // Removes local items that have no server item with the same Name and
                            // CountryCode. It walks backwards so that removals by index skip
                            // nothing.
                            for (int i = watchList.StockItems.size() - 1; i >= 0; i--) {
                                StockItem stockItem = watchList.StockItems.get(i);
                                found = false;
                                for (Instrument instr : response.ItemList) {
                                    // Identity is the pair Name plus CountryCode, compared with
                                    // equals. Any other StockItem fields play no part in the
                                    // match.
                                    if (instr.Name.equals(stockItem.Name) && instr.CountryCode.equals(stockItem.CountryCode)) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) watchList.StockItems.remove(i);
                            }

                            //adding stock items missing from the local watch list
                            for (Instrument instr : response.ItemList) {
                                found = false;
                                for (StockItem watchListItem : watchList.StockItems) {
                                    if (instr.Name.equals(watchListItem.Name) && instr.CountryCode.equals(watchListItem.CountryCode)) {//existing item
                                        found = true;
                                        break;
                                    }
                                }

                                if (!found) watchList.StockItems.add(new StockItem(instr)); //adding a new stock to the existing watch list
                            }

                            // Cleared only after both passes, so a failed or empty sync leaves the
                            // list marked for another attempt.
                            watchList.RequiredSync = false;

                            SettingsHelper.WriteWatchLists();
                        }

                        if (callback!=null)
                            callback.onServiceCallFinished(null, ex);
                        super.onPostExecute(pm);
                    }
                }.execute();
            }//end onServiceCallFinished
        });//end Get settings
    }

    /**
     * Creates a watch list on the server from watchList.Name and, on success, copies back the new
     * ID and date. On success the callback gets the updated watchList. It gets the response object
     * when the server reports IsError, and the watchList together with the exception when the
     * request failed.
     */
    public static void addWatchList(final WatchList watchList, final CallServiceCallback callback) {
        CommonHelper.GetSettings(MyApplication.getAppContext(), new CallServiceCallback() {
            @Override
            public void onServiceCallFinished(Object result, Exception exception) {
                new AsyncTask<Void, Void, Void>() {
                    private Exception ex;
                    private WatchListEditResponse result = null;

                    @Override
                    protected Void doInBackground(final Void... pm) {
                        addWatchList(0);
                        return null;
                    }

                    // On a retry, the finally block logs "Finished" once for each attempt, as the
                    // recursion unwinds. A call that fails once and then succeeds logs Start,
                    // Start, Finished, Finished.
                    private void addWatchList(int attemptNum){
                        try {
                            PublicConst.LogPrint("Start adding watch list");

                            Gson gson = new Gson();
                            Webb webb = Webb.create();
                            webb.setDefaultHeader("Accept", "application/json");
                            webb.setDefaultHeader("Content-Type", "application/json");

                            WatchListAddRequest reqObj = new WatchListAddRequest(watchList.Name);

                            String uriString = SERVICE_ADDRESS + "/S2OUser.svc/Http/WLAdd/" + API_KEY+"/"+PublicConst.SiteKeyAccess;
                            Response<String> postResponse = webb.post(uriString)
                                    .body(gson.toJson(reqObj))
                                    .ensureSuccess()
                                    .asString();
                            String body = postResponse.getBody();

                            // Cleared before parsing, so an exception thrown by parsing or by the
                            // null check below is caught and assigned after this reset.
                            ex = null;

                            result = gson.fromJson(body, WatchListEditResponse.class);
                            // An empty body fails like one that can't be read
                            if (result == null) throw new IllegalStateException("Empty response");
                        } catch (Exception ex1) {
                            if (PublicConst.isNoNetworkError(ex1)) {
                                ex = new NoNetworkConnectionException();
                                return;
                            }
                            PublicConst.LogPrint("S2OUserHelper.addWatchList", ex1, false);
                            attemptNum++;
                            if (attemptNum<2) addWatchList(attemptNum);
                            else ex = ex1;
                        } finally {
                            PublicConst.LogPrint("Finished adding watch list");
                        }
                    }

                    @Override protected void onPostExecute(Void pm) {
                        // result is non-null here, because ex stays null only after the null check
                        // passed. A no-network return and a second failure both leave ex set.
                        if (ex==null) {
                            if (!result.IsError){//success
                                // Integer.parseInt throws NumberFormatException if the server's ID
                                // text is not a whole number. This would happen on the main
                                // thread, before the callback runs.
                                watchList.ID = Integer.parseInt(result.ID);
                                watchList.AsOfDate = PublicConst.ConvertJsonStringToDate(result.AsOfDate);
                                // The freshly created list is marked for a content sync, which
                                // lets watchListContentSync fetch its items.
                                watchList.RequiredSync = true;
                                if (callback != null) callback.onServiceCallFinished(watchList, ex);
                            }
                            else if (callback != null) callback.onServiceCallFinished(result, ex);
                        }
                        else {
                            if (callback != null) callback.onServiceCallFinished(watchList, ex);
                        }

                        super.onPostExecute(pm);
                    }
                }.execute();
            }//end onServiceCallFinished
        });//end Get settings
    }

    /**
     * Deletes the watch list with this ID on the server. Only the HTTP status matters and the
     * response body is ignored. The local WatchListArray is not touched here, and the callback
     * always gets a null result together with the final exception or null.
     */
    public static void deleteWatchList(final int ID, final CallServiceCallback callback) {
        CommonHelper.GetSettings(MyApplication.getAppContext(), new CallServiceCallback() {
            @Override
            public void onServiceCallFinished(Object result, Exception exception) {
                new AsyncTask<Void, Void, Void>() {
                    private Exception ex;

                    @Override
                    protected Void doInBackground(final Void... pm) {
                        deleteWatchList(0);
                        return null;
                    }

                    // Two attempts in all: attemptNum 0 fails and becomes 1, the retry fails and
                    // becomes 2, and ex holds the second error. No-network failures return after
                    // the first.
                    private void deleteWatchList(int attemptNum){
                        try {
                            PublicConst.LogPrint("Start deleting watch list");

                            Gson gson = new Gson();
                            Webb webb = Webb.create();
                            webb.setDefaultHeader("Accept", "application/json");
                            webb.setDefaultHeader("Content-Type", "application/json");

                            WatchListDeleteRequest reqObj = new WatchListDeleteRequest(ID);

                            String uriString = SERVICE_ADDRESS + "/S2OUser.svc/Http/WLDelete/" + API_KEY+"/"+PublicConst.SiteKeyAccess;
                            // ensureSuccess throws on a non-success status; this exception is what
                            // triggers the retry.
                            webb.post(uriString)
                                    .body(gson.toJson(reqObj))
                                    .ensureSuccess()
                                    .asString();

                            ex = null;
                        } catch (Exception ex1) {
                            if (PublicConst.isNoNetworkError(ex1)) {
                                ex = new NoNetworkConnectionException();
                                return;
                            }
                            PublicConst.LogPrint("S2OUserHelper.deleteWatchList", ex1, false);
                            attemptNum++;
                            if (attemptNum<2) deleteWatchList(attemptNum);
                            else ex = ex1;
                        }finally {
                            PublicConst.LogPrint("Finished deleting watch list");
                        }
                    }

                    @Override protected void onPostExecute(Void pm) {
                        if (callback!=null)
                            callback.onServiceCallFinished(null, ex);
                        super.onPostExecute(pm);
                    }
                }.execute();
            }//end onServiceCallFinished
        });//end Get settings
    }

    /**
     * Sends a changed name for an existing watch list and copies back the server's ID and date.
     * Results reach the callback in the same three ways as in addWatchList.
     */
    public static void editWatchList(final WatchList watchList, final CallServiceCallback callback) {
        CommonHelper.GetSettings(MyApplication.getAppContext(), new CallServiceCallback() {
            @Override
            public void onServiceCallFinished(Object result, Exception exception) {
                // Without a site key nothing is sent: the callback gets the unchanged watchList
                // with no error, right inside the settings callback.
                if (PublicConst.SiteKeyAccess.length()==0) {
                    if (callback!=null){
                        callback.onServiceCallFinished(watchList, null);
                    }
                    return;
                }

                new AsyncTask<Void, Void, Void>() {
                    private Exception ex;
                    private WatchListEditResponse result = null;

                    @Override
                    protected Void doInBackground(final Void... pm) {
                        editWatchList(0);
                        return null;
                    }

                    private void editWatchList(int attemptNum){
                        try {
                            PublicConst.LogPrint("Start editing watch list");
                            Gson gson = new Gson();
                            Webb webb = Webb.create();
                            webb.setDefaultHeader("Accept", "application/json");
                            webb.setDefaultHeader("Content-Type", "application/json");

                            WatchListUpdateRequest reqObj = new WatchListUpdateRequest(watchList.ID, watchList.Name);

                            String uriString = SERVICE_ADDRESS + "/S2OUser.svc/Http/WLUpdate/" + API_KEY+"/"+PublicConst.SiteKeyAccess;
                            Response<String> postResponse = webb.post(uriString)
                                    .body(gson.toJson(reqObj))
                                    .ensureSuccess()
                                    .asString();
                            String body = postResponse.getBody();

                            ex = null;

                            result = gson.fromJson(body, WatchListEditResponse.class);
                            // An empty body fails like one that can't be read
                            if (result == null) throw new IllegalStateException("Empty response");
                        } catch (Exception ex1) {
                            if (PublicConst.isNoNetworkError(ex1)) {
                                ex = new NoNetworkConnectionException();
                                return;
                            }
                            PublicConst.LogPrint("S2OUserHelper.editWatchList", ex1, false);
                            attemptNum++;
                            if (attemptNum<2) editWatchList(attemptNum);
                            else ex = ex1;
                        }
                        finally {
                            PublicConst.LogPrint("Finished editing watch list");
                        }
                    }

                    @Override protected void onPostExecute(Void pm) {
                        if (ex==null) {
                            if (!result.IsError) {
                                // The server may return a different ID than the one sent, so the
                                // local ID is overwritten. As in addWatchList, a non-numeric ID
                                // throws NumberFormatException here.
                                watchList.ID = Integer.parseInt(result.ID); //could be changed
                                watchList.AsOfDate = PublicConst.ConvertJsonStringToDate(result.AsOfDate);
                                watchList.RequiredSync = true;
                                if (callback != null) callback.onServiceCallFinished(watchList, ex);
                            }
                            else if (callback != null) callback.onServiceCallFinished(result, ex);
                        }
                        else {
                            if (callback != null) callback.onServiceCallFinished(watchList, ex);
                        }
                        super.onPostExecute(pm);
                    }
                }.execute();
            }//end onServiceCallFinished
        });//end Get settings
    }

    /**
     * Adds one stock to a server watch list, then records it locally. The callback gets the parsed
     * response, which may be null or have IsError set, and the final exception. Without a site key
     * no request is made, and the callback gets (null, null) with nothing changed locally.
     */
    public static void addStockToWatchList(final StockItem stockItem, final WatchList watchList, final CallServiceCallback callback) {
        CommonHelper.GetSettings(MyApplication.getAppContext(), new CallServiceCallback() {
            @Override
            public void onServiceCallFinished(Object result, Exception exception) {
                new AsyncTask<Void, Void, Void>() {
                    private Exception ex;
                    private WatchListEditResponse result;

                    @Override
                    protected Void doInBackground(final Void... pm) {
                        if (PublicConst.SiteKeyAccess.length()>0) callService(0);
                        return null;
                    }

                    @Override protected void onPostExecute(Void pm) {
                        // A null result covers no site key, an empty body and both failure paths.
                        // In all of these the local list and stored watch lists stay unchanged.
                        if (result!=null && !result.IsError) { //success
                            watchList.AsOfDate = PublicConst.ConvertJsonStringToDate(result.AsOfDate);
                            // Cleared after every successful add.
                            watchList.PriceRenewed = false;

                            // Runs only after the server accepted the stock. An exception from
                            // AddStockToHistory is swallowed so that WriteWatchLists and the
                            // callback still run.
                            try {
                                WatchListHelper.AddStockToHistory(stockItem, watchList);
                            }
                            catch (Exception e) {
                                //nothing to do at this point
                            }

                            SettingsHelper.WriteWatchLists();
                        }

                        if (callback!=null)
                            callback.onServiceCallFinished(result, ex);
                        super.onPostExecute(pm);
                    }

                    private void callService(int attemptNum){
                        try {
                            PublicConst.LogPrint("Start add stock to watch list");

                            WLContentAddUpdateRequest reqObj = new WLContentAddUpdateRequest();
                            reqObj.wlID = watchList.ID;
                            // The request carries only the list ID and an InstrumentID built from
                            // the StockItem, not the whole item.
                            reqObj.wlItem = new InstrumentID(stockItem);

                            Gson gson = new Gson();
                            Webb webb = Webb.create();
                            webb.setDefaultHeader("Accept", "application/json");
                            webb.setDefaultHeader("Content-Type", "application/json");

                            String uriString = SERVICE_ADDRESS + "/S2OUser.svc/Http/WLContentAddUpdate/" + API_KEY + "/" + PublicConst.SiteKeyAccess;
                            Response<String> postResponse = webb.post(uriString)
                                    .body(gson.toJson(reqObj))
                                    .ensureSuccess()
                                    .asString();
                            String body = postResponse.getBody();

                            ex=null;
                            // Unlike addWatchList, a null parse result is not turned into an error
                            // here; onPostExecute checks it instead.
                            result = gson.fromJson(body, WatchListEditResponse.class);
                        } catch (Exception ex1) {
                            if (PublicConst.isNoNetworkError(ex1)) {
                                ex = new NoNetworkConnectionException();
                                return;
                            }
                            PublicConst.LogPrint("S2OUserHelper.addStockToWatchList", ex1, false);
                            attemptNum++;
                            if (attemptNum<2) callService(attemptNum);
                            else ex = ex1;
                        }
                        finally {
                            PublicConst.LogPrint("Finished editing watch list");
                        }
                    }
                }.execute();
            }//end onServiceCallFinished
        });//end Get settings
    }

    /**
     * Deletes one stock from a server watch list. It reuses the add/update request shape against
     * the WLContentDelete endpoint. Only the list's AsOfDate is updated locally; removing the item
     * from watchList.StockItems is left to the caller, who gets the response and the exception.
     */
    public static void deleteStockItem(final StockItem stockItem, final WatchList watchList, final CallServiceCallback callback) {
        CommonHelper.GetSettings(MyApplication.getAppContext(), new CallServiceCallback() {
            @Override
            public void onServiceCallFinished(Object result, Exception exception) {
                new AsyncTask<Void, Void, Void>() {
                    private Exception ex;
                    WatchListEditResponse result;

                    @Override
                    protected Void doInBackground(final Void... pm) {
                        // With an empty site key no request is made, and the callback receives
                        // (null, null).
                        if (PublicConst.SiteKeyAccess.length()>0) callService(0);
                        return null;
                    }

                    private void callService(int attemptNum){
                        try {
                            PublicConst.LogPrint("Start delete stock from watch list");

                            WLContentAddUpdateRequest reqObj = new WLContentAddUpdateRequest();
                            reqObj.wlID = watchList.ID;
                            reqObj.wlItem = new InstrumentID(stockItem);

                            Gson gson = new Gson();
                            Webb webb = Webb.create();
                            webb.setDefaultHeader("Accept", "application/json");
                            webb.setDefaultHeader("Content-Type", "application/json");

                            String uriString = SERVICE_ADDRESS + "/S2OUser.svc/Http/WLContentDelete/" + API_KEY + "/" + PublicConst.SiteKeyAccess;
                            Response<String> postResponse = webb.post(uriString)
                                    .body(gson.toJson(reqObj))
                                    .ensureSuccess()
                                    .asString();
                            String body = postResponse.getBody();

                            ex=null;
                            result = gson.fromJson(body, WatchListEditResponse.class);
                        } catch (Exception ex1) {
                            if (PublicConst.isNoNetworkError(ex1)) {
                                ex = new NoNetworkConnectionException();
                                return;
                            }
                            PublicConst.LogPrint("S2OUserHelper.deleteStockItem", ex1, false);
                            attemptNum++;
                            if (attemptNum<2) callService(attemptNum);
                            else ex = ex1;
                        }
                        finally {
                            PublicConst.LogPrint("Finished delete stock from watch list");
                        }
                    }

                    @Override protected void onPostExecute(Void pm) {
                        // All three conditions are needed: the result is null when there is no
                        // site key or the body is empty, and IsError marks a refusal by the
                        // server.
                        if (ex==null && result!=null && !result.IsError) { //success
                            watchList.AsOfDate = PublicConst.ConvertJsonStringToDate(result.AsOfDate);
                        }

                        if (callback!=null)
                            callback.onServiceCallFinished(result, ex);
                        super.onPostExecute(pm);
                    }
                }.execute();
            }//end onServiceCallFinished
        });//end Get settings
    }

    /**
     * Fetches earnings events and groups them by their Group text. The callback gets the sorted
     * list of groups, or null when no request reached a reply, and the final exception. A callback
     * with a null exception may still get an empty list.
     */
    public static void loadEarningsCalendar(final CallServiceCallback callback) {
        CommonHelper.GetSettings(MyApplication.getAppContext(), new CallServiceCallback() {
            @Override
            public void onServiceCallFinished(Object result, Exception exception) {
                new AsyncTask<Void, Void, Void>() {
                    private Exception ex;
                    private ArrayList<EarningCalendarGroup> result;

                    @Override
                    protected Void doInBackground(final Void... pm) {
                        callService(0);
                        return null;
                    }

                    // The same retry pattern as the other helpers: one more attempt on a
                    // non-network failure, none on a network failure. Each attempt starts with a
                    // fresh result list, so groups built before a failure in the first attempt are
                    // discarded.
                    private void callService(int attemptNum){
                        try {
                            String sUrl = "";
                            // With a site key, the S2OUser endpoint is used with an empty body,
                            // and the server works from the user's stored lists. Without one, the
                            // StockAnalyzer endpoint is used, and the stocks are sent in the body
                            // built below.
                            if (PublicConst.SiteKeyAccess.length()>0){
                                sUrl = String.format("%s/S2OUser.svc/Http/EarningsCalendar/%s/%s", SERVICE_ADDRESS, API_KEY, PublicConst.SiteKeyAccess);
                            }
                            else
                                sUrl = String.format("%s/StockAnalyzer.svc/Http/EarningsCalendar/%s", SERVICE_ADDRESS, API_KEY);

                            Gson gson = new Gson();
                            String sRequest = "";
                            if (PublicConst.SiteKeyAccess.length()==0){
                                //without a site key the stocks of all watch lists are sent in the request
                                EarningsCalendarRequest reqObject = new EarningsCalendarRequest();
                                // Every stock of every local list is added, so a stock that sits
                                // in two lists appears twice in the request.
                                for (WatchList wl : WatchListHelper.WatchListArray) {
                                    for (StockItem stockItem : wl.StockItems) {
                                        reqObject.instrIDList.add(new InstrumentID(stockItem));
                                    }
                                }
                                sRequest = gson.toJson(reqObject);
                            }

                            Webb webb = Webb.create();
                            webb.setDefaultHeader("Accept", "application/json");
                            webb.setDefaultHeader("Content-Type", "application/json");

                            Response<String> postResponse = webb.post(sUrl)
                                    .body(sRequest)
                                    .ensureSuccess()
                                    .asString();
                            String body = postResponse.getBody();

                            // The generic Vector type has to be captured through a TypeToken,
                            // because Gson cannot see an element type through Vector.class alone.
                            Type type = new TypeToken<Vector<EarningsCalendarResponse>>() {}.getType();
                            Vector<EarningsCalendarResponse> respArray = gson.fromJson(body, type);
                            // Set before the null check, so an empty body gives the callback an
                            // empty list rather than null, with ex still null.
                            result = new ArrayList<>();
                            if (respArray == null) return;

                            for (EarningsCalendarResponse respItem : respArray) {
                                //grouping items
                                EarningCalendarGroup earningCalendarGroup = null;
                                // Linear search over the groups built so far. The first item of a
                                // group fixes its DaysTillEvent. Example: A in "Today" with 0
                                // days, B in "Next week" with 5 days and C in "Today" with 0 days
                                // give two groups, Today [A, C] and Next week [B]. Items keep
                                // their reply order within each group.
                                for (EarningCalendarGroup grp : result) {
                                    if (grp.Group.equals(respItem.Group)) {
                                        earningCalendarGroup = grp;
                                        break;
                                    }
                                }
                                if (earningCalendarGroup == null) {
                                    earningCalendarGroup = new EarningCalendarGroup();
                                    earningCalendarGroup.Group = respItem.Group;
                                    earningCalendarGroup.DaysTillEvent = respItem.DaysTillEvent;
                                    result.add(earningCalendarGroup);
                                }

                                earningCalendarGroup.Items.add(respItem);
                            }
                            // Sorts the groups by EarningCalendarGroup's own ordering; the reply
                            // order of the groups is not kept.
                            Collections.sort(result);
                            // Cleared after a complete pass, so a successful retry reports no
                            // error from the first attempt.
                            ex = null;
                        }
                        catch (Exception ex1) {
                            if (!PublicConst.isNoNetworkError(ex1)){
                                PublicConst.LogPrint("S2OUserHelper.loadEarningsCalendar", ex1, false);
                                attemptNum++;
                                if (attemptNum<2) callService(attemptNum); //call once more in case of error
                                else ex = ex1;
                            }
                            else {
                                ex = new NoNetworkConnectionException();
                                return;
                            }
                        }
                    }

                    @Override protected void onPostExecute(Void pm) {
                        if (callback!=null)
                            callback.onServiceCallFinished(result, ex);
                        super.onPostExecute(pm);
                    }
                }.execute();
            }//end onServiceCallFinished
        });//end Get settings
    }
}
