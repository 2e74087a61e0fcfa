/*
 * One key/value string pair; ValidateFields turns null fields into empty strings.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.Common;

public class AppSettings {
	public String Key;
	public String Value;
	
	public void ValidateFields() {
		if (Key == null) Key = "";
		if (Value == null) Value = "";
	}
}
