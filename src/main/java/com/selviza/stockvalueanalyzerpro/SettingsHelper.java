/*
 * Persists app state in two places. Scalar settings are mirrored between static fields of
 * PublicConst and WatchListHelper and the default SharedPreferences. The watch-list array is
 * stored as a Gson JSON string written through Java object serialization into one of two private
 * files. The file is chosen by whether PublicConst.SiteKeyAccess is empty, so the key must hold
 * the intended state before ReadWatchLists or WriteWatchLists is called. ReadSettings loads on the
 * calling thread; SaveSettings writes the same keys on an AsyncTask.
 */
package com.selviza.stockvalueanalyzerpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selviza.stockvalueanalyzerpro.WCFService.Common.CommonHelper;
import com.selviza.stockvalueanalyzerpro.WCFService.S2OUser.WatchList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;

@SuppressWarnings("unchecked")
public class SettingsHelper
{
    /**
     * Used while no access key is stored.
     */
    private static final String WATCH_LIST_FILE_NAME = "WatchList.txt"; // local file
    /**
     * Used while an access key is stored; RemoveLinkedFile deletes it.
     */
    private static final String AUTHORIZED_WATCH_LIST_FILE_NAME = "AuthorizedWatchList.txt"; // linked file

    // Read settings from PreferenceScreen SharedPreferences
    public static void ReadSettings() {
        Context appContext = MyApplication.getAppContext();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        // Load preference values, keeping the current values as defaults
        PublicConst.AllowInteractiveChart = sharedPrefs.getBoolean(appContext.getString(R.string.settings_interactive_chart_key), PublicConst.AllowInteractiveChart);
        PublicConst.NonFirstStart = sharedPrefs.getBoolean(appContext.getString(R.string.settings_non_first_start), PublicConst.NonFirstStart);
        // The sort method is stored as a string code; fromString maps any unknown code to MANUAL.
        String sort = sharedPrefs.getString(appContext.getString(R.string.settings_list_sorting_key), SortMethod.toStringValue(PublicConst.CurrentSortMethod));
        PublicConst.CurrentSortMethod = SortMethod.fromString(sort);
        PublicConst.AllowAccessToPriceChartFromList = sharedPrefs.getBoolean(appContext.getString(R.string.settings_allow_access_to_price_chart_from_history_key), PublicConst.AllowAccessToPriceChartFromList);
        PublicConst.AllowSendAutoFeedback = sharedPrefs.getBoolean(appContext.getString(R.string.settings_enable_auto_feedback_report_key), PublicConst.AllowSendAutoFeedback);
        PublicConst.setSiteLoginName(sharedPrefs.getString(appContext.getString(R.string.settings_site_login_name_key), PublicConst.getSiteLoginName()));
        PublicConst.SiteKeyAccess = sharedPrefs.getString(appContext.getString(R.string.settings_site_key_access_key), PublicConst.SiteKeyAccess);
        WatchListHelper.setCurrentWatchListIndex(sharedPrefs.getInt(appContext.getString(R.string.settings_current_watch_list_index_key), WatchListHelper.getCurrentWatchListIndex()));
        PublicConst.setMaxWatchListQuantity(sharedPrefs.getInt(appContext.getString(R.string.settings_max_watch_list_quantity_key), PublicConst.getMaxWatchListQuantity()));
        PublicConst.MaxWatchListQuantityServer = sharedPrefs.getInt(appContext.getString(R.string.settings_max_watch_list_quantity_by_server_key), PublicConst.MaxWatchListQuantityServer);
        PublicConst.MaxItemsPerWatchList = sharedPrefs.getInt(appContext.getString(R.string.settings_max_items_per_watch_list_key), PublicConst.MaxItemsPerWatchList);
        PublicConst.MaxItemsPerWatchListByServer = sharedPrefs.getInt(appContext.getString(R.string.settings_max_items_per_watch_list_by_server_key), PublicConst.MaxItemsPerWatchListByServer);
        PublicConst.VideoListRevision = sharedPrefs.getInt(appContext.getString(R.string.settings_video_list_revision_key), PublicConst.VideoListRevision);
        PublicConst.LastUsedEmail = sharedPrefs.getString(appContext.getString(R.string.settings_last_used_email_key), PublicConst.LastUsedEmail);
        // When first run the value is empty
        String value = sharedPrefs.getString(appContext.getString(R.string.settings_first_launch), "");
        // Only a missing marker reaches this branch. Once SaveSettings has stored its non-empty
        // marker, later runs skip the branch and leave IsFirstLaunch as it was.
        if(value.length() == 0) {
            PublicConst.IsFirstLaunch = true;
            SaveSettings(); // Force write settings when first run the app
        }
    }

