/*
 * Holds a text string and a header prefix string as public fields.
 */
package com.selviza.stockvalueanalyzerpro.Models;

public class BusinessSummaryInfo {
	public String Text;
	public String HeaderPrefix;
}
