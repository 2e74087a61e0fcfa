/*
 * Carries a set of valuation figures as public fields. Each float has a boolean companion whose
 * name adds Specified, several figures have a String Result text beside them, and there is a
 * free-text Note. ValidateFields replaces every null String field with an empty string and leaves
 * the float and boolean fields as they are.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer;

public class ValuePrice{
	/**
	 * Each float is followed by a boolean named after it with Specified added; this class neither
	 * sets nor reads these flags, so they hold only what a caller assigns.
	 */
	public float EquityGrowthRate;
	public boolean EquityGrowthRateSpecified;
	public float FutureEPSGrowth_M;
	public boolean FutureEPSGrowth_MSpecified;
	public float FutureEPSGrowth_O;
	public boolean FutureEPSGrowth_OSpecified;
	public float FutureEPSGrowth_P;
	public boolean FutureEPSGrowth_PSpecified;
	public float FutureEPS_M;
	public boolean FutureEPS_MSpecified;
	public float FutureEPS_O;
	public boolean FutureEPS_OSpecified;
	public float FutureEPS_P;
	public boolean FutureEPS_PSpecified;
	public float FuturePE_M;
	public boolean FuturePE_MSpecified;
	public float FuturePE_O;
	public boolean FuturePE_OSpecified;
	public float FuturePE_P;
	public boolean FuturePE_PSpecified;
	public float GrahamNumber;
	public boolean GrahamNumberSpecified;
	public float GrahamNumber_MOS;
	public boolean GrahamNumber_MOSSpecified;
	public String GrahamNumber_Result;
	public float IRT_M;
	public boolean IRT_MSpecified;
	public String IRT_M_Result;
	public float IRT_O;
	public boolean IRT_OSpecified;
	public String IRT_O_Result;
	public float IRT_P;
	public boolean IRT_PSpecified;
	public String IRT_P_Result;
	public float MOSPrice_M;
	public boolean MOSPrice_MSpecified;
	public String MOSPrice_M_Result;
	public float MOSPrice_O;
	public boolean MOSPrice_OSpecified;
	public String MOSPrice_O_Result;
	public float MOSPrice_P;
	public boolean MOSPrice_PSpecified;
	public String MOSPrice_P_Result;
	public String Note;
	public float ValuePrice_M;
	public boolean ValuePrice_MSpecified;
	public float ValuePrice_M_MOS;
	public boolean ValuePrice_M_MOSSpecified;
	public String ValuePrice_M_Result;
	public float ValuePrice_O;
	public boolean ValuePrice_OSpecified;
	public float ValuePrice_O_MOS;
	public boolean ValuePrice_O_MOSSpecified;
	public String ValuePrice_O_Result;
	public float ValuePrice_P;
	public boolean ValuePrice_PSpecified;
	public float ValuePrice_P_MOS;
	public boolean ValuePrice_P_MOSSpecified;
	public String ValuePrice_P_Result;	
	
	/**
	 * Leaves every field at its Java default: floats 0, flags false, and Strings null until
	 * ValidateFields runs.
	 */
	public ValuePrice(){
		
	}
	/**
	 * Covers all eleven String fields, so none of them is null afterwards; existing text, even an
	 * empty string, is kept, and calling it again changes nothing.
	 */
	public void ValidateFields()
	{
		if(GrahamNumber_Result == null)
			GrahamNumber_Result = "";
		if(IRT_M_Result == null)
			IRT_M_Result = "";
		if(IRT_O_Result==null)
			IRT_O_Result = "";
		if(IRT_P_Result==null)
			IRT_P_Result = "";
		if(MOSPrice_M_Result==null)
			MOSPrice_M_Result = "";
		if(MOSPrice_O_Result==null)
			MOSPrice_O_Result="";
		if(MOSPrice_P_Result==null)
			MOSPrice_P_Result="";
		if(Note == null)
			Note = "";
		if(ValuePrice_M_Result==null)
			ValuePrice_M_Result = "";
		if(ValuePrice_O_Result==null)
			ValuePrice_O_Result = "";
		if(ValuePrice_P_Result==null)
			ValuePrice_P_Result = "";
		
	}
}