    // Write settings by SharedPreferences on a background thread
    public static void SaveSettings() {
        // The static fields are read when doInBackground runs, not when SaveSettings is called.
        // Any change made in between is therefore saved too.
        new AsyncTask<Void, Void, Void>() { // The three types by AsyncTask <Params, Progress, Result>
            @Override protected Void doInBackground(Void... params) {
                Context appContext = MyApplication.getAppContext();
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);

                SharedPreferences.Editor editor = sharedPrefs.edit();

                editor.putBoolean(appContext.getString(R.string.settings_interactive_chart_key), PublicConst.AllowInteractiveChart);
                editor.putString(appContext.getString(R.string.settings_list_sorting_key), SortMethod.toStringValue(PublicConst.CurrentSortMethod));
                editor.putBoolean(appContext.getString(R.string.settings_allow_access_to_price_chart_from_history_key), PublicConst.AllowAccessToPriceChartFromList);
                editor.putBoolean(appContext.getString(R.string.settings_enable_auto_feedback_report_key), PublicConst.AllowSendAutoFeedback);
                editor.putBoolean(appContext.getString(R.string.settings_non_first_start), PublicConst.NonFirstStart);
                editor.putString(appContext.getString(R.string.settings_site_login_name_key), PublicConst.getSiteLoginName());
                editor.putString(appContext.getString(R.string.settings_site_key_access_key), PublicConst.SiteKeyAccess);
                editor.putInt(appContext.getString(R.string.settings_current_watch_list_index_key), WatchListHelper.getCurrentWatchListIndex());
                editor.putInt(appContext.getString(R.string.settings_max_watch_list_quantity_key), PublicConst.getMaxWatchListQuantity());
                editor.putInt(appContext.getString(R.string.settings_max_watch_list_quantity_by_server_key), PublicConst.MaxWatchListQuantityServer);
                editor.putInt(appContext.getString(R.string.settings_max_items_per_watch_list_key), PublicConst.MaxItemsPerWatchList);
                editor.putInt(appContext.getString(R.string.settings_max_items_per_watch_list_by_server_key), PublicConst.MaxItemsPerWatchListByServer);
                editor.putInt(appContext.getString(R.string.settings_video_list_revision_key), PublicConst.VideoListRevision);
                editor.putString(appContext.getString(R.string.settings_last_used_email_key), PublicConst.LastUsedEmail);

                // Always change this (returned) non-empty string value  _after_ first launch
                editor.putString(appContext.getString(R.string.settings_first_launch), "NO");

                // commit blocks only this background thread.
                editor.commit();
                return (null);
            }
        }.execute();
    }

    // Read stock items from file into app (singleton in this activity)
    @SuppressWarnings("unchecked")
    public static void ReadWatchLists() {
        // Clearing in place keeps the same list object for any code that already holds a reference
        // to it.
        if(WatchListHelper.WatchListArray != null) {
            WatchListHelper.WatchListArray.clear();
        } else {
            WatchListHelper.WatchListArray = new ArrayList<>();
        }
        try {
            String filename = AUTHORIZED_WATCH_LIST_FILE_NAME;    // linked file
            // Uses the same rule as WriteWatchLists, so lists written in one link state are read
            // back only in that state.
            if(PublicConst.SiteKeyAccess.length() <= 0) {
                filename = WATCH_LIST_FILE_NAME; // not linked file
            }
            File file = MyApplication.getAppContext().getFileStreamPath(filename);
            // A missing file leaves the list empty before the not-empty check below.
            if (file != null && file.exists()) {
                FileInputStream fis = MyApplication.getAppContext().openFileInput(filename);
                // The file holds one serialized String containing JSON, mirroring WriteWatchLists;
                // both sides must change together.
                ObjectInputStream ois = new ObjectInputStream(fis);
                Type type = new TypeToken<ArrayList<WatchList>>(){}.getType();
                Gson gson = new Gson();
                ArrayList<WatchList> historyItems = gson.fromJson((String) ois.readObject(), type);
                ois.close();
                // Items are added only after the whole file parses, so a corrupt file leaves the
                // list empty rather than half-filled.
                WatchListHelper.WatchListArray.addAll(historyItems);
            }
        } catch (Exception e) {
            PublicConst.LogPrint("SettingsHelper.ReadWatchLists read file error.", e, false);
        }
        WatchListHelper.CheckWatchListIsNotEmpty(WatchListHelper.WatchListArray);
        // Make sure _all actualization with prices will be executed
        for (WatchList watchList : WatchListHelper.WatchListArray) {
            watchList.PriceRenewed = false;
        }
    }

    // Write stock items in file (used array in the app)
    public static void WriteWatchLists() {
        try {
            String filename = WATCH_LIST_FILE_NAME; // not linked file
            // The file is chosen by the access key at the moment of writing; set the key after
            // writing to keep saving to the old state's file.
            if(PublicConst.SiteKeyAccess.length() > 0) filename = AUTHORIZED_WATCH_LIST_FILE_NAME;  // linked file
            // MODE_PRIVATE replaces any existing file, so each write stores the full current
            // array.
            FileOutputStream fos = MyApplication.getAppContext().openFileOutput(filename, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            Gson gson = new Gson();
            String output = gson.toJson(WatchListHelper.WatchListArray);
            oos.writeObject(output);
            oos.close();
            fos.close();
        } catch(Exception e) {
            PublicConst.LogPrint("SettingsHelper.WriteWatchLists error.", e, false);
        }
    }

    // Remove the watch list file of the linked account
    public static void RemoveLinkedFile() {
        try {
            File localAuthorizedFile = MyApplication.getAppContext().getFileStreamPath(AUTHORIZED_WATCH_LIST_FILE_NAME);
            // The result of delete is not checked; an unlinked device then reads and writes only
            // the local file.
            if(localAuthorizedFile.exists()) localAuthorizedFile.delete();
        } catch (Exception e) {
            PublicConst.LogPrint("SettingsHelper.RemoveLinkedFile error.", e, false);
        }
    }
    
    // Get Settings from web service
    public static void ReReadAllSettings(CallServiceCallback callback) {
        // The received flag is cleared before the asynchronous fetch starts. A null callback, as
        // from onStop, gives no notice when the fetch ends.
        PublicConst.setSettingsReceived(false);
        CommonHelper.GetSettings(MyApplication.getAppContext(), callback);
    }
    
    /**
     * Sort order of the watch list, with numeric and string codes 0, 1 and 2 for ASCENDING,
     * DESCENDING and MANUAL.
     */
    public enum SortMethod {
        ASCENDING, DESCENDING, MANUAL;

        /**
         * Any value outside 0 to 2 falls back to MANUAL; for example, 7 gives MANUAL.
         */
        public static SortMethod fromInteger(int sortMethod) {
            SortMethod sort;
            switch(sortMethod) {
                case 0: sort = SortMethod.ASCENDING; break;
                case 1: sort = SortMethod.DESCENDING; break;
                case 2: sort = SortMethod.MANUAL; break;
                default: sort = SortMethod.MANUAL;
            }
            return sort;
        }

        /**
         * Only the exact strings "0" and "1" are matched; "2" and any other text give MANUAL. A
         * null argument throws, because compareTo is called on it.
         */
        public static SortMethod fromString(String sortMethod) {
            SortMethod sort;
            if(sortMethod.compareTo("0") == 0) {
                sort = SortMethod.ASCENDING;
            } else if(sortMethod.compareTo("1") == 0) {
                sort = SortMethod.DESCENDING;
            } else {
                sort = SortMethod.MANUAL;
            }
            return sort;
        }

        /**
         * The inverse of fromInteger, so DESCENDING gives 1 and fromInteger(1) gives DESCENDING
         * again; a null argument throws in the switch.
         */
        public static int toInteger(SortMethod sortMethod) {
            int sort = 0; // sort ascending = 0
            switch(sortMethod) {
                case ASCENDING:  sort = 0; break;
                case DESCENDING: sort = 1; break;
                case MANUAL:     sort = 2; break;
            }
            return sort;
        }

        /**
         * Produces the codes that ReadSettings and SaveSettings store, so
         * fromString(toStringValue(x)) returns x for each value.
         */
        public static String toStringValue(SortMethod sortMethod) {
            String sort = "0";
            switch(sortMethod) {
                case ASCENDING:  sort = "0"; break;
                case DESCENDING: sort = "1"; break;
                case MANUAL:     sort = "2"; break;
            }
            return sort;
        }
    }
}
