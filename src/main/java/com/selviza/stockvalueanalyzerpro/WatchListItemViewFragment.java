/*
 * Shows the stock items of the watch list at WatchListHelper's current index, with price and daily
 * change, and lets the user reorder, delete, sort and open them. On creation the list is synced
 * with the service when RequiredSync is set; otherwise prices are read when PriceRenewed is false.
 * The sync callback ends by calling Refresh, so prices are always read after content. While the
 * fragment is resumed, a READ_STOCK_PRICES_FINISHED broadcast makes it check whether the current
 * index now holds a different list, and sync that list if so. Across recreation, askPosition and
 * the title are kept in a State object stored in the application under the class's simple name.
 */
package com.selviza.stockvalueanalyzerpro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selviza.stockvalueanalyzerpro.WCFService.S2OUser.S2OUserHelper;
import com.selviza.stockvalueanalyzerpro.WCFService.S2OUser.WatchList;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockItem;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Broadcasts reach onBroadcastReceive through the receiver field; RefreshInterface exposes Refresh
 * to callers outside the fragment.
 */
public class WatchListItemViewFragment extends Fragment implements s2oBroadcastReceiverInterface, RefreshInterface {

    private ProgressBar progressBar;
    private ListView listView;
    private View rootView;
    private WatchListItemAdapter adapter;
    private s2oBroadcastReceiver receiver;
    private WatchList currentWatchList;
    /**
     * Row index awaiting delete confirmation, or -1; the dialog's buttons reset it, and State
     * carries it across recreation.
     */
    private int askPosition = -1;
    /**
     * True while a sync or a price read is in flight; both paths set it, so Refresh does nothing
     * while a sync is running.
     */
    private boolean isRefreshStarted;
    /**
     * Held so onSaveInstanceState can cancel an open delete dialog; each button clears it.
     */
    private AlertDialog dialog;
    private int maxItemsPerWatchList;
    private boolean AllowAccessToPriceChartFromList;

    /**
     * onSaveInstanceState stores a State under this simple name; restoring it here, before
     * onCreateView, lets that method reopen a pending delete dialog.
     */
    public WatchListItemViewFragment() {
        State state = (State)MyApplication.getMyApplication().getFragmentSavedState(this.getClass().getSimpleName());
        if (state != null) {
            state.Restore(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_watch_list_item_view, container, false);
        // This list object is kept and later compared by reference in
        // CheckIfCurrentWatchListChanged to notice a switch of lists.
        currentWatchList =  WatchListHelper.WatchListArray.get(WatchListHelper.getCurrentWatchListIndex());
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null && !mainActivity.isTablet) {
            mainActivity.setTitle(currentWatchList.Name);
        }
        // The adapter wraps the list's own StockItems, so in-place moves and deletes show after
        // notifyDataSetChanged without rebinding.
        adapter = new WatchListItemAdapter(currentWatchList.StockItems);
        // Only created here; it receives nothing until onResume registers it.
        receiver = new s2oBroadcastReceiver(s2oBroadcastReceiver.READ_STOCK_PRICES_FINISHED, this) ;
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressbar);
        setHasOptionsMenu(true);
        listView = (ListView) rootView.findViewById(R.id.fragment_watch_list_item_view_row_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                itemClicked(position, false);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View arg1,int position, long arg3) {
                // Outside manual sorting a long press goes straight to the delete question; in
                // manual mode returning false lets the press open the row context menu with its
                // move items.
                if (PublicConst.CurrentSortMethod != SettingsHelper.SortMethod.MANUAL) {
                    AskToDeleteItem(position);
                    return true;
                }
                return false;
            }
        });
        registerForContextMenu(listView);
        // The root view is registered too, so a long press outside the rows can offer the sort
        // menu.
        registerForContextMenu(rootView);
        listView.setAdapter(adapter);

        // -1 means no delete question is pending. A row's position comes from a restored State,
        // and the dialog is shown again.
        if (askPosition >= 0 ) {
            AskToDeleteItem(askPosition);
        }

