/*
 * Wraps the list of per-symbol quotes held under results.
 */
package com.selviza.stockvalueanalyzerpro.Yahoo;

import java.util.ArrayList;

public class YahooStockPriceQuote {
	public ArrayList<YahooStockPrice> quote;
}
