package com.selviza.stockvalueanalyzerpro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selviza.stockvalueanalyzerpro.WCFService.S2OUser.S2OUserHelper;
import com.selviza.stockvalueanalyzerpro.WCFService.S2OUser.WatchList;
import com.selviza.stockvalueanalyzerpro.WCFService.S2OUser.WatchListEditResponse;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockItem;

import java.util.ArrayList;

/**
 * Lists the watch lists and marks the current one. A tap makes a list current, or, when a stock
 * came as JSON under EXTRA_START_DATA, adds that stock to the tapped list. The options menu adds a
 * list; a long press renames or deletes one. With a linked account (a site key) every change goes
 * through S2OUserHelper; standalone lists are changed here and written to the local file.
 */
public class WatchListsFragment extends Fragment implements RefreshInterface {

    private static final int DIALOG_NONE = 0;
    private static final int DIALOG_ADD = 1;
    private static final int DIALOG_RENAME = 2;
    private static final int DIALOG_DELETE = 3;

    private ListView listView;
    private ProgressBar progressBar;
    private TextView hintView;
    private WatchListAdapter adapter;
    // The stock to add; null when the screen only manages the lists.
    private StockItem stockItem;
    // The question or name dialog that is showing, kept so it can be asked again after recreation.
    private AlertDialog dialog;
    private EditText dialogEdit;
    private int dialogType = DIALOG_NONE;
    private int dialogPosition;
    private String dialogText = "";

