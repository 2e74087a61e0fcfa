package com.selviza.stockvalueanalyzerpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockAnalyzerHelper;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockItem;
import com.selviza.stockvalueanalyzerpro.Yahoo.YahooHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Process-wide settings and the helpers every screen shares. SettingsHelper moves the settings
 * between these fields and the preferences.
 */
public class PublicConst {
    private static final String LOG_TAG = "StockValueAnalyzerPro";

    // Dates the service has no value for are before this one
    public static final Date NULL_DATE = new Date(0);

    // Settings read by SettingsHelper.ReadSettings
    public static boolean NonFirstStart = false;
    public static boolean IsFirstLaunch = false;
    public static boolean AllowInteractiveChart = true;
    public static boolean AllowAccessToPriceChartFromList = false;
    public static boolean AllowSendAutoFeedback = false;
    public static SettingsHelper.SortMethod CurrentSortMethod = SettingsHelper.SortMethod.MANUAL;
    public static String SiteKeyAccess = "";
    public static String LastUsedEmail = "";
    public static int VideoListRevision = 0;
    public static int MaxItemsPerWatchList = 30;
    public static int MaxItemsPerWatchListByServer = 30;
    public static int MaxWatchListQuantityServer = 1;
    private static int MaxWatchListQuantity = 1;
    private static String SiteLoginName = "";

    // Settings the service sends (CommonHelper.GetSettingsWithRetry)
    // 1: Yahoo quotes with the service as fallback, 2: the StockAnalyzer service only
    public static int AllowedServerType = 2;
    public static boolean AllowMultiplyTutorialCategories = false;
    // Standalone mode has no subscription to expire; a linked account's IsWLAvailable decides
    public static boolean IsUserSubscriptionActive = true;
    public static int MaxSearchStockRowLimit = 20;

    // Asks SettingsFragment to open the account link dialog once
    public static boolean LinkSelvizaAccount = false;
    public static boolean internetConnectionChecked = false;
    private static boolean noInternetConnectionMessageShown = false;
    private static boolean settingsReceived = false;

    public static int getMaxWatchListQuantity() {
        return MaxWatchListQuantity;
    }

    public static void setMaxWatchListQuantity(int value) {
        MaxWatchListQuantity = value;
    }

    public static String getSiteLoginName() {
        return SiteLoginName;
    }

    public static void setSiteLoginName(String value) {
        SiteLoginName = value;
    }

    public static boolean isNoInternetConnectionMessageShown() {
        return noInternetConnectionMessageShown;
    }

    public static void setNoInternetConnectionMessageShown(boolean value) {
        noInternetConnectionMessageShown = value;
    }

    public static boolean isSettingsReceived() {
        return settingsReceived;
    }

    public static void setSettingsReceived(boolean value) {
        settingsReceived = value;
    }

    public static void LogPrint(String message) {
        Log.d(LOG_TAG, message);
    }

    public static void LogPrint(String message, Exception e) {
        LogPrint(message, e, true);
    }

    public static void LogPrint(String message, Exception e, boolean printStackTrace) {
        if (printStackTrace) {
            Log.e(LOG_TAG, message, e);
        } else {
            Log.e(LOG_TAG, message + ": " + e);
        }
    }

    /**
     * Reads the service's WCF JSON date, "/Date(1700000000000+0100)/": milliseconds since the
     * epoch in UTC, the offset only tells the server's zone. Anything else gives NULL_DATE.
     */
    public static Date ConvertJsonStringToDate(String jsonDate) {
        if (jsonDate == null) return NULL_DATE;
        Matcher matcher = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/").matcher(jsonDate.trim());
        if (!matcher.matches()) return NULL_DATE;
        return new Date(Long.parseLong(matcher.group(1)));
    }

