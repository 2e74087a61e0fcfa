package com.selviza.stockvalueanalyzerpro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Last introduction page. Start ends the introduction with the main screen; link account ends it
 * with the settings screen and its account link dialog; back returns to the previous page.
 */
public class Introduction3Fragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_introduction3, container, false);
        // The host activity must implement NexrPrevInterface, or these casts throw
        // ClassCastException.
        view.findViewById(R.id.start_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NexrPrevInterface)getActivity()).StartMainActivity(false);
            }
        });
        view.findViewById(R.id.link_account_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NexrPrevInterface)getActivity()).StartMainActivity(true);
            }
        });
        view.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NexrPrevInterface)getActivity()).Prev();
            }
        });
        return view;
    }
}
