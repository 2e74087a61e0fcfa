/*
 * Shows a table of a stock's growth rates, titled as historical or year-over-year, with the data
 * fetched through StockAnalyzerHelper.getGrowthRates. The request parameters arrive as JSON under
 * "EXTRA_START_DATA" in the arguments, and the fetched GrowthGradeResult is kept in a field so
 * that a recreated view can rebuild the table without a new request. Both fields survive
 * recreation through the inner State object: onSaveInstanceState stores it in the application's
 * saved-state map under the class's simple name, and the constructor restores it. BuildTable lays
 * out a header row, one row per item, thin spacer cells between columns and divider rows between
 * rows, then replaces the progress bar with the data section.
 */
package com.selviza.stockvalueanalyzerpro;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.GrowthGradeResult;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.GrowthRatesParam;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockAnalyzerHelper;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.TableCell;

import java.lang.reflect.Type;
import java.util.Hashtable;

public class GrowthRatesFragment extends Fragment {
    /**
     * Request parameters. They are read from the arguments only while still null, so a value
     * restored by the constructor takes precedence over the arguments.
     */
    private GrowthRatesParam growthRatesParam=null;
    /**
     * Fetched result. When it is non-null, onCreateView builds the table at once and makes no
     * service call.
     */
    private GrowthGradeResult growthRatesData = null;

    private TableLayout table;

    /**
     * Runs before the fragment is attached. The state is looked up by class name, not by instance,
     * so any new GrowthRatesFragment takes the values from the last saved State.
     */
    public GrowthRatesFragment(){
        State fragmentState = (State) MyApplication.getMyApplication().getFragmentSavedState(getClass().getSimpleName());
        if (fragmentState != null) {
            fragmentState.Restore(this);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_growth_rates, container, false);
        this.table = (TableLayout)rootView.findViewById(R.id.table_holder);
        this.setHasOptionsMenu(true);
        final Activity activity = getActivity();

        Bundle arguments = this.getArguments();
        {
            Gson gson = new Gson();
            Type targetClassType = new TypeToken<GrowthRatesParam>() {}.getType();
            // Arguments are parsed only when nothing was restored. After this step
            // growthRatesParam must be non-null, because the title code below dereferences it.
            if (growthRatesParam==null && arguments != null && arguments.containsKey("EXTRA_START_DATA")) {
                growthRatesParam = gson.fromJson(arguments.getString("EXTRA_START_DATA"), targetClassType);
            }
        }
        // isHistorical is a string that is compared with "true". Any other value, including
        // "True", selects the year-over-year header.
        if(growthRatesParam.isHistorical.equals("true")) {
            activity.setTitle(growthRatesParam.HeaderPrefix+" "+getResources().getString(R.string.historical_growth_rates_header));
        }else{
            activity.setTitle(growthRatesParam.HeaderPrefix+" "+getResources().getString(R.string.yoy_growth_rates_header));
        }

        if(this.growthRatesData!=null){
            BuildTable(rootView);
        }else {
            // The shared flag is reset so that this request can show the no-connection message
            // once. Later errors of that kind in the same request are then silent.
            PublicConst.setNoInternetConnectionMessageShown(false);
            StockAnalyzerHelper.getGrowthRates(activity, this.growthRatesParam, new CallServiceCallback() {
                public void onServiceCallFinished(Object result, Exception error) {
                    // On success the table is built here, unless the fragment has left its
                    // activity, and errors are handled below. If both result and error are null,
                    // nothing happens and the progress bar stays visible.
                    if (error == null && result != null) {
                        growthRatesData = (GrowthGradeResult) result;
                        if (getActivity() != null) BuildTable(rootView);
                    }
                    if (error != null) {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        if (mainActivity == null) return;

                        // On a lost connection the message is shown only the first time the flag
                        // is clear. The fragment pops itself off the back stack only when it has
                        // no data to display.
                        if (error instanceof NoNetworkConnectionException) {
                            if (!PublicConst.isNoInternetConnectionMessageShown()) {
                                PublicConst.setNoInternetConnectionMessageShown(true);
                                PublicConst.ShowErrorMessage(mainActivity,error);
                                if (growthRatesData == null) {
                                    mainActivity.getSupportFragmentManager().popBackStack();
                                }
                            }
                        } else {
                            // For any other error, the exception text is either sent to
                            // FeedbackFragment as its start data or shown directly, depending on
                            // the AllowSendAutoFeedback setting.
                            if (PublicConst.AllowSendAutoFeedback) {
                                FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();

                                MyApplication.getMyApplication().setFragmentSavedState(FeedbackFragment.class.getSimpleName(), null);
                                Fragment fragment = new FeedbackFragment();
                                Bundle args = new Bundle();
                                args.putString("EXTRA_START_DATA", PublicConst.PrepareException("GrowthRatesFragment.onCreateView()  StockAnalyzerHelper.getGrowthRates()", error));
                                fragment.setArguments(args);
                                FragmentTransaction ft = fragmentManager.beginTransaction();
                                ft.replace(R.id.main_content_container, fragment);
                                ft.addToBackStack(null);
                                // The callback can arrive after the activity has saved its state.
                                // A plain commit would throw IllegalStateException in that case.
                                ft.commitAllowingStateLoss();
                            } else {
                                // getActivity() is non-null here because mainActivity was checked
                                // above.
                                PublicConst.ShowErrorMessage(getActivity(), error);
                            }
                        }
                    }
                }
            });
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.growth_rates_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The field initializers in State copy the current data and params at the moment it is
        // constructed.
        MyApplication.getMyApplication().setFragmentSavedState(getClass().getSimpleName(), new GrowthRatesFragment.State());
        super.onSaveInstanceState(outState);
    }

    /**
     * Snapshot of the two fields that need restoring. Restore writes them into whichever fragment
     * instance is passed to it.
     */
    private class State {
        public GrowthGradeResult growthRatesDataState = growthRatesData;
        public GrowthRatesParam growthRatesParamState = growthRatesParam;

        public void Restore(GrowthRatesFragment f) {
            f.growthRatesData = growthRatesDataState;
            f.growthRatesParam = growthRatesParamState;
        }
    }

    /**
     * Requires growthRatesData with columnsArray, rowsArray and data. Each row gets a label cell,
     * then one cell per column, with a spacer view after each cell, and the trailing spacer is
     * removed. Example with 3 columns: 4 text cells and 4 spacers are added, one spacer is
     * dropped, and the row holds 7 views.
     */
    private void BuildTable(final View rootView){
        Context context = rootView.getContext();
        Resources r = getResources();

        TableRow.LayoutParams lpRow =new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT);
        // Spacer cells are growth_rates_cell_space wide. Text cells use lpRow and fill the row.
        TableRow.LayoutParams lp =new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.MATCH_PARENT);
        lp.width = getResources().getDimensionPixelSize(R.dimen.growth_rates_cell_space);


