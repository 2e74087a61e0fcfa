/*
 * Builds the tablet's left pane, with a watch-list history child fragment stacked above a search
 * child fragment and a label that shows the current watch list's name. The search section starts
 * at a third of the screen height less the banner, and that height is kept in a field. A completed
 * search grows the search section to fill the pane and hides the history. A failed search or a
 * touch on the right part brings the stored height and the history back. The name label is
 * rewritten on Refresh, on an adapter change and on each broadcast that stock prices were read.
 */
package com.selviza.stockvalueanalyzerpro;

import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabletLeftFragment extends Fragment implements RefreshInterface, PickAStockFragment.SearchCompleted, NotifyAdapterDataSetChanged, s2oBroadcastReceiverInterface {

    /**
     * Created in every onCreateView, registered in onResume and unregistered in onPause, so
     * broadcasts reach this fragment only while it is resumed.
     */
    private s2oBroadcastReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view_tablet_left = inflater.inflate(R.layout.fragment_tablet_left, container, false);

        MainActivity activity = (MainActivity)this.getActivity();

        // Listens for READ_STOCK_PRICES_FINISHED only and passes this fragment as the callback
        // that receives onBroadcastReceive.
        receiver = new s2oBroadcastReceiver(s2oBroadcastReceiver.READ_STOCK_PRICES_FINISHED,this);

        // The section views and the height are set only while the fragment is attached to an
        // activity; otherwise they stay null and zero.
        if(activity!=null) {
            history_section = view_tablet_left.findViewById(R.id.history_section);
            search_section = view_tablet_left.findViewById(R.id.search_section);
            watch_list_name = (TextView) view_tablet_left.findViewById(R.id.watch_list_name);

            Display display = activity.getWindowManager().getDefaultDisplay();

            // Display.getSize exists from API 13, so older devices fall back to the deprecated
            // getHeight; both give the raw height in pixels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                height = size.y;
            } else {
                height = display.getHeight(); // deprecated
            }

            // the search section takes a third of the screen height without the banner
            LinearLayout.LayoutParams parameters = (LinearLayout.LayoutParams)search_section.getLayoutParams();
            // The reduced value overwrites height so later restores reuse it; for example a
            // 1290-pixel display gives (1290 - 90) / 3 = 400.
            parameters.height = height = (height - BANNER_HEIGHT)/3;
            search_section.setLayoutParams(parameters);
        }

        // The child fragments are added on first creation. After recreation, the child fragment
        // manager restores them itself and only the callbacks are wired again.
        if (savedInstanceState == null) {
            // Do first time initialization -- add initial fragment.

            PickAStockFragment searchFragment = new PickAStockFragment();
            // Lets the search fragment report back through SearchCompleted.
            searchFragment.searchCompleted = this;

            MyFrameLayout frameLayout = (MyFrameLayout)search_section;
            // Hands the search fragment to the frame layout as its layoutTuchedDelegate.
            frameLayout.layoutTuchedDelegate = searchFragment;

            getChildFragmentManager().beginTransaction()
                    .add(R.id.history_section,new WatchListItemViewFragment())
                    .add(R.id.search_section, searchFragment).commit();
        } else {
            // After recreation the manager rebuilds the child with its default constructor, so
            // plain fields such as the callback must be wired again on the restored instance.
            PickAStockFragment searchFragment = (PickAStockFragment)getChildFragmentManager().findFragmentById(R.id.search_section);
            searchFragment.searchCompleted = this;
            ((MyFrameLayout)search_section).layoutTuchedDelegate = searchFragment;
        }

        // The label takes the Name of the watch list at the current index in
        // WatchListHelper.WatchListArray.
        watch_list_name.setText(WatchListHelper.WatchListArray.get(WatchListHelper.getCurrentWatchListIndex()).Name);

        return view_tablet_left;
    }

    @Override
    public void onResume() {
        receiver.registerReceiver(getActivity());
        super.onResume();
    }

    @Override
    public void onPause() {
        receiver.unRegisterReceiver(getActivity());
        super.onPause();
    }

    @Override
    public void Refresh() {
        // Forwards the refresh to the history child only if it implements RefreshInterface, then
        // updates the label in case the current watch list changed.
        Fragment frg = getChildFragmentManager().findFragmentById(R.id.history_section);

        if(frg instanceof RefreshInterface)
            ((RefreshInterface)frg).Refresh();

        watch_list_name.setText(WatchListHelper.WatchListArray.get(WatchListHelper.getCurrentWatchListIndex()).Name);
    }

    public void RightPartTouched() {
        // Acts only while the history is hidden; the null check covers a view built without an
        // activity, when the section fields were never set.
        if(history_section != null && history_section.getVisibility() == View.GONE) {
            LinearLayout.LayoutParams parameters = (LinearLayout.LayoutParams) search_section.getLayoutParams();
            parameters.height = height;
            search_section.setLayoutParams(parameters);
            history_section.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void SearchCompleted(boolean value) {
        // true hides the history and false shows it, and each branch runs only if the pane is not
        // already in that state, so repeated calls do nothing.
        if(value && history_section.getVisibility() != View.GONE) {
            // Fresh MATCH_PARENT parameters replace the old ones; the restore branch later keeps
            // this width and only sets height back to the stored value.
            search_section.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            history_section.setVisibility(View.GONE);
        } else if(!value && history_section.getVisibility() != View.VISIBLE) {
            LinearLayout.LayoutParams parameters = (LinearLayout.LayoutParams) search_section.getLayoutParams();
            parameters.height = height;
            search_section.setLayoutParams(parameters);
            history_section.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void AdapterDataSetChanged() {
        // Passes the data change to the history child if it implements the interface.
        Fragment wlivf = getChildFragmentManager().findFragmentById(R.id.history_section);
        if(wlivf instanceof NotifyAdapterDataSetChanged)
            ((NotifyAdapterDataSetChanged)wlivf).AdapterDataSetChanged();

        watch_list_name.setText(WatchListHelper.WatchListArray.get(WatchListHelper.getCurrentWatchListIndex()).Name);
    }

    @Override
    public void onBroadcastReceive(Intent intent) {
        // The receiver could deliver other actions, so only READ_STOCK_PRICES_FINISHED updates the
        // label.
        if(intent.getAction().equals(s2oBroadcastReceiver.READ_STOCK_PRICES_FINISHED)) {
            watch_list_name.setText(WatchListHelper.WatchListArray.get(WatchListHelper.getCurrentWatchListIndex()).Name);
        }
    }


    /**
     * Subtracted from the raw display height in pixels before it is split into thirds.
     */
    private static final int BANNER_HEIGHT = 90;
    View history_section;
    View search_section;
    TextView watch_list_name;
    /**
     * The search section's collapsed height, set in onCreateView.
     */
    int height;
}
