/*
 * Shows the question and answer of one FAQ entry. The entry comes from a snapshot in the
 * application-wide saved-state map when one exists; otherwise it is parsed from the JSON that the
 * FAQ list passed in the arguments. onSaveInstanceState writes that snapshot again, so a recreated
 * fragment skips the arguments.
 */
package com.selviza.stockvalueanalyzerpro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selviza.stockvalueanalyzerpro.Models.FAQItem;

public class FaqAnswerFragment extends Fragment {
    private FAQItem faqItem;

    public FaqAnswerFragment() {
        // State is looked up by the class's simple name, the same key FAQFragment clears before it
        // opens a new answer.
        State state = (State)MyApplication.getMyApplication().getFragmentSavedState(this.getClass().getSimpleName());
        if (state != null) {
            state.Restore(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_faq_answer, container, false);
        getActivity().setTitle(getString(R.string.title_activity_faq_answer));
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        Gson gson = new Gson();

        // A restored item takes priority over the arguments.
        if (faqItem == null) {
            if (args != null) {
                if (args.containsKey("EXTRA_START_DATA")) {
                    faqItem = gson.fromJson(args.getString("EXTRA_START_DATA"), FAQItem.class);
                }
            }
        }

        TextView question = (TextView)rootView.findViewById(R.id.faq_question);
        question.setText(faqItem.header);

        TextView answer = (TextView)rootView.findViewById(R.id.faq_answer);
        answer.setText(faqItem.text);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.faq_answer_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_faq_from_answer) {
            // Popping the back stack returns to the FAQ list that added this fragment with
            // addToBackStack.
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        MyApplication.getMyApplication().setFragmentSavedState(this.getClass().getSimpleName(), new State());

        super.onSaveInstanceState(outState);
    }

    private class State {
        public State () {}

        /**
         * The initializer runs when State is built, so it captures the item held at save time.
         */
        public FAQItem faqItemState = faqItem;

        public void Restore(FaqAnswerFragment fragment) {
            fragment.faqItem = this.faqItemState;
        }
    }
}
