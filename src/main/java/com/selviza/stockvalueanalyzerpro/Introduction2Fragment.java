/*
 * Second introduction page: fills four text views from HTML string resources and wires the
 * continue button to the hosting activity's Next().
 */
package com.selviza.stockvalueanalyzerpro;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Introduction2Fragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){


        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_introduction2, container, false);
        // Html.FROM_HTML_MODE_COMPACT exists only from Android N onward, so older versions use the
        // one-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((TextView)view.findViewById(R.id.easy_stock_lookup)).setText(StringHelper.fromHtml(getString(R.string.easy_stock_lookup), Html.FROM_HTML_MODE_COMPACT));
            ((TextView)view.findViewById(R.id.fundamental_analysis)).setText(StringHelper.fromHtml(getString(R.string.fundamental_analysis), Html.FROM_HTML_MODE_COMPACT));
            ((TextView)view.findViewById(R.id.technical_analysis)).setText(StringHelper.fromHtml(getString(R.string.technical_analysis), Html.FROM_HTML_MODE_COMPACT));
            ((TextView)view.findViewById(R.id.earnings_calendar_introduction)).setText(StringHelper.fromHtml(getString(R.string.earnings_calendar_introduction), Html.FROM_HTML_MODE_COMPACT));
        }else{
            ((TextView)view.findViewById(R.id.easy_stock_lookup)).setText(StringHelper.fromHtml(getString(R.string.easy_stock_lookup)));
            ((TextView)view.findViewById(R.id.fundamental_analysis)).setText(StringHelper.fromHtml(getString(R.string.fundamental_analysis)));
            ((TextView)view.findViewById(R.id.technical_analysis)).setText(StringHelper.fromHtml(getString(R.string.technical_analysis)));
            ((TextView)view.findViewById(R.id.earnings_calendar_introduction)).setText(StringHelper.fromHtml(getString(R.string.earnings_calendar_introduction)));
        }
        // The host activity must implement NexrPrevInterface. In IntroductionActivity, Next()
        // moves from step 2 to step 3.
        view.findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NexrPrevInterface)getActivity()).Next();
            }
        });
        return view;
    }
}
