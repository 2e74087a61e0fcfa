/*
 * Quote count of a reply; YahooHelper treats zero as no results and retries.
 */
package com.selviza.stockvalueanalyzerpro.Yahoo;

public class YahooStockPriceCheckResults {
	public int count;
}