//        Определяемся с загрузкой данных из сервиса
        if (currentWatchList.RequiredSync) {
            // Sync wins over a plain price read; its callback calls Refresh, and a successful read
            // sets PriceRenewed so a later onCreateView skips reading.
            SyncCurrentWatchList();
        }
        else if (!currentWatchList.PriceRenewed) {
            Refresh();
        }
        return rootView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        int position;

        // The row menu header joins the item's identifier, country code and lower-cased instrument
        // type with " - ".
        if (view.getId() == R.id.fragment_watch_list_item_view_row_view) { //context menu for list
            position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
            StockItem stockItem = currentWatchList.StockItems.get(position);

            contextMenu.setHeaderTitle(MessageFormat.format("{0} - {1} - {2}",
                    stockItem.YahooIdentifier, stockItem.CountryCode,
                    stockItem.InstrType.toLowerCase()));
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.watchlistitem_context, contextMenu);
        } else
        if (view.getId() == rootView.getId() && WatchListHelper.WatchListArray.size() > 1 && contextMenu.size() == 0) { //context menu for fragment
            contextMenu.setHeaderTitle(R.string.stock_list_sorting_header);
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.sort_menu, contextMenu);
        }
        else {
            super.onCreateContextMenu(contextMenu, view, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Only row menus carry AdapterContextMenuInfo; for the root view's sort menu the lookup
        // throws and position stays 0, which the sort cases never use.
        int position = 0;
        try {
            position = ((AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo()).position;
        }
        catch (Exception ex) {
//            пока не смогли определить позицию не выходим
        }
        final StockItem stockItem;
        switch (menuItem.getItemId()) {
            // Each move edits StockItems in place by removing and reinserting, redraws, and saves
            // all lists via SettingsHelper.WriteWatchLists; e.g. moving up from 3 removes item 3
            // and inserts it at 2, swapping it with the row above.
            case R.id.move_up:
                // Already the first row: the event is consumed with no change and nothing written.
                if (position == 0) {
                    return true;
                }
                stockItem = currentWatchList.StockItems.get(position);
                currentWatchList.StockItems.remove(position);
                currentWatchList.StockItems.add(position - 1, stockItem);
                adapter.notifyDataSetChanged();
                SettingsHelper.WriteWatchLists();
                return true;
            case R.id.move_down:
                // Already the last row, so nothing moves.
                if (position == currentWatchList.StockItems.size() - 1) {
                    return true;
                }
                stockItem = currentWatchList.StockItems.get(position);
                currentWatchList.StockItems.remove(position);
                currentWatchList.StockItems.add(position + 1, stockItem);
                adapter.notifyDataSetChanged();
                SettingsHelper.WriteWatchLists();
                return true;
            case R.id.move_to_the_top:
                if (position == 0) {
                    return true;
                }
                stockItem = currentWatchList.StockItems.get(position);
                currentWatchList.StockItems.remove(position);
                currentWatchList.StockItems.add(0, stockItem);
                adapter.notifyDataSetChanged();
                SettingsHelper.WriteWatchLists();
                return true;
            case R.id.move_to_the_bottom:
                if (position == currentWatchList.StockItems.size() - 1) {
                    return true;
                }
                stockItem = currentWatchList.StockItems.get(position);
                currentWatchList.StockItems.remove(position);
                // After the removal, add without an index appends, making the item the last row.
                currentWatchList.StockItems.add(stockItem);
                adapter.notifyDataSetChanged();
                SettingsHelper.WriteWatchLists();
                return true;
            case R.id.delete:
                AskToDeleteItem(position);
                return true;
            case R.id.sort_ascending:
            case R.id.sort_descending:
            case R.id.sort_manual:
                // Maps the menu id to a sort method, with any other id here meaning manual. The
                // choice is saved before the lists are re-sorted and the rows redrawn.
                PublicConst.CurrentSortMethod = menuItem.getItemId() == R.id.sort_ascending ? SettingsHelper.SortMethod.ASCENDING
                        : menuItem.getItemId() == R.id.sort_descending ? SettingsHelper.SortMethod.DESCENDING : SettingsHelper.SortMethod.MANUAL;
                SettingsHelper.SaveSettings();
                WatchListHelper.ReSortList();
                adapter.notifyDataSetChanged();
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Syncs the current list's content through S2OUserHelper with the progress bar shown. The
     * callback re-sorts all lists and, on success, binds a fresh adapter to the list's StockItems,
     * then reads prices.
     */
    private void SyncCurrentWatchList() {
        isRefreshStarted = true;
        progressBar.setVisibility(View.VISIBLE);
        S2OUserHelper.watchListContentSync(currentWatchList, new CallServiceCallback() {

            @Override
            public void onServiceCallFinished(Object result, Exception exError) {
                WatchListHelper.ReSortList();
                progressBar.setVisibility(View.GONE);
                // Cleared before the Refresh below, which would otherwise return at its guard.
                isRefreshStarted = false;
                if (exError != null) {
                    // On error the current rows stay and no price read follows.
                    PublicConst.CallServiceReturnError((MainActivity) getActivity(), exError);
                }
                else {
                    adapter = new WatchListItemAdapter(currentWatchList.StockItems);
                    listView.setAdapter(adapter);
                    Refresh();
                }
            }

        });
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates only while the menu lacks the menu_watch_list_authorized item, so a menu that
        // already has it gets no second copy.
        if (menu.findItem(R.id.menu_watch_list_authorized) == null) {
            inflater.inflate(R.menu.watchlistitem_fragment, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // A manual refresh is ignored while a read or sync is already running.
            Refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the position first, so a State saved while the dialog is open can reopen it. "Yes"
     * deletes through the service and removes the row on success; "no" or a cancel leaves the list
     * unchanged.
     */
    private void AskToDeleteItem(int position) {
        askPosition = position;
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setTitle(getResources().getString(R.string.stock_remove_title))
                .setMessage(getResources().getString(R.string.stock_remove_question))
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialogInterface, int id) {
                                // Taken before askPosition is reset below, because the service
                                // callback runs later and must remove the row that was confirmed,
                                // from its list, wherever the list or the row has moved by then.
                                final WatchList watchList = currentWatchList;
                                final StockItem stockItem = watchList.StockItems.get(askPosition);

                                // Removal goes by object rather than index, and NumberOfInstr is
                                // set to the new size; on a service error the row stays.
                                S2OUserHelper.deleteStockItem(stockItem, watchList, new CallServiceCallback() {
                                    @Override
                                    public void onServiceCallFinished(Object result, Exception exError) {
                                        if (exError != null) {
                                            PublicConst.CallServiceReturnError((MainActivity)getActivity(), exError);
                                        }
                                        else {
                                            watchList.StockItems.remove(stockItem);
                                            watchList.NumberOfInstr = watchList.StockItems.size();
                                            adapter.notifyDataSetChanged();
                                            SettingsHelper.WriteWatchLists();
                                        }
                                    }
                                });
                                // Reset as soon as the call starts, without waiting for its
                                // result.
                                askPosition = -1;
                                dialog = null;
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface,
                                                int id) {
                                askPosition = -1;
                                dialogInterface.cancel();
                                dialog = null;
                            }
                        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * The field initializers capture askPosition and the activity title when a State is built in
     * onSaveInstanceState. Restore copies the position into the given fragment and, on phones,
     * puts the title back.
     */
    private class State {
        public int AskPosition = askPosition;
        public String Title = getActivity().getTitle().toString();

        public void Restore(WatchListItemViewFragment fragment) {
            fragment.askPosition = AskPosition;
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null && !mainActivity.isTablet) {
                mainActivity.setTitle(Title);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State goes into the application's map, not the Bundle. The open dialog is then
        // cancelled; the restored askPosition makes onCreateView show it again.
        MyApplication.getMyApplication().setFragmentSavedState(this.getClass().getSimpleName(), new State());
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        // The receiver is registered only while the fragment is resumed; onPause unregisters it,
        // so broadcasts sent while paused are not seen here.
        receiver.registerReceiver(getActivity());
        super.onResume();
    }

    @Override
    public void onPause() {
        maxItemsPerWatchList = PublicConst.MaxItemsPerWatchList;
        AllowAccessToPriceChartFromList = PublicConst.AllowAccessToPriceChartFromList;
        receiver.unRegisterReceiver(getActivity());
        super.onPause();
    }

    @Override
    public void onBroadcastReceive(Intent intent) {
        // The receiver filters on this single action already; the check keeps any other intent
        // from triggering the list check.
        if (intent.getAction().equals(s2oBroadcastReceiver.READ_STOCK_PRICES_FINISHED)) {
           CheckIfCurrentWatchListChanged();
        }
    }

    /**
     * Returns true when the current index now holds a different list object; the comparison is by
     * reference. On a change the rows show the new list, which is then synced. Otherwise rows are
     * only redrawn and the progress bar hidden.
     */
    private boolean CheckIfCurrentWatchListChanged() {
        boolean result = false;
        // Compared by reference: if the current index was moved to another list elsewhere, a
        // different WatchList object comes back even when it has the same contents.
        if (currentWatchList != WatchListHelper.WatchListArray.get(WatchListHelper.getCurrentWatchListIndex())) {
            currentWatchList = WatchListHelper.WatchListArray.get(WatchListHelper.getCurrentWatchListIndex());
            adapter = new WatchListItemAdapter(currentWatchList.StockItems);
            listView.setAdapter(adapter);
            result = true;
        }

        // The title is set in both cases, on phones only.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null && !mainActivity.isTablet) {
            mainActivity.setTitle(currentWatchList.Name);
        }

        if (result) {
            SyncCurrentWatchList();
        }
        else {
            // Same list: prices may have changed in place, so only a redraw is needed, and the
            // progress bar is hidden.
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
        }
        return result;
    }

    /* Calls the service to read current stock prices and price changes */
    @Override
    public void Refresh () {
        if (isRefreshStarted) {
//            Для предотвращения повторного обновления в случае автоматического обновления до окончания чтения данных
            return;
        }
        // The flag is set before the service call and cleared first in its callback, so an
        // automatic Refresh arriving during the read returns early.
        isRefreshStarted = true;
        progressBar.setVisibility(View.VISIBLE);
        // Each Refresh re-arms the no-connection message, so it shows at most once per read.
        PublicConst.setNoInternetConnectionMessageShown(false);

        PublicConst.ReadStockPrices(getActivity(),  currentWatchList.StockItems, new CallServiceCallback() {
            @Override
            public void onServiceCallFinished(Object result, Exception exError) {
                progressBar.setVisibility(View.GONE);
                isRefreshStarted = false;
                if (exError != null) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    // If the fragment has lost its activity by the time the callback runs, the
                    // error is dropped.
                    if (mainActivity == null) {
                        return;
                    }
                    if (exError instanceof NoNetworkConnectionException) {
                        if (!PublicConst.isNoInternetConnectionMessageShown()) {
                            PublicConst.setNoInternetConnectionMessageShown(true);

                            PublicConst.ShowErrorMessage(mainActivity, exError);
                        }
                    }
                    else  {
                        // When auto feedback is allowed, other errors open FeedbackFragment, with
                        // the text from PublicConst.PrepareException and its saved state cleared
                        // first. commitAllowingStateLoss lets the replace go through even after
                        // the activity has saved its state; only phones get a back stack entry.
                        if (PublicConst.AllowSendAutoFeedback) {
                            MyApplication.getMyApplication().setFragmentSavedState(FeedbackFragment.class.getSimpleName(), null);
                            Fragment fragment = new FeedbackFragment();
                            Bundle data = new Bundle();
                            data.putString("EXTRA_START_DATA", PublicConst.PrepareException("watchListContentSync.Refresh()", exError));
                            fragment.setArguments(data);
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.main_content_container, fragment);
                            if (!mainActivity.isTablet) {
                                ft.addToBackStack(null);
                            }
                            ft.commitAllowingStateLoss();
                        }
                        else {
                            PublicConst.ShowErrorMessage(getActivity(), exError);
                        }
                    }
                }
                else {
                    // Marks the list as priced, so returning to the fragment does not read again
                    // unless a refresh is asked for.
                    currentWatchList.PriceRenewed = true;
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }

    private class WatchListItemAdapter extends ArrayAdapter<StockItem> {

        public WatchListItemAdapter(ArrayList<StockItem> items) {
            super(getActivity(), R.layout.fragment_watch_list_item_view, items);
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            // A recycled row is reused as it is; every view below is reset, so no values from
            // another item remain.
            if(null == row)
                row = getActivity().getLayoutInflater().inflate(R.layout.fragment_watch_list_item_row, null);


            TextView analyzer_view = (TextView)row.findViewById(R.id.analyzer_view);
            analyzer_view.setOnClickListener(null);
            // A tap on the analyzer label always opens the analyzer, while a row tap follows the
            // chart settings in itemClicked.
            analyzer_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClicked(position, true);
                }
            });
            if (analyzer_view == null) {
                analyzer_view = (TextView)row.findViewById(R.id.analyzer_view);
            }
            LinearLayout right_block = (LinearLayout)row.findViewById(R.id.right_block);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)right_block.getLayoutParams();
            // With chart access from the list, the analyzer label is visible and the right block
            // has no margin. Without it, the label is gone and a right margin of
            // activity_horizontal_margin2 takes its place.
            if (PublicConst.AllowAccessToPriceChartFromList) {
                analyzer_view.setVisibility(View.VISIBLE);
                layoutParams.setMargins(0, 0,0,0);
            }
            else {
                analyzer_view.setVisibility(View.GONE);
                layoutParams.setMargins(0, 0, (int)getResources().getDimension(R.dimen.activity_horizontal_margin2), 0);
            }
            right_block.setLayoutParams(layoutParams);

            StockItem stockItem = getItem(position);

            TextView companyIdentifier = (TextView)row.findViewById(R.id.companyIdentifier);
            companyIdentifier.setText(stockItem.Identifier);

            TextView companyCountryCode = (TextView)row.findViewById(R.id.companyCountryCode);
            companyCountryCode.setText(String.format("%s %s", stockItem.CountryCode, stockItem.InstrType.toLowerCase()));

            TextView companyName = (TextView)row.findViewById(R.id.companyName);
            companyName.setText(stockItem.Name);

//            Setting price and price change
            View v = row.findViewById(R.id.stock_price_cost_view);
            TextView lastTradePrice = (TextView)row.findViewById(R.id.last_trade_price);
            // Price views show only once LastPriceChanged is after NULL_DATE; otherwise they
            // become invisible but keep their space. "%#.2f" gives two decimals, e.g. 12.5 becomes
            // "12.50" with the locale's separator.
            if(stockItem.LastPriceChanged != null && stockItem.LastPriceChanged.after(PublicConst.NULL_DATE)) {
                lastTradePrice.setText(String.format("%#.2f", stockItem.LastTradePriceOnly));
                v.setVisibility(View.VISIBLE);
                lastTradePrice.setVisibility(View.VISIBLE);

                TextView priceChange = (TextView)row.findViewById(R.id.price_change);
                priceChange.setText(String.format("%#.2f", stockItem.Change));

                TextView arrowTextBlock = (TextView)row.findViewById(R.id.arrow_text);
                View    priceChangeBlock = row.findViewById(R.id.price_change_block);
                // Zero counts as a rise: a Change of 0.00 shows the up arrow on green.
                if(stockItem.Change >= 0) {
                    arrowTextBlock.setText(getResources().getString(R.string.arrow_up));
                    priceChangeBlock.setBackgroundResource(R.drawable.rounded_corner_green);
                } else {
                    arrowTextBlock.setText(getResources().getString(R.string.arrow_down));
                    priceChangeBlock.setBackgroundResource(R.drawable.rounded_corner_red);
                }

                TextView changeInPercent = (TextView)row.findViewById(R.id.price_change_percent);
                changeInPercent.setText(stockItem.ChangeInPercent);
            }
            else {
                v.setVisibility(View.INVISIBLE);
                lastTradePrice.setVisibility(View.INVISIBLE);
            }

            return row;
        }
    }

    /**
     * Chooses the target screen. The analyzer opens when asked for or when chart access from the
     * list is off; otherwise the interactive chart opens if allowed, else the plain chart. The
     * item goes to the new fragment as JSON under EXTRA_START_DATA, and the interactive chart also
     * receives the object directly.
     */
    private void itemClicked(int position, boolean showStockAnalyser)
    {
        final StockItem stockItem = currentWatchList.StockItems.get(position);
        Fragment fragment;
        Gson gson = new Gson();
        if (showStockAnalyser || !PublicConst.AllowAccessToPriceChartFromList) {
            MyApplication.getMyApplication().setFragmentSavedState(StockAnalyzerFragment.class.getSimpleName(), null);
            fragment = new StockAnalyzerFragment();
        }
        else if (PublicConst.AllowInteractiveChart) {
            MyApplication.getMyApplication().setFragmentSavedState(PriceChartExtFragment.class.getSimpleName(), null);
            fragment = new PriceChartExtFragment();
            ((PriceChartExtFragment)fragment).setStockItem(stockItem);
        }
        else {
            MyApplication.getMyApplication().setFragmentSavedState(PriceChartFragment.class.getSimpleName(), null);
            fragment = new PriceChartFragment();
        }
        // After the target's own entry, the whole saved-state map is cleared.
        MyApplication.getMyApplication().ClearSavedStateMap();
        final MainActivity mainActivity = (MainActivity) getActivity();
        Bundle data = new Bundle();
        data.putString("EXTRA_START_DATA", gson.toJson(stockItem));
        fragment.setArguments(data);
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        // Pops the whole back stack first, so the new screen sits one level above this list.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction ft;
        if (!mainActivity.isTablet) {
            ft = fragmentManager.beginTransaction();
            ft.replace(R.id.main_content_container, fragment);
        }
        else {
            // On a tablet in portrait, ShowMainContent is called before the content is replaced.
            if (!mainActivity.isLandscape) {
                mainActivity.ShowMainContent();
            }
            ft = fragmentManager.beginTransaction();
            ft.replace(R.id.main_content_container, fragment);
        }
        // Added to the back stack, so Back returns to the list.
        ft.addToBackStack(null);
        ft.commit();
    }
}
