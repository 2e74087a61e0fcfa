package com.selviza.stockvalueanalyzerpro;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import static com.selviza.stockvalueanalyzerpro.AnalysisScreens.*;
import static org.junit.Assert.assertEquals;

/** J10: the value price screen's tabs with the service's figures; the custom tab recalculates (IRTCalculation). */
@RunWith(RobolectricTestRunner.class)
public class ValuePriceTest {
    private static final int[] FIGURES = {R.id.rate_of_return_value, R.id.mos_price_percent_value,
            R.id.future_eps_growth_value, R.id.future_pe_value, R.id.future_eps_value, R.id.value_price_value,
            R.id.mos_price_value, R.id.irt_value};
    private MainActivity activity;

    private ValuePriceFragment openValuePrice() throws Exception {
        tap(rows(loaded(waitFor(activity, StockAnalyzerFragment.class))), "Value price and IRT|");
        return waitFor(activity, ValuePriceFragment.class);
    }

    private Fragment tab(ValuePriceFragment valuePrice, int index, String tag) {
        ((FragmentTabHost) valuePrice.getView().findViewById(R.id.tabhost)).setCurrentTab(index);
        AppTestSupport.idle();
        return valuePrice.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** The eight figures of a tab, joined by "|". */
    private static String figures(Fragment tab) {
        StringBuilder texts = new StringBuilder();
        for (int id : FIGURES) {
            texts.append(((TextView) tab.getView().findViewById(id)).getText()).append('|');
        }
        return texts.toString();
    }

    private static int background(Fragment tab, int id) {
        return drawableId(tab.getView().findViewById(id).getBackground());
    }

    private static void type(Fragment tab, int id, String text) {
        ((TextView) tab.getView().findViewById(id)).setText(text);
    }

    @Test
    public void scenarioTabsShowServiceFiguresAndCustomTabRecalculates() throws Exception {
        activity = startMain().get();
        tapWatchListRow(activity, 0, StockAnalyzerFragment.class);
        ValuePriceFragment valuePrice = openValuePrice();
        assertEquals("GOOG:US Value price and IRT", activity.getTitle().toString());
        Fragment moderate = valuePrice.getChildFragmentManager().findFragmentByTag("moderate");
        assertEquals("15%|50%|16.00%|22.00|33.26|180.88|90.44|9.55|", figures(moderate));
        assertEquals(R.drawable.gray, background(moderate, R.id.value_price_value));
        Fragment pessimistic = tab(valuePrice, 0, "pessimistic");
        assertEquals("15%|50%|11.00%|18.00|21.41|95.26|47.63|11.30|", figures(pessimistic));
        assertEquals(R.drawable.rounded_corner_red, background(pessimistic, R.id.irt_value));
        assertEquals("15%|50%|20.00%|26.00|46.69|300.04|150.02|8.57|", figures(tab(valuePrice, 2, "optimistic")));
        tab(valuePrice, 2, "optimistic").getView().findViewById(R.id.irt_line).performClick();
        assertEquals(string(R.string.irt_description), dialogMessage());

        // Custom: from the moderate inputs and EPS 7.54 at 171.50, recalculated as inputs are typed
        Fragment custom = tab(valuePrice, 3, "custom");
        assertEquals("15|50|16.00|22.00|33.26|180.88|90.44|9.55|", figures(custom));
        type(custom, R.id.future_eps_growth_value, "20");
        assertEquals("15|50|20|22.00|46.69|253.88|126.94|8.57|", figures(custom));
        assertEquals(R.drawable.gray, background(custom, R.id.value_price_value));
        type(custom, R.id.future_eps_growth_value, "abc");
        type(custom, R.id.rate_of_return_value, "-");
        assertEquals("-|50|abc|22.00|46.69|253.88|126.94|8.57|", figures(custom));
        type(custom, R.id.rate_of_return_value, "10");
        type(custom, R.id.mos_price_percent_value, "25");
        assertEquals("10|25|abc|22.00|46.69|395.99|296.99|8.57|", figures(custom));
        assertEquals(R.drawable.rounded_corner_green, background(custom, R.id.mos_price_value));
        custom.getView().findViewById(R.id.value_price_line).performClick();
        assertEquals(string(R.string.sa_ValuePriceDescription), dialogMessage());
    }

    /** The custom tab hands its inputs to the value price screen (UpdateIRT), which keeps them in its state. */
    @Test
    public void customInputsReachTheValuePriceScreen() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        activity = controller.get();
        tapWatchListRow(activity, 0, StockAnalyzerFragment.class);
        tab(openValuePrice(), 3, "custom");
        // The system recreates the activity it dropped in the background from its parcelled state: the
        // tab then has its own copy of the calculation, restored from its arguments
        android.os.Bundle saved = new android.os.Bundle();
        controller.pause().stop().saveInstanceState(saved).destroy();
        android.os.Parcel parcel = android.os.Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        activity = org.robolectric.Robolectric.buildActivity(MainActivity.class)
                .setup(parcel.readBundle(getClass().getClassLoader())).get();
        ValuePriceFragment valuePrice = waitFor(activity, ValuePriceFragment.class);
        Fragment custom = valuePrice.getChildFragmentManager().findFragmentByTag("custom");
        type(custom, R.id.future_pe_value, "30");
        type(custom, R.id.future_eps_growth_value, "20");
        Field field = ValuePriceFragment.class.getDeclaredField("customIRTCalculation");
        field.setAccessible(true);
        IRTCalculation kept = (IRTCalculation) field.get(valuePrice);
        assertEquals(30f, kept.FuturePE, 0f);
        assertEquals(20f, kept.FutureEPSGrowth, 0f);
        assertEquals("15|50|20|30|46.69|346.20|173.10|8.57|", figures(custom));
    }

