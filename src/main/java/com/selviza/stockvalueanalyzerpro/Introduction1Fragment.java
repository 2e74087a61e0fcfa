package com.selviza.stockvalueanalyzerpro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * First introduction page. It welcomes the user and moves to the next step on continue.
 */
public class Introduction1Fragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_introduction1, container, false);
        // The host activity must implement NexrPrevInterface, or this cast throws
        // ClassCastException.
        view.findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NexrPrevInterface)getActivity()).Next();
            }
        });
        return view;
    }
}
