/*
 * Shows an instrument's value-price figures in four tabs. Three are fixed scenarios (pessimistic,
 * moderate, optimistic) built from server-supplied values, and the fourth is a custom calculation
 * that starts from the moderate values. The instrument arrives as JSON in the fragment arguments.
 * The instrument, the selected tab and the custom calculation are handed to the application object
 * as a State in onSaveInstanceState. The constructor takes that State back, so a recreated
 * fragment resumes where the old one stopped. Child tabs call back through ShowMessageListener:
 * ShowMessage opens a dialog, and UpdateIRT copies inputs into the custom calculation.
 */
package com.selviza.stockvalueanalyzerpro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.FinRatio;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.InstrumentDetails;

import java.lang.reflect.Type;

public class ValuePriceFragment extends Fragment 
										implements ValuePriceStandardFragment.ShowMessageListener{
	/**
	 * Calculation behind the custom tab. It is created only when null and carried in State, so the
	 * same object, with any edits, is reused after the view or the fragment is rebuilt.
	 */
	private IRTCalculation customIRTCalculation;
	/**
	 * Every tab's calculation starts from these two defaults, passed as the first two
	 * IRTCalculation constructor arguments.
	 */
	private static final float DEFAULT_RATE_OF_RETURN = 15;
	private static final float DEFAULT_MOS_PRICE_PERCENT = 50;
	
	/**
	 * Once parsed from arguments or restored from State, this is not parsed again.
	 */
	private InstrumentDetails instrumentDetails;
	private FragmentTabHost tabHost;
	/**
	 * Index into the tab order pessimistic 0, moderate 1, optimistic 2, custom 3. The default 1
	 * opens the moderate tab.
	 */
	private int currentTabHost;
	
	protected AlertDialog dialog;
	
	public ValuePriceFragment(){
		super();
		// State is saved under the simple class name "ValuePriceFragment". Restoring it here puts
		// the fields in place before onCreateView reads them.
		State state = (State) MyApplication.getMyApplication().getFragmentSavedState(getClass().getSimpleName());
		if(state != null) state.Restore(this);
		else currentTabHost = 1;
	}
 	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		//Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.value_price_fragment, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
		    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_value_price, container, false);
		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
		Gson gson = new Gson();
		final FragmentActivity activity = getActivity();
		Bundle bundle = getArguments();
		// The TypeToken gives Gson the target type for the JSON under EXTRA_START_DATA.
		Type dataType = new TypeToken<InstrumentDetails>(){}.getType();
		// The JSON is read only when no restored instrument exists, so a restored State takes
		// precedence over the arguments.
		if(instrumentDetails == null && bundle != null && bundle.containsKey("EXTRA_START_DATA"))
			instrumentDetails = gson.fromJson(bundle.getString("EXTRA_START_DATA"), dataType);
		activity.setTitle(instrumentDetails.Identifier  + ":" + instrumentDetails.CountryCode + " " + getString(R.string.sa_ValuePriceIRTHeader));
		
		// Takes the first ratio, in list order, named "EPS" or "EPSCurrent". For example, [PE,
		// EPSCurrent=2.1, EPS=2.3] gives 2.1. If neither name is present, EPS stays 0 and is
		// passed as 0 to every calculation.
		float EPS = 0;
		for(FinRatio finRatio: instrumentDetails.Fundamentals.FinRatios){
			if(finRatio.Name.equals("EPS") || finRatio.Name.equals("EPSCurrent")){
				EPS = finRatio.Value;
				break;
			}
		}
		
		tabHost = (FragmentTabHost)view.findViewById(R.id.tabhost);
        // setup must run before any addTab. The child fragment manager makes the tab fragments
        // children of this fragment.
        tabHost.setup(activity, getChildFragmentManager(), android.R.id.tabcontent);
        
		// Pessimistic scenario from the _P fields. The fixed tabs pass true as the last argument,
		// while the custom calculation passes false.
		IRTCalculation irtCalculation = new IRTCalculation(
				DEFAULT_RATE_OF_RETURN, DEFAULT_MOS_PRICE_PERCENT,
				instrumentDetails.ValuePrice.FutureEPSGrowth_P, instrumentDetails.ValuePrice.FuturePE_P,
				instrumentDetails.ValuePrice.FutureEPS_P, instrumentDetails.ValuePrice.ValuePrice_P, 
				instrumentDetails.ValuePrice.ValuePrice_P_Result,
				instrumentDetails.ValuePrice.MOSPrice_P, instrumentDetails.ValuePrice.MOSPrice_P_Result,
				instrumentDetails.ValuePrice.IRT_P, instrumentDetails.ValuePrice.IRT_P_Result, 
				EPS, instrumentDetails.Technicals.MktPrice_Price, true);
        // Each tab gets its own Bundle. Reusing one would make the IRT_CALCULATION key,
        // overwritten by each putSerializable, hand every tab the last calculation.
        Bundle tabArguments = new Bundle();
        tabArguments.putSerializable(ValuePriceStandardFragment.IRT_CALCULATION, irtCalculation);
        tabHost.addTab(
        		tabHost.newTabSpec("pessimistic").setIndicator(getString(R.string.pessimistic)),
        					ValuePriceStandardFragment.class, tabArguments);

             
        // Moderate scenario from the _M fields.
        irtCalculation = new IRTCalculation(
				DEFAULT_RATE_OF_RETURN, DEFAULT_MOS_PRICE_PERCENT,
				instrumentDetails.ValuePrice.FutureEPSGrowth_M, instrumentDetails.ValuePrice.FuturePE_M,
				instrumentDetails.ValuePrice.FutureEPS_M, instrumentDetails.ValuePrice.ValuePrice_M, 
				instrumentDetails.ValuePrice.ValuePrice_M_Result,
				instrumentDetails.ValuePrice.MOSPrice_M, instrumentDetails.ValuePrice.MOSPrice_M_Result,
				instrumentDetails.ValuePrice.IRT_M, instrumentDetails.ValuePrice.IRT_M_Result, 
				EPS, instrumentDetails.Technicals.MktPrice_Price, true);
        tabArguments = new Bundle();
        tabArguments.putSerializable(ValuePriceStandardFragment.IRT_CALCULATION, irtCalculation);
        tabHost.addTab(tabHost.newTabSpec("moderate").setIndicator(getString(R.string.moderate)),
        					ValuePriceStandardFragment.class, tabArguments);

                
        // Optimistic scenario from the _O fields.
        irtCalculation = new IRTCalculation(
				DEFAULT_RATE_OF_RETURN, DEFAULT_MOS_PRICE_PERCENT,
				instrumentDetails.ValuePrice.FutureEPSGrowth_O, instrumentDetails.ValuePrice.FuturePE_O,
				instrumentDetails.ValuePrice.FutureEPS_O, instrumentDetails.ValuePrice.ValuePrice_O, 
				instrumentDetails.ValuePrice.ValuePrice_O_Result,
				instrumentDetails.ValuePrice.MOSPrice_O, instrumentDetails.ValuePrice.MOSPrice_O_Result,
				instrumentDetails.ValuePrice.IRT_O, instrumentDetails.ValuePrice.IRT_O_Result, 
				EPS, instrumentDetails.Technicals.MktPrice_Price, true);
        tabArguments = new Bundle();
        tabArguments.putSerializable(ValuePriceStandardFragment.IRT_CALCULATION, irtCalculation);
        tabHost.addTab(
        		tabHost.newTabSpec("optimistic").setIndicator(getString(R.string.optimistic)),
        					ValuePriceStandardFragment.class,tabArguments);
		
        // Built only on first use, from the moderate _M values with false as the last argument.
        // RecalculateValue then runs on it. Later runs reuse the existing object so custom changes
        // are kept.
        if(customIRTCalculation == null){
			customIRTCalculation = new IRTCalculation(
					DEFAULT_RATE_OF_RETURN, DEFAULT_MOS_PRICE_PERCENT,
					instrumentDetails.ValuePrice.FutureEPSGrowth_M, instrumentDetails.ValuePrice.FuturePE_M, 
					instrumentDetails.ValuePrice.FutureEPS_M,
					instrumentDetails.ValuePrice.ValuePrice_M, instrumentDetails.ValuePrice.ValuePrice_M_Result,
					instrumentDetails.ValuePrice.MOSPrice_M, instrumentDetails.ValuePrice.MOSPrice_M_Result,
					instrumentDetails.ValuePrice.IRT_M, instrumentDetails.ValuePrice.IRT_M_Result, 
					EPS, instrumentDetails.Technicals.MktPrice_Price, false);
			customIRTCalculation.RecalculateValue();
		}
		tabArguments = new Bundle();
        // The same customIRTCalculation instance is passed to the custom tab, so UpdateIRT changes
        // land on the object that tab received.
        tabArguments.putSerializable(ValuePriceStandardFragment.IRT_CALCULATION, customIRTCalculation);
        tabHost.addTab(
        		tabHost.newTabSpec("custom").setIndicator(getString(R.string.custom)),
        					ValuePriceCustomFragment.class, tabArguments);
		
   	    // Reselects the tab from the default or the restored State.
   	    tabHost.setCurrentTab(currentTabHost);
	    return view;
	}
	
	/**
	 * Snapshot of the three fields that survive recreation. The constructor reads the outer
	 * fragment's current values.
	 */
	private class State{
		public InstrumentDetails instrumentDetailsState;
		public int selectedTab;
		public IRTCalculation irtCalculation;
		
		public State(){
			instrumentDetailsState = instrumentDetails;
			// Before the tab host exists, the stored index is kept as it is. Afterwards, the live
			// selection is read.
			selectedTab = tabHost == null ? currentTabHost : tabHost.getCurrentTab();
			irtCalculation = customIRTCalculation;
		}
		
		/**
		 * Writes the snapshot into the given fragment, which is a new instance rather than the one
		 * that created the State.
		 */
		public void Restore(ValuePriceFragment valuePriceFragment){
			valuePriceFragment.instrumentDetails = instrumentDetailsState;
			valuePriceFragment.currentTabHost = selectedTab;
			valuePriceFragment.customIRTCalculation = irtCalculation;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		// The State goes to the application object, not into outState. The open dialog is
		// cancelled and dropped because it is not part of State.
		MyApplication.getMyApplication().setFragmentSavedState(getClass().getSimpleName(), new State());
		if(dialog != null){
			dialog.cancel();
			dialog = null;
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void ShowMessage(String Message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(Message)
			       .setCancelable(true)
			       .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			                ValuePriceFragment.this.dialog = null;
			           }
			       });
			dialog = builder.create();
				
	    dialog.show();
	}
	
	@Override
	public void UpdateIRT(IRTCalculation irtCalculation) {
		customIRTCalculation.RateOfReturn = irtCalculation.RateOfReturn;
		customIRTCalculation.MOSPricePercent = irtCalculation.MOSPricePercent;
		customIRTCalculation.FutureEPSGrowth = irtCalculation.FutureEPSGrowth;
		customIRTCalculation.FuturePE = irtCalculation.FuturePE;
	}
}