        TableRow tableRow = new TableRow(context);
        TableRow.LayoutParams TAB_HEADERS =new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);

        tableRow.setLayoutParams(TAB_HEADERS);

        // last spacer added to a row, removed once the row is complete
        View v;
        {
            TextView tv = new TextView(context);
            tv.setLayoutParams(lpRow);
            tv.setPadding((int) r.getDimension(R.dimen.small_horizontal_margin),
                    (int) r.getDimension(R.dimen.small_vertical_margin),
                    (int) r.getDimension(R.dimen.small_horizontal_margin),
                    (int) r.getDimension(R.dimen.small_vertical_margin));
            tv.setBackgroundResource(R.drawable.gray);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );
            tv.setText(getResources().getString(R.string.item_name_header));
            tableRow.addView(tv);

            v = new View(context);
            v.setLayoutParams(lp);
            v.setBackgroundResource(R.drawable.white);
            tableRow.addView(v);
        }
        // Column headers, one per entry in columnsArray, in the same order that the data cells use
        // below.
        for(String fldName: this.growthRatesData.columnsArray){
            TextView tv = new TextView(context);
            tv.setLayoutParams(lpRow);
            tv.setPadding((int) r.getDimension(R.dimen.small_horizontal_margin),
                    (int) r.getDimension(R.dimen.small_vertical_margin),
                    (int) r.getDimension(R.dimen.small_horizontal_margin),
                    (int) r.getDimension(R.dimen.small_vertical_margin));
            tv.setBackgroundResource(R.drawable.gray);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );
            tv.setText(fldName);
            tableRow.addView(tv);

            v = new View(context);
            v.setLayoutParams(lp);
            v.setBackgroundResource(R.drawable.white);
            tableRow.addView(v);
        }
        // v is the spacer added last, so removing it leaves no gap after the final column.
        tableRow.removeView(v);

        table.addView(tableRow);

        // White divider under the header. Passing false leaves its first cell without a
        // background.
        AddHorizontalDivider(false, context);

        for(String fldName : this.growthRatesData.rowsArray){
            tableRow = new TableRow(context);
            tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            {
                TextView tv = new TextView(context);
                tv.setLayoutParams(lpRow);
                tv.setPadding((int) r.getDimension(R.dimen.small_horizontal_margin),
                        (int) r.getDimension(R.dimen.small_vertical_margin),
                        (int) r.getDimension(R.dimen.small_horizontal_margin),
                        (int) r.getDimension(R.dimen.small_vertical_margin));
                tv.setBackgroundResource(R.drawable.white);
                tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                tv.setText(fldName);
                tableRow.addView(tv);

                v = new View(context);
                v.setLayoutParams(lp);
                v.setBackgroundResource(R.drawable.white);
                tableRow.addView(v);
            }
            // Every name in rowsArray needs an entry in data, because ht is dereferenced for each
            // column.
            Hashtable<String,TableCell> ht = this.growthRatesData.data.get(fldName);
            for(String colName : this.growthRatesData.columnsArray){
                TextView tv = new TextView(context);
                tv.setLayoutParams(lpRow);
                tv.setPadding((int) r.getDimension(R.dimen.small_horizontal_margin),
                        (int) r.getDimension(R.dimen.small_vertical_margin),
                        (int) r.getDimension(R.dimen.small_horizontal_margin),
                        (int) r.getDimension(R.dimen.small_vertical_margin));
                // A missing cell becomes a blank white cell. A present cell gets its text and
                // colours from its Result string through PublicConst.
                TableCell tc = ht.get(colName);
                tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                if(tc!=null){
                    tv.setText(tc.ValueAsString);
                    tv.setTextColor(PublicConst.getForegroundColorByResult(context, tc.Result));
                    tv.setBackgroundResource(PublicConst.getBackgroundColorByResultGrowth(tc.Result));
                }else{
                    tv.setText("");
                    tv.setTextColor(ContextCompat.getColor(context,R.color.white));
                    tv.setBackgroundResource(R.drawable.white);
                }
                tableRow.addView(tv);

                v = new View(context);
                v.setLayoutParams(lp);
                v.setBackgroundResource(R.drawable.white);
                tableRow.addView(v);

            }
            tableRow.removeView(v);
            table.addView(tableRow);

            // Grey divider after each data row, so the row-name column shows a grey line between
            // rows.
            AddHorizontalDivider(true, context);
        }
        // Removes the last child, which is the divider after the final row, or the header divider
        // when rowsArray is empty.
        table.removeViewAt(table.getChildCount() - 1);

        // The data section becomes visible and the progress bar is hidden only after the whole
        // table is built.
        rootView.findViewById(R.id.growth_rate_data_section).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.progressbar).setVisibility(View.GONE);
    }

    /**
     * Waits about 50 ms off the UI thread, then checks the parent's width on the UI thread. While
     * the width is still 0, it starts another round. Once the width is known, the child's width is
     * set to match the parent.
     */
    private void resizeTable(final View parent, final View child){
        PublicConst.LogPrint("resizeTable called");
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The sleep only serves as a delay. An interruption is ignored, and the width
                    // check follows as usual.
                    Thread.sleep(50);
                }catch(InterruptedException e){
                }
                return null;
            }
            @Override
            protected void onPostExecute(final Void nothing) {
                // onPostExecute runs on the UI thread, so reading the view's width and changing
                // its layout params here is allowed.
                int parentWidth = parent.getWidth();
                if(parentWidth<1){
                    resizeTable(parent,child);
                }else{
                    ViewGroup.LayoutParams lp= child.getLayoutParams();
                    lp.width = parentWidth;
                    child.setLayoutParams(lp);
                }
            }
        }.execute();
    }

    /**
     * Builds a divider row that is growth_rates_cell_space tall and has the same view count as a
     * data row. It holds a first cell (grey when isGrey, otherwise without a background), a white
     * spacer, and two white views per column, with the last one removed. Example with 3 columns: 2
     * + 6 − 1 = 7 views, matching 1 label, 3 cells and 3 spacers.
     */
    private void AddHorizontalDivider(boolean isGrey, Context context){
        TableRow.LayoutParams lp =new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
        lp.height = getResources().getDimensionPixelSize(R.dimen.growth_rates_cell_space);

        TableRow tableRow = new TableRow(context);
        tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

        View v = new View(context);
        v.setLayoutParams(lp);
        if(isGrey){
            v.setBackgroundResource(R.drawable.gray);
        }
        tableRow.addView(v);

        v = new View(context);
        v.setLayoutParams(lp);
        v.setBackgroundResource(R.drawable.white);
        tableRow.addView(v);

        for(String fldName: this.growthRatesData.columnsArray){
            v = new View(context);
            v.setLayoutParams(lp);
            v.setBackgroundResource(R.drawable.white);
            tableRow.addView(v);

            v = new View(context);
            v.setLayoutParams(lp);
            v.setBackgroundResource(R.drawable.white);
            tableRow.addView(v);
        }
        tableRow.removeView(v);
        table.addView(tableRow);
    }
}