    /**
     * True for the exceptions of a host that can't be reached, also when wrapped (Webb wraps them).
     */
    public static boolean isNoNetworkError(Exception ex) {
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (t instanceof NoNetworkConnectionException || t instanceof UnknownHostException
                    || t instanceof ConnectException || t instanceof NoRouteToHostException
                    || t instanceof SocketTimeoutException) {
                return true;
            }
            if (t.getCause() == t) break;
        }
        return false;
    }

    public static boolean hasActiveInternetConnection(Context context) {
        if (internetConnectionChecked) return true;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        internetConnectionChecked = networkInfo != null && networkInfo.isConnected();
        return internetConnectionChecked;
    }

    public static void ShowErrorMessage(Context context, Exception e) {
        if (context == null) return;
        String message = e.getMessage() != null ? e.getMessage() : e.toString();
        MyApplication.createAndShowDialog(message, context.getString(R.string.public_const_error_title), context);
    }

    /**
     * The text the feedback screen is filled with when a service call failed.
     */
    public static String PrepareException(String place, Exception e) {
        StringWriter stackTrace = new StringWriter();
        e.printStackTrace(new PrintWriter(stackTrace));
        return String.format("Error in %s (version %s, Android %s):\n%s", place, BuildConfig.VERSION_NAME,
                android.os.Build.VERSION.RELEASE, stackTrace.toString());
    }

    /**
     * The error handling of a failed service call: the no-network message once, else the feedback
     * screen with the error report when auto feedback is on, else the message.
     */
    public static void CallServiceReturnError(MainActivity activity, Exception e) {
        if (activity == null) return;
        if (e instanceof NoNetworkConnectionException) {
            if (!isNoInternetConnectionMessageShown()) {
                setNoInternetConnectionMessageShown(true);
                ShowErrorMessage(activity, e);
            }
        } else if (AllowSendAutoFeedback) {
            MyApplication.getMyApplication().setFragmentSavedState(FeedbackFragment.class.getSimpleName(), null);
            Fragment fragment = new FeedbackFragment();
            Bundle arguments = new Bundle();
            arguments.putString("EXTRA_START_DATA", PrepareException(activity.getClass().getSimpleName(), e));
            fragment.setArguments(arguments);
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_content_container, fragment, FeedbackFragment.class.getSimpleName());
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        } else {
            ShowErrorMessage(activity, e);
        }
    }

    // Drawable behind a value by the result key the service sends
    public static int getBackgroundColorByResult(String result) {
        if ("good".equals(result)) return R.drawable.rounded_corner_green;
        if ("bad".equals(result)) return R.drawable.rounded_corner_red;
        if ("fair".equals(result)) return R.drawable.gray;
        return R.drawable.white;
    }

    public static int getBackgroundColorByResultGrowth(String result) {
        if ("good".equals(result)) return R.drawable.rounded_small_corner_green;
        if ("bad".equals(result)) return R.drawable.rounded_small_corner_red;
        if ("fair".equals(result)) return R.drawable.gray;
        return R.drawable.white;
    }

    // Text colour on that background: white on colours, hidden on white, black for no result
    public static int getForegroundColorByResult(Context context, String result) {
        if (result == null || result.length() == 0) return ContextCompat.getColor(context, android.R.color.black);
        return ContextCompat.getColor(context, R.color.white);
    }

    public static boolean isXLargeTablet() {
        int screenSize = MyApplication.getAppContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean isLandscape() {
        return MyApplication.getAppContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Reads the prices of the given items in the background (Yahoo first when the service allows
     * it, as WatchListHelper.AddStockToHistory does), writes the lists, tells the screens and
     * gives the callback the error, if any.
     */
    public static void ReadStockPrices(final Context context, final ArrayList<StockItem> stockItems, final CallServiceCallback callback) {
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    if (!hasActiveInternetConnection(MyApplication.getAppContext())) {
                        throw new NoNetworkConnectionException();
                    }
                    if (AllowedServerType == 1) {
                        try {
                            YahooHelper.loadYahooStockPrices(stockItems, stockItems, 0);
                        } catch (Exception e) {
                            StockAnalyzerHelper.loadStockPrices(stockItems, stockItems);
                        }
                    } else {
                        StockAnalyzerHelper.loadStockPrices(stockItems, stockItems);
                    }
                } catch (Exception e) {
                    LogPrint("PublicConst.ReadStockPrices", e, false);
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Exception e) {
                SettingsHelper.WriteWatchLists();
                MyApplication.getAppContext().sendBroadcast(new Intent(s2oBroadcastReceiver.READ_STOCK_PRICES_FINISHED));
                if (callback != null) {
                    callback.onServiceCallFinished(null, e);
                }
            }
        }.execute();
    }

    /**
     * Tells that the linked account has no active subscription; the callback runs when it is
     * closed.
     */
    public static void LicenseValidationMessage(Context context, final CallServiceCallback callback) {
        if (context == null) return;
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.public_const_subscription_title))
                .setMessage(context.getString(R.string.public_const_subscription_message))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (callback != null) {
                            callback.onServiceCallFinished(null, null);
                        }
                    }
                })
                .show();
    }

    /**
     * Unlinks the account: back to the standalone state, its limits and its own watch-list file.
     */
    public static void SetDemoMode(Context context, boolean keepLoginName) {
        SiteKeyAccess = "";
        if (!keepLoginName) {
            setSiteLoginName("");
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(context.getString(R.string.settings_site_key_access_key), SiteKeyAccess);
        editor.putString(context.getString(R.string.settings_site_login_name_key), getSiteLoginName());
        editor.commit();
        SettingsHelper.RemoveLinkedFile();
        IsUserSubscriptionActive = true;
        MaxWatchListQuantityServer = 1;
        setMaxWatchListQuantity(MaxWatchListQuantityServer);
        MaxItemsPerWatchList = MaxItemsPerWatchListByServer;
        SettingsHelper.ReadWatchLists();
        WatchListHelper.setCurrentWatchListIndex(0);
        SettingsHelper.SaveSettings();
    }
}
