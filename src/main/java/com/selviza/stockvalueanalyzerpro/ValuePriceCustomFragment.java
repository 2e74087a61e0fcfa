/*
 * Edits the value-price inputs by hand, on top of the standard value-price screen it extends.
 * SetText runs first with the view and saved state. Four watchers are then attached to the rate of
 * return, margin-of-safety percent, future EPS growth and future PE fields. Each watcher parses
 * its field into a float, stores it in the shared irtCalculation and calls ShowResults.
 * ShowResults recalculates, passes the result to the first ShowMessageListener in the activity's
 * fragment manager, and writes the four outputs with colors chosen by result.
 */
package com.selviza.stockvalueanalyzerpro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ValuePriceCustomFragment extends ValuePriceStandardFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_value_price_custom, container, false);

        SetText(view, savedInstanceState);

        rateOfReturn.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Float.MIN_VALUE is the smallest positive float and serves as a "not parsed"
                // marker; empty or non-numeric text such as "" makes Float.valueOf throw, so the
                // model keeps its previous value. For example "12.5" is stored as 12.5.
                float value = Float.MIN_VALUE;
                try {
                    value = Float.valueOf(rateOfReturn.getText().toString());
                } catch (Exception ex) {
                    return;
                }

                if(value == Float.MIN_VALUE)
                    return;

                irtCalculation.RateOfReturn = value;
                ShowResults();
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        mosPricePercent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                float value = Float.MIN_VALUE;
                try {
                    // A parse failure is swallowed here and leaves the marker value, which the
                    // check below turns into an early return.
                    value = Float.valueOf(mosPricePercent.getText().toString());
                } catch (Exception ex){}

                if(value == Float.MIN_VALUE)
                    return;

                irtCalculation.MOSPricePercent = value;
                ShowResults();
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        futureEPSGrowth.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                float value = Float.MIN_VALUE;

                try {
                    value = Float.valueOf(futureEPSGrowth.getText().toString());
                } catch(Exception ex) {}

                if(value == Float.MIN_VALUE)
                    return;

                irtCalculation.FutureEPSGrowth = value;
                ShowResults();
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        futurePE.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                float value = Float.MIN_VALUE;
                try {
                    value = Float.valueOf(futurePE.getText().toString());
                } catch (Exception ex){}

                if(value == Float.MIN_VALUE)
                    return;

                irtCalculation.FuturePE = value;
                ShowResults();
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        return view;
    }

    private void ShowResults() {
        // Outputs such as FutureEPS and ValuePrice are read only after RecalculateValue has
        // updated them from the new inputs.
        irtCalculation.RecalculateValue();

        // update the first fragment that listens for results: the value price screen, in the
        // activity's manager as ShowMessage finds it (this tab's own manager is the tab host's)
        List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
        for(Fragment fragment : fragments) {
            if(fragment instanceof ValuePriceStandardFragment.ShowMessageListener) {
                ((ValuePriceStandardFragment.ShowMessageListener)fragment).UpdateIRT(irtCalculation);
                break;
            }
        }


        // "%#.2f" rounds to two decimals, so 3.14159 shows as "3.14"; String.format uses the
        // default locale, so the decimal separator may be a comma.
        futureEPS.setText(String.format("%#.2f", irtCalculation.FutureEPS));
        valuePrice.setText(String.format("%#.2f", irtCalculation.ValuePrice));
        mosPrice.setText(String.format("%#.2f", irtCalculation.MOSPrice));
        irt.setText(String.format("%#.2f", irtCalculation.IRT));

        // change background & color

        valuePrice.setBackgroundResource(irtCalculation.getValuePriceBackgroundColor());
        // The background resource and text color for each output both come from the calculation's
        // result for that value.
        valuePrice.setTextColor(PublicConst.getForegroundColorByResult(getActivity(), irtCalculation.getValuePriceColor()));
        mosPrice.setBackgroundResource(irtCalculation.getMOSPriceBackgroundColor());
        mosPrice.setTextColor(PublicConst.getForegroundColorByResult(getActivity(),irtCalculation.getMOSPriceColor()));
        irt.setBackgroundResource(irtCalculation.getIRTPriceBackgroundColor());
        irt.setTextColor(PublicConst.getForegroundColorByResult(getActivity(),irtCalculation.getIRTPriceResult()));
    }
}
