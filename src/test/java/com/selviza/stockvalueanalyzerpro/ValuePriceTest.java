/*
 * Checks ValuePriceFragment, opened from the analyzer of the first watch-list stock, and
 * IRTCalculation on its own. tab switches the FragmentTabHost and finds the child fragment by tag:
 * pessimistic, moderate, optimistic and custom at indexes 0 to 3. figures joins a tab's eight
 * values, and background turns a view's drawable into its resource id. The custom tab is driven by
 * setting text, and the state test sends the activity's saved bundle through a Parcel. The last
 * test builds IRTCalculation directly, so its figures and colour keys are checked without any
 * views.
 */
package com.selviza.stockvalueanalyzerpro;

import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import static com.selviza.stockvalueanalyzerpro.AnalysisScreens.*;
import static org.junit.Assert.assertEquals;

/** The value price screen's tabs with the service's figures; the custom tab recalculates (IRTCalculation). */
@RunWith(RobolectricTestRunner.class)
public class ValuePriceTest extends AppTest {
    /**
     * The order in which figures joins the values: return, margin-of-safety percent, EPS growth,
     * future P/E, future EPS, value price, MOS price, IRT.
     */
    private static final int[] FIGURES = {R.id.rate_of_return_value, R.id.mos_price_percent_value,
            R.id.future_eps_growth_value, R.id.future_pe_value, R.id.future_eps_value, R.id.value_price_value,
            R.id.mos_price_value, R.id.irt_value};

