package com.selviza.stockvalueanalyzerpro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockAnalyzerHelper;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockItem;

/**
 * Shows either a price chart or a financial statement for one stock in a WebView whose asset page
 * pulls its data back through the "jsinterface" bridge. State is kept in the application object,
 * keyed by the class's simple name, so every instance of this class shares one saved slot.
 */
public class PriceChartExtFragment extends android.support.v4.app.Fragment
        implements RefreshInterface {

    private StockItem stockItem;//Stock Item for which data are fetched
    /**
     * Volatile because the JavaScript bridge methods read it on a WebView background thread, while
     * the service callbacks write it.
     */
    private volatile String data = null;//Data, which are downloaded via WCF

    private WebView webView;//WebView, which displays stock data
    /**
     * Written by CallBack() on the bridge thread and read by the service callbacks, which is why
     * it is volatile.
     */
    private volatile boolean webPageReady = false;//Flag, that become true, when HTML page is constructed successfully
    private ProgressBar progressbar; //Progress bar indicates that data download is in progress
    private boolean loadDataStarted; //Flag indicating whether data download is in progress

    private boolean isPriceChartType = true; //True: price chart, false - financial statement

    private String currentStatement = "incomeSt"; //Current statement which user is watching
    private boolean isAnnual = true; //True: Annual Statement, false - Quarterly Statement

    //Constructor, that restores the state of the fragment from previous
    public PriceChartExtFragment() {
        //Restore fragment state saved last time
        State savedState = (State)MyApplication.getMyApplication().getFragmentSavedState(getClass().getSimpleName());
        // Runs before onCreateView, so a restored stock item is already set when the view is
        // built. Whatever the last instance saved is applied here, whichever stock it belonged to.
        if(savedState != null)//If fragment state was saved
            savedState.Restore(this); //Restore fragment's members from the saved object
    }

    //<editor-fold desc="State">

    private class State {
        /**
         * Field initialisers copy the outer fragment's values when new State() runs, so the object
         * is a snapshot taken in onSaveInstanceState.
         */
        public StockItem stock  = PriceChartExtFragment.this.stockItem;//Stock identifier, for which data are downloaded
        public String dataString = PriceChartExtFragment.this.data;//Webpage content
        public boolean isPriceChart = PriceChartExtFragment.this.isPriceChartType;//Price chart or financial statement
        public String statement = PriceChartExtFragment.this.currentStatement;//Current statement which user is watching
        public boolean annual = PriceChartExtFragment.this.isAnnual; //True: Annual Statement, false - Quarterly Statement

        //Constructor
        public State() {}//Ctor

        //Set fragment's members from the state object
        public void Restore(PriceChartExtFragment fragment){
            // Goes through the setter rather than the field so both paths that set the stock stay
            // the same.
            fragment.setStockItem(stock);//Stock item
            fragment.data = dataString;//Webpage content
            fragment.isPriceChartType = isPriceChart;//Price chart or financial statement
            fragment.currentStatement = statement;//Current statement which user is watching
            fragment.isAnnual = annual; //True: Annual Statement, false - Quarterly Statement
        }
    }
    //</editor-fold>

    //<editor-fold desc="Callbacks">

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The snapshot lives in the application object, not the Bundle, so it survives only while
        // the process does.
        MyApplication.getMyApplication().setFragmentSavedState(getClass().getSimpleName(), new State());
        super.onSaveInstanceState(savedInstanceState);
    }//onSaveInstanceState

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_price_chart_ext, container, false);

        loadDataStarted = false; //Data download is not yet started

        setHasOptionsMenu(true); //Options menu

        Bundle arg = getArguments();//Get passed arguments, needed to start the fragment

        Gson gson = new Gson();
        // Arguments are applied after the constructor's restore, so they override the restored
        // chart type, statement and period. Any value other than "true" (case ignored) means
        // false.
        if (arg != null && arg.containsKey("EXTRA_START_DATA2"))
            isPriceChartType = ("true".equalsIgnoreCase(arg.getString("EXTRA_START_DATA2")));//Check whether price chart should be shown or financial statement

        if (arg != null && arg.containsKey("EXTRA_START_STATEMENT"))
            currentStatement = arg.getString("EXTRA_START_STATEMENT");//Check what statement should be shown

        if (arg != null && arg.containsKey("EXTRA_START_ANNUAL"))
            isAnnual = ("true".equalsIgnoreCase(arg.getString("EXTRA_START_ANNUAL")));//Check whether annual or quarterly data should be shown

        // The stock comes only from the restored state or setStockItem(); arguments never supply
        // it. Without one the fragment pops itself and returns a view with no WebView wired up.
        if (stockItem == null) {//If no stock to show is specified
            getActivity().getSupportFragmentManager().popBackStack();//Close window
            return rootView;
        }//if

        // Assumes the host activity is MainActivity.
        final MainActivity activity = (MainActivity)this.getActivity();//Get current activity to set the window title

        webView = (WebView) rootView.findViewById(R.id.browser_view);//Get WebView instance
        progressbar = (ProgressBar)rootView.findViewById(R.id.progressbar);//Get Progress Bar

        webView.getSettings().setJavaScriptEnabled(true); //Enable JavaScript
        // The asset pages call into Java under this exact name, so renaming it breaks both pages.
        webView.addJavascriptInterface(new JavaScriptInterface(), "jsinterface");//Set java script functions interface

        //Logs JavaScript console messages
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("MyApplication", consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
                return super.onConsoleMessage(consoleMessage);
            }
        });
        // Price chart data is not cached on the stock item. Only data restored from a saved state
        // avoids a download.
        if(isPriceChartType) {
            activity.setTitle(String.format("%s %s Price Chart", stockItem.Identifier, stockItem.CountryCode));
            webView.loadUrl("file:///android_asset/PriceCharts.html");//Open WebView
        }
        else {
            // Statements are cached per period on the stock item. A null cache leaves data null,
            // and the check below then starts a download.
            if (isAnnual) {
                activity.setTitle(String.format("%s %s Annual Statement", stockItem.Identifier, stockItem.CountryCode));
                data = stockItem.AnnualStatement; //Data, which are downloaded via WCF
            }
            else {
                activity.setTitle(String.format("%s %s Quarterly Statement", stockItem.Identifier, stockItem.CountryCode));
                data = stockItem.QuarterlyStatement; //Data, which are downloaded via WCF
            }

            webView.loadUrl("file:///android_asset/FinStatements.html");//Open WebView
        }

        //Check if data already available
        if(data == null)
            Refresh();//Perform data download

        return rootView;
    }//onCreateView

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.price_chart_fragment, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // The page is told to refresh first, then new data is fetched. When it arrives and the
            // page is ready, the build is started again.
            webView.loadUrl("javascript:Refresh()");//Perform data download

            Refresh();//Perform data download
            return true;
        }

        return super.onOptionsItemSelected(item);
    }//onOptionsItemSelected

    @Override
    public void Refresh() {
        // Only one download runs at a time. The flag is cleared in the callback on both success
        // and error, so a failed call does not block later refreshes.
        if(loadDataStarted) //Check if data download is in progress
            return;//if

        loadDataStarted = true;//Loading in progress

        progressbar.setVisibility(View.VISIBLE); //Show progress bar

        if(isPriceChartType) {
            //Perform call to get the price chart data
            StockAnalyzerHelper.getPriceChartData(getActivity(), stockItem, new CallServiceCallback() {
                @Override//Called after the stocks are returned from calling of service
                public void onServiceCallFinished(Object data, Exception e) {
                    // The flag and progress bar are reset before the activity check, so they are
                    // cleared on every outcome.
                    loadDataStarted = false;//Loading not in progress
                    progressbar.setVisibility(View.GONE);//Hide progress bar

                    if (e != null) {//If error occurred
                        // getActivity() returns null once the fragment is detached. In that case
                        // the error is dropped without any UI.
                        if (PriceChartExtFragment.this.getActivity() == null) {
                            return; //If fragment was closed
                        }//if

                        MainActivity mainActivity = (MainActivity) PriceChartExtFragment.this.getActivity();
                        if(e instanceof NoNetworkConnectionException) {//No internet connection
                            // The no-network message is shown at most once while the shared flag
                            // stays set. This class never clears the flag itself.
                            if (!PublicConst.isNoInternetConnectionMessageShown()) {
                                PublicConst.setNoInternetConnectionMessageShown(true);//Not show message second time
                                PublicConst.ShowErrorMessage(mainActivity, e); //Show error message
                            }//if
                        }
                        else if (PublicConst.AllowSendAutoFeedback) {
                            //Reset previously saved fragment, so it will be re-created from scratch
                            MyApplication.getMyApplication().setFragmentSavedState(FeedbackFragment.class.getSimpleName(), null);

                            //Send auto feedback to the developers by opening Feedback Notification Fragment
                            Fragment newContent = new FeedbackFragment();
                            // The feedback screen replaces this one. Its saved state is cleared
                            // first so it is built from these arguments and not from an earlier
                            // report.
                            Bundle arg = new Bundle();
                            String message = PublicConst.PrepareException("PriceChartExtFragment.LoadData", e);
                            arg.putString("EXTRA_START_DATA", message);
                            newContent.setArguments(arg);
                            FragmentTransaction fragmentTransaction = PriceChartExtFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.main_content_container, newContent);
                            // On tablets the feedback screen is not put on the back stack.
                            if (!mainActivity.isTablet)
                                fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commitAllowingStateLoss();
                        } else//if
                            PublicConst.ShowErrorMessage(PriceChartExtFragment.this.getActivity(), e); //Show error message
                    } else {//If no error occurred
                        // Handshake with CallBack(): whichever of "data arrived" and "page ready"
                        // happens second starts the build. If the page isn't ready yet, CallBack()
                        // will start it.
                        PriceChartExtFragment.this.data = (String) data;
                        if (webPageReady) {//If page already available
                            webView.loadUrl("javascript:StartBuild()");//Rebuild chart, after additional data are fetched
                        }
                    }//if
                }//onServiceCallFinished
            });
        } else {
            //Perform call to get the statement
            StockAnalyzerHelper.getFinStatement(getActivity(), stockItem, isAnnual, new CallServiceCallback() {
                @Override//Called after the stocks are returned from calling of service
                public void onServiceCallFinished(Object data, Exception e) {
                    loadDataStarted = false;//Loading not in progress
                    progressbar.setVisibility(View.GONE);//Hide progress bar

                    if (e != null) {//If error occurred
                        if (PriceChartExtFragment.this.getActivity() == null) {
                            return; //If fragment was closed
                        }//if

                        MainActivity mainActivity = (MainActivity) PriceChartExtFragment.this.getActivity();
                        if(e instanceof NoNetworkConnectionException) {//No internet connection
                            if (!PublicConst.isNoInternetConnectionMessageShown()) {
                                PublicConst.setNoInternetConnectionMessageShown(true);//Not show message second time
                                PublicConst.ShowErrorMessage(mainActivity, e); //Show error message
                            }//if
                        }
                        else if (PublicConst.AllowSendAutoFeedback) {
                            //Reset previously saved fragment, so it will be re-created from scratch
                            MyApplication.getMyApplication().setFragmentSavedState(FeedbackFragment.class.getSimpleName(), null);

                            //Send auto feedback to the developers by opening Feedback Notification Fragment
                            Fragment newContent = new FeedbackFragment();
                            Bundle arg = new Bundle();
                            String message = PublicConst.PrepareException("PriceChartExtFragment.LoadData FinStatement", e);
                            arg.putString("EXTRA_START_DATA", message);
                            newContent.setArguments(arg);
                            FragmentTransaction fragmentTransaction = PriceChartExtFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.main_content_container, newContent);
                            if (!mainActivity.isTablet)
                                fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commitAllowingStateLoss();
                        } else//if
                            PublicConst.ShowErrorMessage(PriceChartExtFragment.this.getActivity(), e); //Show error message
                    } else {//If no error occurred
                        // The statement is also stored on the stock item, per period. A later
                        // onCreateView then finds it without downloading, and State saves it along
                        // with the stock.
                        PriceChartExtFragment.this.data = (String) data;
                        if(isAnnual) //If annual statement
                            PriceChartExtFragment.this.stockItem.AnnualStatement = PriceChartExtFragment.this.data; //Store statement in the stockItem object
                        else //If quarterly statement
                            PriceChartExtFragment.this.stockItem.QuarterlyStatement = PriceChartExtFragment.this.data;//Store statement in the stockItem object

                        if (webPageReady) {//If page already available
                            // The statement page's entry point is startDrawStock(), not the chart
                            // page's StartBuild().
                            webView.loadUrl("javascript:startDrawStock()");//Rebuild graph, after additional data are fetched
                        }
                    }//if
                }//onServiceCallFinished
            });

        }//if
    }
    //</editor-fold>

    //<editor-fold desc="JavaScript Interface">
    //Helper class used by JavaScript interface
    final class JavaScriptInterface {
        JavaScriptInterface() {
        }//Ctor

        @JavascriptInterface //Returns current stock name
        @SuppressWarnings("unused")//Used by JavaScript
        public String getStockName() {
            // Returns stockItem.Identifier. The stock is set before the page loads, so it is not
            // null here.
            return stockItem.Identifier;
        }

        @JavascriptInterface //Returns current stock identifier
        @SuppressWarnings("unused")//Used by JavaScript
        public String getStockIdentifier() {
            // Returns stockItem.CountryCode.
            return stockItem.CountryCode;
        }

        @JavascriptInterface //Returns current statement
        @SuppressWarnings("unused")//Used by JavaScript
        public String getStatement() {
            return currentStatement;
        }

        @JavascriptInterface //Returns data which are used
        @SuppressWarnings("unused")//Used by JavaScript
        public String getStockChartData() {
            // Null until the data has been downloaded or restored. The page is expected to call
            // CallBack() and wait for a build call.
            return data;
        }

        @JavascriptInterface //Called from JavaScript when HTML is loaded and ready and data already received from the service
        @SuppressWarnings("unused")//Used by JavaScript
        public void CallBack() {
            // Set before data is checked, so a download that finishes after this point sees the
            // page as ready and starts the build itself.
            webPageReady = true;
            if(data != null) {
                if(isPriceChartType)
                    webView.post(new Runnable() {
                        public void run() {
                            webView.loadUrl("javascript:StartBuild()");
                        }
                    });
                else
                    webView.post(new Runnable() {
                        public void run() {
                            webView.loadUrl("javascript:startDrawStock()");
                        }
                    });
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Properties">

    public StockItem getStockItem() {
        return stockItem;
    }

    /**
     * Must be called before the view is created. Otherwise onCreateView finds no stock and closes
     * the fragment.
     */
    public void setStockItem(StockItem item) {
        stockItem = item;
    }
    //</editor-fold>
}