    public WatchListsFragment() {
        // State is held in the application object under the class simple name and is removed when
        // read, so only the next instance picks it up.
        State state = (State)MyApplication.getMyApplication().getFragmentSavedState(this.getClass().getSimpleName());
        if (state != null) {
            state.Restore(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_watch_lists, container, false);

        Bundle args = getArguments();
        if (args != null && args.containsKey("EXTRA_START_DATA")) {
            Gson gson = new Gson();
            stockItem = gson.fromJson(args.getString("EXTRA_START_DATA"), StockItem.class);
        }

        hintView = (TextView)rootView.findViewById(R.id.watch_lists_hint);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressbar);
        listView = (ListView)rootView.findViewById(R.id.watch_lists_list);
        ShowTitle();
        setHasOptionsMenu(true);

        // The adapter is backed by WatchListArray itself, which ReadWatchLists and the service
        // sync change in place, so notifyDataSetChanged is enough to redraw.
        adapter = new WatchListAdapter(WatchListHelper.WatchListArray);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (stockItem != null) {
                    AddStockToWatchList(position);
                }
                else {
                    MakeCurrent(position);
                }
            }
        });
        registerForContextMenu(listView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A State saved while the activity only stopped is not needed; reading it removes it, so
        // a later instance does not take it.
        MyApplication.getMyApplication().getFragmentSavedState(this.getClass().getSimpleName());
        // A question that was showing when the state was saved is asked again, as long as its
        // list still exists.
        if (dialog == null && dialogType != DIALOG_NONE) {
            if (dialogType == DIALOG_ADD) {
                AskWatchListName(DIALOG_ADD, 0, dialogText);
            }
            else if (dialogPosition < WatchListHelper.WatchListArray.size()) {
                if (dialogType == DIALOG_RENAME) {
                    AskWatchListName(DIALOG_RENAME, dialogPosition, dialogText);
                }
                else {
                    AskToDeleteWatchList(dialogPosition);
                }
            }
            else {
                DialogClosed();
            }
        }
    }

    private void ShowTitle() {
        if (stockItem != null) {
            getActivity().setTitle(String.format(getString(R.string.wl_title_add_stock), stockItem.Identifier));
            hintView.setText(String.format(getString(R.string.wl_hint_add_stock), stockItem.Name));
        }
        else {
            getActivity().setTitle(getString(R.string.wl_title));
            hintView.setText(getString(R.string.wl_hint));
        }
    }

    /**
     * Redraws the lists, e.g. after MainActivity has read them again from the service.
     */
    public void NotifyDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the lists again from the service. Without a site key S2OUserHelper leaves the local
     * lists as they are.
     */
    @Override
    public void Refresh() {
        progressBar.setVisibility(View.VISIBLE);
        S2OUserHelper.watchListGetList(new CallServiceCallback() {
            @Override
            public void onServiceCallFinished(Object result, Exception exError) {
                progressBar.setVisibility(View.GONE);
                if (exError != null) {
                    PublicConst.CallServiceReturnError((MainActivity)getActivity(), exError);
                    return;
                }
                WatchListHelper.ReSortList();
                NotifyDataChanged();
                WatchListsChanged();
            }
        });
    }

    /**
     * Tells the main screen that the lists or the current list changed. On a tablet the left
     * panel's list and its name label listen for this broadcast (SettingsFragment sends it too);
     * on a phone the list screen is built again from the current index when this one is left.
     */
    private void WatchListsChanged() {
        Intent intent = new Intent(s2oBroadcastReceiver.READ_STOCK_PRICES_FINISHED);
        MyApplication.getAppContext().sendBroadcast(intent);
    }

    /**
     * Makes the list current. On a phone the screen closes, so the chosen list shows at once.
     */
    private void MakeCurrent(int position) {
        WatchListHelper.setCurrentWatchListIndex(position);
        SettingsHelper.SaveSettings();
        adapter.notifyDataSetChanged();
        WatchListsChanged();

        MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity != null && !mainActivity.isTablet) {
            mainActivity.getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Adds the stock from the arguments to the list at the position. A stock already in the list
     * moves to its top, so only a new stock is checked against the limit.
     */
    private void AddStockToWatchList(int position) {
        final WatchList watchList = WatchListHelper.WatchListArray.get(position);
        // A linked list that has not been synced yet knows its size only from the service.
        int count = watchList.RequiredSync ? watchList.NumberOfInstr : watchList.StockItems.size();
        if (!WatchListHelper.IsStockAlreadyInArray(watchList.StockItems, stockItem) && count >= PublicConst.MaxItemsPerWatchList) {
            MyApplication.createAndShowDialog(getString(R.string.watch_list_exceeded_limit), null, getActivity());
            return;
        }

        if (PublicConst.SiteKeyAccess.length() == 0) {
            // S2OUserHelper.addStockToWatchList sends nothing without a site key, so the local
            // list is edited here, as StockAnalyzerFragment does for the current list.
            for (StockItem stock : watchList.StockItems) {
                if (stock.Name.equals(stockItem.Name) && stock.CountryCode.equals(stockItem.CountryCode)) {
                    watchList.StockItems.remove(stock);
                    break;
                }
            }
            watchList.StockItems.add(0, stockItem);
            watchList.NumberOfInstr = watchList.StockItems.size();
            watchList.PriceRenewed = false;
            WatchListHelper.ResizeWatchList();
            SettingsHelper.WriteWatchLists();
            StockAdded(watchList);
            return;
        }

        final AlertDialog progress = CustomProgressDialog.getProgressDialog(getActivity(), getString(R.string.wl_progress_adding_stock));
        S2OUserHelper.addStockToWatchList(stockItem, watchList, new CallServiceCallback() {
            @Override
            public void onServiceCallFinished(Object result, Exception exError) {
                progress.dismiss();
                if (getActivity() == null) {
                    return;
                }
                if (exError != null) {
                    PublicConst.CallServiceReturnError((MainActivity)getActivity(), exError);
                    return;
                }
                // On success S2OUserHelper has already added the stock to the local list and
                // written the lists.
                WatchListEditResponse response = (WatchListEditResponse)result;
                if (response == null || response.IsError) {
                    ShowServiceRefusal(response);
                    return;
                }
                StockAdded(watchList);
            }
        });
    }

    /**
     * The list that got the stock becomes current. A list sort may have moved it, so it is looked
     * up again. On a tablet the screen stays and goes on managing the lists; on a phone every
     * screen above the watch list closes, as StockAnalyzerFragment does after a local add.
     */
    private void StockAdded(WatchList watchList) {
        int index = WatchListHelper.WatchListArray.indexOf(watchList);
        if (index >= 0) {
            WatchListHelper.setCurrentWatchListIndex(index);
            SettingsHelper.SaveSettings();
        }
        WatchListsChanged();

        MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity.isTablet) {
            // The stock is dropped from the arguments too, so a recreated screen does not offer it
            // again.
            stockItem = null;
            getArguments().remove("EXTRA_START_DATA");
            ShowTitle();
            adapter.notifyDataSetChanged();
            MyApplication.createAndShowDialog(getString(R.string.watch_list_updated_successfully), null, mainActivity);
        }
        else {
            mainActivity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void ShowServiceRefusal(WatchListEditResponse response) {
        String message = getString(R.string.wl_service_refused);
        if (response != null && response.Message != null && response.Message.length() > 0) {
            message = response.Message;
        }
        MyApplication.createAndShowDialog(message, null, getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // On a tablet the left panel's list brings the navigation items and refresh, so only the
        // add item is added then.
        if (menu.findItem(R.id.menu_settings) == null) {
            inflater.inflate(R.menu.watch_lists_fragment, menu);
        }
        else if (menu.findItem(R.id.menu_add_watch_list) == null) {
            inflater.inflate(R.menu.watch_lists_fragment_add, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh and the navigation items are handled by MainActivity.
        if (item.getItemId() == R.id.menu_add_watch_list) {
            if (WatchListHelper.WatchListArray.size() >= PublicConst.getMaxWatchListQuantity()) {
                MyApplication.createAndShowDialog(String.format(getString(R.string.wl_list_limit_reached), PublicConst.getMaxWatchListQuantity()), null, getActivity());
            }
            else {
                AskWatchListName(DIALOG_ADD, 0, "");
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (view.getId() == R.id.watch_lists_list) {
            int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
            contextMenu.setHeaderTitle(WatchListHelper.WatchListArray.get(position).Name);
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.watch_lists_context, contextMenu);
        }
        else {
            super.onCreateContextMenu(contextMenu, view, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Every fragment is offered every context item, so only this screen's items are taken.
        if (menuItem.getItemId() == R.id.menu_rename_watch_list) {
            int position = ((AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo()).position;
            AskWatchListName(DIALOG_RENAME, position, WatchListHelper.WatchListArray.get(position).Name);
            return true;
        }
        else if (menuItem.getItemId() == R.id.menu_delete_watch_list) {
            AskToDeleteWatchList(((AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo()).position);
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Asks the name of a new list (DIALOG_ADD) or the new name of the list at the position
     * (DIALOG_RENAME).
     */
    private void AskWatchListName(final int type, final int position, String name) {
        dialogType = type;
        dialogPosition = position;
        dialogEdit = new EditText(getActivity());
        dialogEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        dialogEdit.setSingleLine(true);
        dialogEdit.setHint(getString(R.string.wl_name_hint));
        dialogEdit.setText(name);
        dialogEdit.setSelection(dialogEdit.getText().length());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(type == DIALOG_ADD ? R.string.wl_add_title : R.string.wl_rename_title))
                .setView(dialogEdit)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        String newName = dialogEdit.getText().toString().trim();
                        DialogClosed();
                        if (type == DIALOG_ADD) {
                            AddWatchList(newName);
                        }
                        else {
                            RenameWatchList(position, newName);
                        }
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        dialogInterface.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        DialogClosed();
                    }
                });
        dialog = builder.create();
        dialog.show();
    }

    private void AskToDeleteWatchList(final int position) {
        // The screens showing a watch list need one to exist, so the last list stays.
        if (WatchListHelper.WatchListArray.size() <= 1) {
            dialogType = DIALOG_NONE;
            MyApplication.createAndShowDialog(getString(R.string.wl_delete_last_refused), null, getActivity());
            return;
        }
        dialogType = DIALOG_DELETE;
        dialogPosition = position;
        dialogEdit = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.wl_delete_title))
                .setMessage(String.format(getString(R.string.wl_delete_question), WatchListHelper.WatchListArray.get(position).Name))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        DialogClosed();
                        DeleteWatchList(WatchListHelper.WatchListArray.get(position));
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        dialogInterface.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        DialogClosed();
                    }
                });
        dialog = builder.create();
        dialog.show();
    }

    private void DialogClosed() {
        dialogType = DIALOG_NONE;
        dialogText = "";
        dialogEdit = null;
        dialog = null;
    }

    /**
     * Returns the message for a name that can't be used, or null for a good one. Lists are told
     * apart by name when they are sorted, so two lists can't share one.
     */
    private String CheckWatchListName(String name, WatchList renamed) {
        if (name.length() == 0) {
            return getString(R.string.wl_name_empty);
        }
        for (WatchList watchList : WatchListHelper.WatchListArray) {
            if (watchList != renamed && watchList.Name != null && watchList.Name.equalsIgnoreCase(name)) {
                return String.format(getString(R.string.wl_name_exists), name);
            }
        }
        return null;
    }

    private void AddWatchList(String name) {
        String error = CheckWatchListName(name, null);
        if (error != null) {
            MyApplication.createAndShowDialog(error, null, getActivity());
            return;
        }

        final WatchList watchList = new WatchList();
        watchList.Name = name;

        if (PublicConst.SiteKeyAccess.length() == 0) {
            // S2OUserHelper.addWatchList always calls the service, so a standalone list is only
            // added locally.
            WatchListAdded(watchList);
            return;
        }

        final AlertDialog progress = CustomProgressDialog.getProgressDialog(getActivity(), getString(R.string.wl_progress_adding_list));
        S2OUserHelper.addWatchList(watchList, new CallServiceCallback() {
            @Override
            public void onServiceCallFinished(Object result, Exception exError) {
                progress.dismiss();
                if (getActivity() == null) {
                    return;
                }
                if (exError != null) {
                    PublicConst.CallServiceReturnError((MainActivity)getActivity(), exError);
                    return;
                }
                // The service's refusal comes as its response instead of the list.
                if (result instanceof WatchListEditResponse) {
                    ShowServiceRefusal((WatchListEditResponse)result);
                    return;
                }
                // S2OUserHelper has set the service's ID and date on the list.
                WatchListAdded(watchList);
            }
        });
    }

    private void WatchListAdded(WatchList watchList) {
        watchList.NumberOfInstr = watchList.StockItems.size();
        WatchListHelper.WatchListArray.add(watchList);
        SettingsHelper.WriteWatchLists();
        WatchListHelper.ReSortList();
        adapter.notifyDataSetChanged();
    }

    private void RenameWatchList(int position, String name) {
        final WatchList watchList = WatchListHelper.WatchListArray.get(position);
        if (name.equals(watchList.Name)) {
            return;
        }
        String error = CheckWatchListName(name, watchList);
        if (error != null) {
            MyApplication.createAndShowDialog(error, null, getActivity());
            return;
        }

        // S2OUserHelper.editWatchList sends the list's own name, so the new one is set first and
        // the old one comes back when the service fails or refuses. Without a site key it sends
        // nothing and returns the list.
        final String oldName = watchList.Name;
        watchList.Name = name;
        final AlertDialog progress = CustomProgressDialog.getProgressDialog(getActivity(), getString(R.string.wl_progress_renaming_list));
        S2OUserHelper.editWatchList(watchList, new CallServiceCallback() {
            @Override
            public void onServiceCallFinished(Object result, Exception exError) {
                progress.dismiss();
                if (exError != null || result instanceof WatchListEditResponse) {
                    watchList.Name = oldName;
                    if (getActivity() == null) {
                        return;
                    }
                    adapter.notifyDataSetChanged();
                    if (exError != null) {
                        PublicConst.CallServiceReturnError((MainActivity)getActivity(), exError);
                    }
                    else {
                        ShowServiceRefusal((WatchListEditResponse)result);
                    }
                    return;
                }
                SettingsHelper.WriteWatchLists();
                WatchListHelper.ReSortList();
                if (getActivity() == null) {
                    return;
                }
                adapter.notifyDataSetChanged();
                WatchListsChanged();
            }
        });
    }

    private void DeleteWatchList(final WatchList watchList) {
        // S2OUserHelper.deleteWatchList always calls the service, so standalone lists, and lists
        // the service has never known (ID below 1), are only removed locally.
        if (PublicConst.SiteKeyAccess.length() == 0 || watchList.ID < 1) {
            WatchListDeleted(watchList);
            return;
        }

        final AlertDialog progress = CustomProgressDialog.getProgressDialog(getActivity(), getString(R.string.wl_progress_deleting_list));
        S2OUserHelper.deleteWatchList(watchList.ID, new CallServiceCallback() {
            @Override
            public void onServiceCallFinished(Object result, Exception exError) {
                progress.dismiss();
                if (exError != null) {
                    PublicConst.CallServiceReturnError((MainActivity)getActivity(), exError);
                    return;
                }
                WatchListDeleted(watchList);
            }
        });
    }

    /**
     * Removes the list and keeps the current list current; when the current list itself goes, the
     * first one becomes current.
     */
    private void WatchListDeleted(WatchList watchList) {
        WatchList currentWatchList = WatchListHelper.WatchListArray.get(WatchListHelper.getCurrentWatchListIndex());
        WatchListHelper.WatchListArray.remove(watchList);
        int index = WatchListHelper.WatchListArray.indexOf(currentWatchList);
        WatchListHelper.setCurrentWatchListIndex(index < 0 ? 0 : index);
        SettingsHelper.SaveSettings();
        SettingsHelper.WriteWatchLists();
        if (adapter != null && getActivity() != null) {
            adapter.notifyDataSetChanged();
        }
        WatchListsChanged();
    }

    /**
     * A snapshot taken in onSaveInstanceState: the open question, its list and the typed name.
     */
    private class State {
        public int DialogType = dialogType;
        public int DialogPosition = dialogPosition;
        public String DialogText = dialogText;

        public void Restore(WatchListsFragment fragment) {
            fragment.dialogType = DialogType;
            fragment.dialogPosition = DialogPosition;
            fragment.dialogText = DialogText;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (dialogEdit != null) {
            dialogText = dialogEdit.getText().toString();
        }
        MyApplication.getMyApplication().setFragmentSavedState(this.getClass().getSimpleName(), new State());
        // Dismissed rather than cancelled, so the question stays recorded and is asked again on
        // resume.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onSaveInstanceState(outState);
    }

    private class WatchListAdapter extends ArrayAdapter<WatchList> {

        public WatchListAdapter(ArrayList<WatchList> items) {
            super(getActivity(), R.layout.fragment_watch_lists_row, items);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            if (row == null) {
                row = getActivity().getLayoutInflater().inflate(R.layout.fragment_watch_lists_row, null);
            }
            WatchList watchList = getItem(position);

            RadioButton current = (RadioButton)row.findViewById(R.id.watch_lists_row_current);
            current.setChecked(position == WatchListHelper.getCurrentWatchListIndex());

            TextView name = (TextView)row.findViewById(R.id.watch_lists_row_name);
            name.setText(watchList.Name);

            // A linked list that has not been synced yet knows its size only from the service.
            int count = watchList.RequiredSync ? watchList.NumberOfInstr : watchList.StockItems.size();
            TextView countView = (TextView)row.findViewById(R.id.watch_lists_row_count);
            countView.setText(String.format(getString(R.string.wl_stock_count), count, PublicConst.MaxItemsPerWatchList));

            return row;
        }
    }
}
