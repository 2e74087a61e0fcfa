/*
 * Shows a list of FAQ entries loaded from a bundled JSON resource and opens the chosen one in
 * FaqAnswerFragment. The list is parsed once per fragment instance and kept in faqItems, so
 * recreating the view reuses it. A click serializes the chosen item to JSON in the new fragment's
 * arguments. It then swaps that fragment into the main container on the back stack, so Back
 * returns to this list.
 */
package com.selviza.stockvalueanalyzerpro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selviza.stockvalueanalyzerpro.Models.FAQItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class FAQFragment extends Fragment {
    private ListView listView;
    /**
     * Null until the first onCreateView parses the resource; it stays null if parsing throws,
     * because the catch only logs.
     */
    private ArrayList<FAQItem> faqItems;

    public FAQFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_faq, container, false);
        getActivity().setTitle(getString(R.string.title_activity_faq));
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        listView = (ListView) rootView.findViewById(R.id.faq_list);


        if (this.faqItems == null) {
            try {
                //Read list of FAQ Items from json
                Gson gson = new Gson();

                BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.faq)));
                StringBuilder builder = new StringBuilder();
                // readLine strips line terminators, so the lines are joined without them. Raw line
                // breaks in JSON can only be whitespace between tokens, so dropping them leaves
                // the parsed data unchanged.
                String str = reader.readLine();
                while (str != null) {
                    builder.append(str);
                    str = reader.readLine();
                }
                reader.close();

                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // FAQItem objects rather than generic maps.
                Type type = new TypeToken<ArrayList<FAQItem>>(){}.getType();
                faqItems = gson.fromJson(builder.toString(), type);
            } catch (Exception e) {
                PublicConst.LogPrint("FAQFragment. Load FAQ.", e);
            }
        }

        listView.setAdapter(new FaqAdapter(faqItems));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // FaqAnswerFragment's constructor restores any item saved in the application-wide
                // state map. Clearing that entry first makes the new fragment take its item from
                // the arguments below instead of from an earlier answer.
                MyApplication.getMyApplication().setFragmentSavedState(FaqAnswerFragment.class.getSimpleName(), null);

                FAQItem selectedFaq = (FAQItem)adapterView.getItemAtPosition(i);

                Gson gson = new Gson();
                Bundle args = new Bundle();
                // FaqAnswerFragment reads this key back and parses it with Gson into an FAQItem.
                args.putString("EXTRA_START_DATA", gson.toJson(selectedFaq));

                FaqAnswerFragment answerFrag = new FaqAnswerFragment();
                answerFrag.setArguments(args);

                // Insert, replacing any existing, the new fragment and make it backable.
                FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.main_content_container, answerFrag);
                trans.addToBackStack(null);
                trans.commit();
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.faq_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Binds each FAQItem to a faq_line row that shows only its header.
     */
    public class FaqAdapter extends ArrayAdapter<FAQItem> {
        public FaqAdapter(ArrayList<FAQItem> items) {
            super(getActivity(), R.layout.faq_line, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FAQItem faqItem;

            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Reuses a recycled row when the list supplies one and inflates a new one otherwise.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.faq_line, null);
            faqItem = getItem(position);
            TextView header = (TextView)convertView.findViewById(R.id.header);
            header.setText(faqItem.header);

            return convertView;
        }
    }
}
