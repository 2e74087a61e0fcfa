/*
 * A news item ReadMarketNews parses with Gson; ValidateFields replaces each null string field with
 * an empty string, so readers need no null checks.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.Common;

public class MktNews {
	public String Title;
	public String PubDateAsString;
	public String SourceName;
	public String Summary;
	public String Url;

	public void ValidateFields() {
		if(SourceName == null) SourceName = "";
		if(Title == null) Title = "";
		if(PubDateAsString == null)  PubDateAsString = "";
		if(Summary == null) Summary = "";
		if(Url == null) Url = "";
	}
}