    /**
     * Idles after setCurrentTab so the tab's fragment is attached before the lookup;
     * findFragmentByTag gives null for an unknown tag.
     */
    private static Fragment tab(ValuePriceFragment valuePrice, int index, String tag) {
        ((FragmentTabHost) valuePrice.getView().findViewById(R.id.tabhost)).setCurrentTab(index);
        AppTestSupport.idle();
        return valuePrice.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** The eight figures of a tab, each followed by "|". */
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

    /**
     * Setting the text is enough for the custom tab to recalculate, as the assertions after each
     * call show.
     */
    private static void type(Fragment tab, int id, String text) {
        ((TextView) tab.getView().findViewById(id)).setText(text);
    }

    private static ValuePriceFragment openGoogleValuePrice(MainActivity activity) throws Exception {
        tapWatchListRow(activity, 0, StockAnalyzerFragment.class);
        tap(analyzerRows(activity), "Value price and IRT|");
        return waitFor(activity, ValuePriceFragment.class);
    }

    @Test
    public void scenarioTabsShowServiceFiguresAndCustomTabRecalculates() throws Exception {
        MainActivity activity = startMain().get();
        ValuePriceFragment valuePrice = openGoogleValuePrice(activity);
        assertEquals("GOOG:US Value price and IRT", activity.getTitle().toString());
        // Moderate is the tab shown first, so it is found without switching tabs.
        Fragment moderate = valuePrice.getChildFragmentManager().findFragmentByTag("moderate");
        // The service figures come formatted with % and two decimals; MOS price 90.44 is half of
        // value price 180.88 at a 50% margin.
        assertEquals("15%|50%|16.00%|22.00|33.26|180.88|90.44|9.55|", figures(moderate));
        assertEquals(R.drawable.gray, background(moderate, R.id.value_price_value));
        Fragment pessimistic = tab(valuePrice, 0, "pessimistic");
        assertEquals("15%|50%|11.00%|18.00|21.41|95.26|47.63|11.30|", figures(pessimistic));
        assertEquals(R.drawable.rounded_corner_red, background(pessimistic, R.id.irt_value));
        Fragment optimistic = tab(valuePrice, 2, "optimistic");
        assertEquals("15%|50%|20.00%|26.00|46.69|300.04|150.02|8.57|", figures(optimistic));
        // Tapping a figure's line opens a dialog with that figure's description.
        optimistic.getView().findViewById(R.id.irt_line).performClick();
        assertEquals("|" + string(R.string.irt_description), dialog());

        // Custom: from the moderate inputs and EPS 7.54 at 171.50, recalculated as inputs are typed
        Fragment custom = tab(valuePrice, 3, "custom");
        // The custom tab starts from the moderate figures but shows the inputs without "%", so
        // they can be edited.
        assertEquals("15|50|16.00|22.00|33.26|180.88|90.44|9.55|", figures(custom));
        type(custom, R.id.future_eps_growth_value, "20");
        // Growth 20 gives future EPS 46.69 and IRT 8.57, as on the optimistic tab, but P/E 22
        // gives value price 253.88 and MOS 126.94, half of it.
        assertEquals("15|50|20|22.00|46.69|253.88|126.94|8.57|", figures(custom));
        assertEquals(R.drawable.gray, background(custom, R.id.value_price_value));
        // Input that is not numeric ("abc", "-") leaves every derived figure as it was.
        type(custom, R.id.future_eps_growth_value, "abc");
        type(custom, R.id.rate_of_return_value, "-");
        assertEquals("-|50|abc|22.00|46.69|253.88|126.94|8.57|", figures(custom));
        type(custom, R.id.rate_of_return_value, "10");
        type(custom, R.id.mos_price_percent_value, "25");
        // Return 10 and margin 25 give value price 395.99 and MOS 296.99, which is 395.99 × 0.75.
        assertEquals("10|25|abc|22.00|46.69|395.99|296.99|8.57|", figures(custom));
        assertEquals(R.drawable.rounded_corner_green, background(custom, R.id.mos_price_value));
        custom.getView().findViewById(R.id.value_price_line).performClick();
        assertEquals("|" + string(R.string.sa_ValuePriceDescription), dialog());
    }

    /** The custom tab hands its inputs to the value price screen (UpdateIRT), which keeps them in its state. */
    @Test
    public void customInputsReachTheValuePriceScreen() throws Exception {
        // The controller is kept because the activity's state is saved from it below.
        ActivityController<MainActivity> controller = startMain();
        tab(openGoogleValuePrice(controller.get()), 3, "custom");
        // The system recreates an activity it dropped in the background from its parcelled state: the
        // tab then has its own copy of the calculation, restored from its arguments
        Bundle saved = new Bundle();
        // State is saved after pause and stop, as the system does; passing the bundle through a
        // Parcel keeps only what can be parcelled.
        controller.pause().stop().saveInstanceState(saved).destroy();
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        // Rewinds the parcel before the bundle is read back with the test's class loader.
        parcel.setDataPosition(0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class)
                .setup(parcel.readBundle(getClass().getClassLoader())).get();
        ValuePriceFragment valuePrice = waitFor(activity, ValuePriceFragment.class);
        Fragment custom = valuePrice.getChildFragmentManager().findFragmentByTag("custom");
        type(custom, R.id.future_pe_value, "30");
        type(custom, R.id.future_eps_growth_value, "20");
        // P/E 30 with growth 20 gives value price 346.20 and MOS 173.10, again half of it.
        assertEquals("15|50|20|30|46.69|346.20|173.10|8.57|", figures(custom));
        // The private field of the restored screen holds the typed P/E and growth as floats.
        Field field = ValuePriceFragment.class.getDeclaredField("customIRTCalculation");
        field.setAccessible(true);
        IRTCalculation kept = (IRTCalculation) field.get(valuePrice);
        assertEquals("30.0|20.0", kept.FuturePE + "|" + kept.FutureEPSGrowth);
    }

    /**
     * Varies EPS, growth and price with the other inputs fixed, recalculates, and formats future
     * EPS, value price, MOS price and IRT to two decimals, followed by the three colour keys.
     */
    private static String calculated(float eps, float growth, float price) {
        IRTCalculation calc = new IRTCalculation(15, 50, growth, 15, 9, 9, "good", 9, "good", 9, "good", eps, price, false);
        calc.RecalculateValue();
        return String.format("%.2f|%.2f|%.2f|%.2f|%s|%s|%s", calc.FutureEPS, calc.ValuePrice, calc.MOSPrice, calc.IRT,
                calc.getValuePriceColor(), calc.getMOSPriceColor(), calc.getIRTPriceResult());
    }

    @Test
    public void irtCalculationFiguresAndColourKeys() {
        // 15% return, 50% margin of safety, future P/E 15: EPS 2 growing 10% against a price of 100
        assertEquals("5.19|19.23|9.62|17.97|bad|bad|bad", calculated(2, 10, 100));
        // EPS doubling each year reaches a price of 5 in 1 + (5 - 2) / 4 years
        assertEquals("1024.00|3796.76|1898.38|1.75|good|good|good", calculated(1, 100, 5));
        // No growth: zeros and no colour; a price not above the EPS: no IRT; EPS 0.01 or less: unchanged
        assertEquals("0.00|0.00|0.00|0.00|||good", calculated(2, 0, 100));
        assertEquals("5.19|19.23|9.62|0.00|good|good|good", calculated(2, 10, 2));
        // With EPS -2.7, the nines passed to the constructor come back as they were, while the
        // "good" keys become bad, bad and fair.
        assertEquals("9.00|9.00|9.00|9.00|bad|bad|fair", calculated(-2.7f, 10, 100));
        // With the last argument true, RecalculateValue leaves the value price of 180 and its key
        // as they were passed in.
        IRTCalculation calc = new IRTCalculation(15, 50, 10, 15, 5, 180, "fair", 90, "fair", 12, "bad", 2, 100, true);
        calc.RecalculateValue();
        assertEquals(180f, calc.ValuePrice, 0f);
        assertEquals("fair|bad", calc.getValuePriceColor() + "|" + calc.getIRTPriceResult());
        // A "bad" IRT result maps to the red rounded-corner drawable.
        assertEquals(R.drawable.rounded_corner_red, calc.getIRTPriceBackgroundColor());
    }
}
