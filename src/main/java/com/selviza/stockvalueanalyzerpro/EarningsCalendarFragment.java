/*
 * Shows the earnings calendar as one flat list: for each group, a header row followed by its
 * company rows. Data is fetched through S2OUserHelper.loadEarningsCalendar, and the
 * CallServiceCallback fills the shared list and sets dataReceived. The list and that flag are
 * saved to, and restored from, the application-wide map under this class's simple name. Tapping a
 * company row serializes a StockItem to JSON and opens either a price chart or the stock analyzer
 * in the main content container.
 */
package com.selviza.stockvalueanalyzerpro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selviza.stockvalueanalyzerpro.WCFService.S2OUser.EarningCalendarGroup;
import com.selviza.stockvalueanalyzerpro.WCFService.S2OUser.EarningsCalendarResponse;
import com.selviza.stockvalueanalyzerpro.WCFService.S2OUser.S2OUserHelper;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockItem;

import java.util.ArrayList;

public class EarningsCalendarFragment extends Fragment {
    ListView listView;
    ProgressBar progressBar;
    /**
     * Set true only by a successful load; until then the adapter reports zero rows.
     */
    private boolean dataReceived;
    /**
     * The same list object is shared with the adapter and with State, so loads refill it in place
     * instead of replacing it.
     */
    private ArrayList<EarningCalendarGroup> list;
    EarningsCalendarAdapter adapter;

