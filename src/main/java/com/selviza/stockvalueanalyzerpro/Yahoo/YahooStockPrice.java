/*
 * One quote as Gson fills it. ValidateFields swaps null Strings for empty text, and uses 0.00% for
 * the percent so it still parses as a number.
 */
package com.selviza.stockvalueanalyzerpro.Yahoo;

public class YahooStockPrice {
	public float Change;
	public String ChangeinPercent;
	public String LastTradeDate;
	public String LastTradeTime;
	public float LastTradePriceOnly;
	public String symbol;

	public void ValidateFields()
	{
		if (ChangeinPercent == null) ChangeinPercent = "0.00%";
		if (LastTradeDate == null) LastTradeDate = "";
		if (LastTradeTime == null) LastTradeTime = "";
		if (symbol == null) symbol = "";		
	}
}
