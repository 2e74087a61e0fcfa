/*
 * The query object of the full reply, holding the results wrapper.
 */
package com.selviza.stockvalueanalyzerpro.Yahoo;

public class YahooStockPriceResults {
	public YahooStockPriceQuote results;
}