    @Test
    public void irtCalculationFiguresAndColourKeys() {
        // EPS 2, growth 10%, future P/E 15, 15% return, 50% margin of safety, price 100
        IRTCalculation calc = new IRTCalculation(15, 50, 10, 15, 0, 0, "", 0, "", 0, "", 2, 100, false);
        calc.RecalculateValue();
        assertEquals("5.19|19.23|9.62|17.97", String.format("%.2f|%.2f|%.2f|%.2f",
                calc.FutureEPS, calc.ValuePrice, calc.MOSPrice, calc.IRT));
        assertEquals("bad|bad|bad", calc.getValuePriceColor() + "|" + calc.getMOSPriceColor() + "|" + calc.getIRTPriceResult());
        assertEquals(R.drawable.rounded_corner_red, calc.getValuePriceBackgroundColor());

        // EPS doubling each year reaches a price of 5 in 1.75 years: 1 + (5 - 2) / 4
        calc = new IRTCalculation(15, 50, 100, 15, 0, 0, "", 0, "", 0, "", 1, 5, false);
        calc.RecalculateValue();
        assertEquals(1.75f, calc.IRT, 0.001f);
        assertEquals("good|good", calc.getValuePriceColor() + "|" + calc.getIRTPriceResult());
        calc.MktPrice_Price = calc.ValuePrice * 0.75f;
        calc.IRT = 10f;
        assertEquals("fair|fair", calc.getValuePriceColor() + "|" + calc.getIRTPriceResult());
        assertEquals(R.drawable.gray, calc.getIRTPriceBackgroundColor());

        // A zero input gives zeros and no colour; a price not above the EPS gives no IRT
        calc = new IRTCalculation(15, 50, 0, 15, 9, 9, "good", 9, "good", 9, "good", 2, 100, false);
        calc.RecalculateValue();
        assertEquals(0f, calc.ValuePrice + calc.MOSPrice + calc.FutureEPS + calc.IRT, 0f);
        assertEquals("", calc.getValuePriceColor());
        assertEquals(R.drawable.white, calc.getValuePriceBackgroundColor());
        calc = new IRTCalculation(15, 50, 10, 15, 0, 0, "", 0, "", 0, "", 2, 2, false);
        calc.RecalculateValue();
        assertEquals(0f, calc.IRT, 0f);

        // Read-only (the service's scenarios) and an EPS of 0.01 or less keep the given figures and keys
        calc = new IRTCalculation(15, 50, 10, 15, 5, 180, "fair", 90, "fair", 12, "bad", 2, 100, true);
        calc.RecalculateValue();
        assertEquals(180f, calc.ValuePrice, 0f);
        assertEquals("fair|bad", calc.getValuePriceColor() + "|" + calc.getIRTPriceResult());
        calc = new IRTCalculation(15, 50, 10, 15, 0, 0, "", 0, "", 0, "", -2.7f, 100, false);
        calc.RecalculateValue();
        assertEquals(0f, calc.ValuePrice, 0f);
    }
}