    /**
     * The saved slot is keyed by the simple class name, so any earlier instance's list and flag
     * are reused.
     */
    public EarningsCalendarFragment() {
        // Restore the state stored earlier.
        State s = (State) MyApplication.getMyApplication().getFragmentSavedState(this.getClass().getSimpleName());
        if (s != null) {
            s.Restore(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_earnings_calendar, container, false);

        setHasOptionsMenu(true);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setTitle(activity.getString(R.string.earnings_calendar));
        }

        // Nothing restored, or a list saved before its data came, starts empty and fetches. A
        // restored list with its data is shown without reloading. progressBar must already be
        // bound, because LoadData uses it.
        if (list == null || !dataReceived) {
            dataReceived = false;
            list = new ArrayList<EarningCalendarGroup>();
            LoadData();
        }

        adapter = new EarningsCalendarAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ItemClicked(position, false);
            }
        });

        return rootView;
    }

    /**
     * analyzerClicked is true from a row's analyzer icon and false from a plain row tap; only a
     * plain tap can lead to a chart.
     */
    private void ItemClicked(int position, boolean analyzerClicked) {
        EarningsCalendarResponse r = GetEarningsCalendarResponseFromPosition(position);

        // Header and empty-calendar rows have no company, so taps on them do nothing.
        if (r == null) {
            return;
        }

        StockItem stockItem = new StockItem(r);

        Fragment fragment;
        Gson gson = new Gson();

        // With chart access enabled, a row tap opens the interactive chart or the plain chart, as
        // AllowInteractiveChart decides; otherwise, or for an icon tap, the analyzer opens.
        if (PublicConst.AllowAccessToPriceChartFromList && !analyzerClicked) {
            if (PublicConst.AllowInteractiveChart) {
                // Clearing the target's saved slot first means the new fragment's constructor
                // finds nothing to restore.
                MyApplication.getMyApplication().setFragmentSavedState(PriceChartExtFragment.class.getSimpleName(), null);
                fragment = new PriceChartExtFragment();
                ((PriceChartExtFragment) fragment).setStockItem(stockItem);
            } else {

                MyApplication.getMyApplication().setFragmentSavedState(PriceChartFragment.class.getSimpleName(), null);
                fragment = new PriceChartFragment();
            }
        } else {
            MyApplication.getMyApplication().setFragmentSavedState(StockAnalyzerFragment.class.getSimpleName(), null);
            fragment = new StockAnalyzerFragment();
        }

        MyApplication.getMyApplication().ClearSavedStateMap();

        MainActivity activity = (MainActivity) getActivity();
        Bundle args = new Bundle();
        // The target fragment reads the stock from this JSON under the same "EXTRA_START_DATA"
        // key.
        args.putString("EXTRA_START_DATA", gson.toJson(stockItem));

        fragment.setArguments(args);

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction ft;
        if (!activity.isTablet) {
            ft = fragmentManager.beginTransaction();
            ft.replace(R.id.main_content_container, fragment);
        } else {
            ft = fragmentManager.beginTransaction();
            ft.replace(R.id.main_content_container, fragment);
        }

        // Back returns to the calendar.
        ft.addToBackStack(null);
        ft.commit();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores a reference to the current list and flag, not a copy.
        MyApplication.getMyApplication().setFragmentSavedState(this.getClass().getSimpleName(), new State());
        super.onSaveInstanceState(outState);
    }

    private EarningsCalendarResponse GetEarningsCalendarResponseFromPosition(int position) {
        // Only company rows map to a response; any other row type yields null.
        if (adapter.getItemViewType(position) != EarningsCalendarAdapter.CELL_COMPANY_ROW) {
            return null;
        }

        return (EarningsCalendarResponse) adapter.getItem(position);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.earnings_calendar_fragment, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void LoadData() {
        // Shown while the request runs; the callback hides it on both success and failure.
        progressBar.setVisibility(View.VISIBLE);

        S2OUserHelper.loadEarningsCalendar(new CallServiceCallback() {
            @Override
            public void onServiceCallFinished(Object result, Exception ex) {
                progressBar.setVisibility(View.GONE);
                if (ex != null) {
                    MainActivity activity = (MainActivity) getActivity();
                    // A detached fragment has no activity, so the error is dropped.
                    if (activity == null)
                        return;

                    if (ex instanceof NoNetworkConnectionException) {
                        // The no-network message appears only while PublicConst's shown flag is
                        // still false, and showing it sets that flag.
                        if (!PublicConst.isNoInternetConnectionMessageShown()) {
                            PublicConst.setNoInternetConnectionMessageShown(true);
                            PublicConst.ShowErrorMessage(activity, ex);
                        }
                    } else if (PublicConst.AllowSendAutoFeedback) {
                        MyApplication.getMyApplication().setFragmentSavedState(FeedbackFragment.class.getSimpleName(), null);
                        Fragment fragment = new FeedbackFragment();
                        Bundle args = new Bundle();
                        args.putString("EXTRA_START_DATA", PublicConst.PrepareException("EarningsCalendarFragment.LoadData", ex));
                        fragment.setArguments(args);
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.main_content_container, fragment);
                        if (!activity.isTablet) {
                            ft.addToBackStack(null);
                        }
                        // Allowing state loss lets the replace go through even if the callback
                        // comes after the activity saved its state.
                        ft.commitAllowingStateLoss();
                    } else {
                        // Visualizare eroare
                        PublicConst.ShowErrorMessage(getActivity(), ex);
                    }
                } else {
                    // Refills the shared list in place, so State and the adapter see the new
                    // groups.
                    list.clear();
                    list.addAll((ArrayList<EarningCalendarGroup>) result);
                    dataReceived = true;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        return;
    }

    /**
     * Holds the list reference and the received flag between instances.
     */
    private class State {
        public ArrayList<EarningCalendarGroup> earningCalendarGroups;
        public boolean dataReceivedFromServer;

        public State() {
            this.earningCalendarGroups = list;
            this.dataReceivedFromServer = dataReceived;
        }

        public void Restore(EarningsCalendarFragment fragment) {
            fragment.list = this.earningCalendarGroups;
            fragment.dataReceived = this.dataReceivedFromServer;
        }
    }

    /**
     * Flattens the groups into rows. Example: group A with 2 items and group B with 1 give
     * getCount 5, where 0 is header A, 1 and 2 are A's items, 3 is header B and 4 is B's item.
     */
    private class EarningsCalendarAdapter extends BaseAdapter {
        public static final int CELL_EMPTY_CALENDAR = 0;
        public static final int CELL_HEADER = 1;
        public static final int CELL_COMPANY_ROW = 2;

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getCount() {
            if (!dataReceived) {
                return 0;
            }

            if (list.size() == 0) {
                // A received but empty calendar still shows one row, the empty-calendar cell.
                return 1;
            }

            int count = 0;
            for (EarningCalendarGroup ecg : list) {
                count += ecg.Items.size() + 1;
            }

            return count;
        }

        @Override
        public Object getItem(int position) {
            if (!dataReceived || list.size() == 0) {
                return null;
            }

            // Walk the groups: each contributes one header row plus its items
            int iterPos = position;
            for (int i = 0; ; i++) {
                EarningCalendarGroup ecg = list.get(i);
                if (iterPos == 0) {
                    return ecg;
                }
                if (iterPos < ecg.Items.size() + 1) {
                    return ecg.Items.get(iterPos - 1);
                }
                iterPos -= ecg.Items.size() + 1;
            }
        }

        @Override
        public long getItemId(int position) {
            // Returns -1 before data arrives and -2 for the single empty-calendar row; otherwise
            // the position itself.
            if (!dataReceived) {
                return -1;
            }

            if (list.size() == 0) {
                return -2;
            }

            return position;
        }

        @Override
        public int getItemViewType(int position) {
            if (list.size() == 0) {
                return CELL_EMPTY_CALENDAR;
            }

            if (getItem(position) instanceof EarningCalendarGroup) {
                return CELL_HEADER;
            }

            return CELL_COMPANY_ROW;
        }

        /**
         * A recycled view is reused only if its id equals the needed layout resource id; otherwise
         * a fresh one is inflated and tagged with that id.
         */
        @Override
        public View getView(final int pos, View inView, ViewGroup parent) {

            // Nézet típusának elkérése
            int tp = getItemViewType(pos);
            int layoutResourceId = getLayoutID(tp);

            // View befújása
            View view = inView;

            if (view != null) {
                if (view.getId() != layoutResourceId) {
                    view = null;
                }
            }

            if (view == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                view = inflater.inflate(layoutResourceId, null);
                view.setId(layoutResourceId);
            }

            // Nézet típusától függően egyebek
            switch (tp) {
                case CELL_EMPTY_CALENDAR:
                    break;
                case CELL_HEADER:
                    TextView header = (TextView) view.findViewById(R.id.header);
                    EarningCalendarGroup ecg = (EarningCalendarGroup) getItem(pos);
                    header.setText(ecg.Group);
                    break;
                case CELL_COMPANY_ROW:
                    SymbolView analyzerView = (SymbolView) view.findViewById(R.id.analyzer_view);
                    // Removes any listener left from the row this view showed before.
                    analyzerView.setOnClickListener(null);
                    // The analyzer icon appears only when a row tap opens a chart, giving a second
                    // route to the analyzer.
                    if (PublicConst.AllowAccessToPriceChartFromList) {
                        analyzerView.setVisibility(View.VISIBLE);
                        analyzerView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ItemClicked(pos, true);
                            }
                        });
                    } else {
                        analyzerView.setVisibility(View.GONE);
                    }

                    TextView earningDateView = (TextView) view.findViewById(R.id.earning_date);
                    TextView identifierView = (TextView) view.findViewById(R.id.companyIdentifier);
                    TextView countryCodeView = (TextView) view.findViewById(R.id.companyCountryCode);
                    TextView nameView = (TextView) view.findViewById(R.id.companyName);

                    EarningsCalendarResponse ecr = (EarningsCalendarResponse) getItem(pos);

                    earningDateView.setText(ecr.ERDate);
                    identifierView.setText(ecr.Identifier);
                    nameView.setText(ecr.Name);
                    // Country code plus the lowercased instrument type; for example, "US" and
                    // "STOCK" give "US stock".
                    countryCodeView.setText(String.format("%s %s", ecr.CountryCode, ecr.InstrType.toLowerCase()));
                    break;
            }

            return view;
        }

        /**
         * Maps a row type to its layout; an unknown type falls back to the company-row layout.
         */
        private int getLayoutID(int layoutType) {
            int v = -1;
            switch (layoutType) {
                case CELL_EMPTY_CALENDAR:
                    v = R.layout.calendar_empty;
                    break;
                case CELL_HEADER:
                    v = R.layout.sa_header_cell;
                    break;
                case CELL_COMPANY_ROW:
                    v = R.layout.calendar_row;
                    break;
                default:
                    v = R.layout.calendar_row;
            }
            return v;
        }
    }

}
