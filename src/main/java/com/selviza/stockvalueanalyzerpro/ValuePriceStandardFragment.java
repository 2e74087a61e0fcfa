/*
 * Displays one IRTCalculation as eight rows: rate of return, MOS percent, future EPS growth,
 * future PE, future EPS, value price, MOS price and IRT. The last three are coloured by their
 * results. The calculation is taken from the Serializable argument under IRT_CALCULATION, or a
 * zeroed one when that key is missing. Tapping a row maps its line constant to a description
 * string. The string is passed to the first ShowMessageListener found among the activity's
 * fragments, and that listener shows it. SetText and ShowMessage are protected so subclasses can
 * reuse the same layout logic.
 */
package com.selviza.stockvalueanalyzerpro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ValuePriceStandardFragment extends Fragment {
	/**
	 * Row keys used by the click listeners and the description switch. The values 0 to 7 are
	 * distinct, which the switch cases require.
	 */
	private static final int FUTURE_EPS_GROWTH_LINE = 2;
	private static final int FUTURE_PE_LINE = 3;
	private static final int VALUE_PRICE_LINE = 5;
	private static final int FUTURE_EPS_LINE = 4;
	private static final int IRT_LINE = 7;
	private static final int MOS_PRICE_LINE = 6; 
	private static final int MOS_PRICE_PERCENT_LINE = 1;
	private static final int RATE_OF_RETURN_LINE = 0;
	public static final String IRT_CALCULATION = "IRT_CALCULATION";
	
	/**
	 * Assigned in SetText from the inflated layout on each onCreateView.
	 */
	protected TextView rateOfReturn, mosPricePercent, 
					 futureEPSGrowth, futurePE, futureEPS, 
					 valuePrice, mosPrice, irt;
	
	/**
	 * Callback to the host fragment. ValuePriceFragment implements both methods.
	 */
	public static interface ShowMessageListener{
		void UpdateIRT(IRTCalculation irtCalculation);
		void ShowMessage(String message);
	}
	
	/**
	 * Loaded only while null, so after the first view the same object is kept when the view is
	 * recreated.
	 */
	protected IRTCalculation irtCalculation;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState){
		final View view = inflater.inflate(R.layout.fragment_value_price_standard, container, false);
		SetText(view, savedInstanceState);
		return view;
	}
	
	
	protected void ShowMessage(int line){
		ShowMessage(this, line);
	}
	
	/**
	 * A line outside 0 to 7 returns without a dialog. Otherwise the activity's support fragment
	 * manager is scanned in list order, and the first ShowMessageListener receives the text. If
	 * none is found, only a log line is written.
	 */
	protected void ShowMessage(Fragment fragment, final int line){
		String message = null;

		switch(line){
		case RATE_OF_RETURN_LINE:
			message = getString(R.string.rate_of_return_description);
			break;
		case MOS_PRICE_PERCENT_LINE:
			message = getString(R.string.sa_MOSPercentDescription);
			break;
		case FUTURE_EPS_GROWTH_LINE: 
			message = getString(R.string.future_eps_growth_description);
			break;
		case FUTURE_PE_LINE:
			message = getString(R.string.future_pe_description);
			break;
		case FUTURE_EPS_LINE:
			message = getString(R.string.future_eps_description);
			break;
		case VALUE_PRICE_LINE:
			message = getString(R.string.sa_ValuePriceDescription);
			break;
		case MOS_PRICE_LINE:
			message = getString(R.string.sa_MOSPriceDescription);
			break;
		case IRT_LINE:
			message = getString(R.string.irt_description);
			break;
		default: return;
		}

		for(Fragment existingFragment: getActivity().getSupportFragmentManager().getFragments()){
			if(existingFragment instanceof ShowMessageListener){
				((ShowMessageListener)existingFragment).ShowMessage(message);
				return;
			}
		}
		PublicConst.LogPrint("ShowMessageListener not found.");
	}
	
	protected void SetText(View view, Bundle savedInstanceState){
		if (irtCalculation == null) {
			// The argument Bundle holds the calculation as a Serializable under IRT_CALCULATION,
			// as the host fragment puts it.
			if(getArguments() != null && getArguments().containsKey(IRT_CALCULATION)){
				irtCalculation = (IRTCalculation) getArguments().getSerializable(IRT_CALCULATION);
				if (irtCalculation == null) {
					PublicConst.LogPrint("ValuePriceStandardFragment: (IRTCalculation)getArguments().getSerializable(IRT_CALCULATION) == null");
				}			
			}else{
				// Without that argument, an all-zero calculation with empty result strings and
				// true as the last argument is used.
				irtCalculation = new IRTCalculation(0, 0, 0, 0, 0, 0, "", 0, "", 0, "", 0, 0, true);
			}
		}
		
		// Diagnostics only. They log which of the two sources failed.
		if(irtCalculation == null){ 
			PublicConst.LogPrint("ValuePriceStandardFragment - irtCalculation == null");
			if(getArguments() == null)  PublicConst.LogPrint("ValuePriceStandardFragment - getArguments() == null");
			else if(getArguments().containsKey(IRT_CALCULATION)) PublicConst.LogPrint("ValuePriceStandardFragment - (getArguments()(IRT_CALCULATION_LOCAL) ");
		}
		
		rateOfReturn = (TextView)view.findViewById(R.id.rate_of_return_value);
		mosPricePercent = (TextView)view.findViewById(R.id.mos_price_percent_value);
		futureEPSGrowth= (TextView)view.findViewById(R.id.future_eps_growth_value);
		futurePE= (TextView)view.findViewById(R.id.future_pe_value);
		futureEPS = (TextView)view.findViewById(R.id.future_eps_value);
		valuePrice= (TextView)view.findViewById(R.id.value_price_value);
		mosPrice= (TextView)view.findViewById(R.id.mos_price_value);
		irt = (TextView)view.findViewById(R.id.irt_value);
		
		// In a format string "%%" prints one literal "%". A ReadOnly calculation therefore shows
		// rate 15 as "15%", and an editable one as "15". Only the first three rows use this
		// suffix.
		String percentSign = this.irtCalculation.ReadOnly ? 
				"%%" :
				"";
				
		if (rateOfReturn == null) {
			PublicConst.LogPrint("ValuePriceStandardFragment - rateOfReturn == null");
		}
		
		// "%.0f" rounds to a whole number, so 15.4 shows as "15". String.format uses the default
		// locale, so the decimal separator can be a comma.
		rateOfReturn.setText(String.format("%.0f" + percentSign, irtCalculation.RateOfReturn));
		mosPricePercent.setText(String.format("%.0f" + percentSign, irtCalculation.MOSPricePercent));
		// "%#.2f" always prints two decimals, for example 3.14159 gives "3.14".
		futureEPSGrowth.setText(String.format("%#.2f" + percentSign, irtCalculation.FutureEPSGrowth));
		futurePE.setText(String.format("%#.2f", irtCalculation.FuturePE));
		futureEPS.setText(String.format("%#.2f", irtCalculation.FutureEPS));
		valuePrice.setText(String.format("%#.2f", irtCalculation.ValuePrice));
		this.mosPrice.setText(String.format("%#.2f", this.irtCalculation.MOSPrice));
		this.irt.setText(String.format("%#.2f", irtCalculation.IRT));
		
		// Background resources come from the calculation. Text colours are mapped from the result
		// by PublicConst.getForegroundColorByResult.
		this.valuePrice.setBackgroundResource(irtCalculation.getValuePriceBackgroundColor());
		this.valuePrice.setTextColor(PublicConst.getForegroundColorByResult(getActivity(), irtCalculation.getValuePriceColor()));
		
		this.mosPrice.setBackgroundResource(irtCalculation.getMOSPriceBackgroundColor());
		this.mosPrice.setTextColor(PublicConst.getForegroundColorByResult(getActivity(), irtCalculation.getMOSPriceColor()));
			
		this.irt.setBackgroundResource(irtCalculation.getIRTPriceBackgroundColor());
		this.irt.setTextColor(PublicConst.getForegroundColorByResult(getActivity(), irtCalculation.getIRTPriceResult()));

		// Each row's listener passes its own line constant to ShowMessage.
		view.findViewById(R.id.rate_of_return_line).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ShowMessage(RATE_OF_RETURN_LINE);
			}
		});

		view.findViewById(R.id.mos_price_percent_line).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ShowMessage(MOS_PRICE_PERCENT_LINE);
			}
		});
	
		view.findViewById(R.id.future_eps_growth_line).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ShowMessage(FUTURE_EPS_GROWTH_LINE);
			}
		});
		
		view.findViewById(R.id.future_pe_line).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ShowMessage(FUTURE_PE_LINE);
			}
		});
		
		view.findViewById(R.id.future_eps_line).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ShowMessage(FUTURE_EPS_LINE);
			}
		});
		
		view.findViewById(R.id.value_price_line).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ShowMessage(VALUE_PRICE_LINE);
			}
		});
		
		view.findViewById(R.id.mos_price_line).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ShowMessage(MOS_PRICE_LINE);
			}
		});
		
		view.findViewById(R.id.irt_line).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ShowMessage(IRT_LINE);
			}
		});
	}
}
