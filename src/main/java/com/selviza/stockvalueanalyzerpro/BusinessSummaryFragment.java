/*
 * Shows a business summary text and sets the activity title from its header prefix. The data comes
 * either from state that a previous instance saved in the application-wide map, keyed by this
 * class's simple name, or from a Gson JSON string under "EXTRA_START_DATA" in the fragment
 * arguments. Restored data wins, and the arguments are then ignored. onSaveInstanceState writes
 * the current info back to the same map, so the next instance's constructor can pick it up.
 */
package com.selviza.stockvalueanalyzerpro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selviza.stockvalueanalyzerpro.Models.BusinessSummaryInfo;

import java.lang.reflect.Type;

public class BusinessSummaryFragment extends Fragment {
    private BusinessSummaryInfo info;
    /**
     * True when the constructor restored a non-null info; onCreateView then skips parsing the
     * arguments.
     */
    private boolean dataRestored;

    public BusinessSummaryFragment() {
        // The lookup key is the simple class name, so every instance of this fragment shares one
        // saved slot.
        State s = (State) MyApplication.getMyApplication().getFragmentSavedState(this.getClass().getSimpleName());
        if (s != null) {
            s.Restore(this);
        }

        dataRestored = info != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_business_summary, container, false);
        TextView textView = (TextView) rootView.findViewById(R.id.text_view);

        setHasOptionsMenu(true);

        Bundle args = getArguments();

        if (!dataRestored && args != null && args.containsKey("EXTRA_START_DATA")) {
            Gson gson = new Gson();
            Type type = new TypeToken<BusinessSummaryInfo>() {
            }.getType();
            // Gson builds a BusinessSummaryInfo from the JSON string, using the TypeToken's type
            // for the target.
            info = gson.fromJson(args.getString("EXTRA_START_DATA"), type);
        }

        getActivity().setTitle(info.HeaderPrefix + " " + getString(R.string.sa_BusinessSummaryHeader));
        textView.setText(info.Text);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.business_summary_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Non-static inner class, so the no-argument constructor reads the enclosing fragment's
     * current info; Restore then writes it into whichever fragment is passed.
     */
    public class State {
        public BusinessSummaryInfo businessSummaryInfo;

        public State() {
            this.businessSummaryInfo = info;
        }

        public void Restore(BusinessSummaryFragment fragment) {
            fragment.info = this.businessSummaryInfo;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Captures info at save time into the shared map before the framework saves its own state.
        MyApplication.getMyApplication().setFragmentSavedState(this.getClass().getSimpleName(), new State());
        super.onSaveInstanceState(outState);
    }

}
