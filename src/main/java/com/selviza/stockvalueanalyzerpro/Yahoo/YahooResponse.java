/*
 * Gson target for the full reply: query, then results, then the quote list.
 */
package com.selviza.stockvalueanalyzerpro.Yahoo;

public class YahooResponse {
	public YahooStockPriceResults query;
}
