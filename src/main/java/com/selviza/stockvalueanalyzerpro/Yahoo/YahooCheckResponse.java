/*
 * Gson target holding only the query's result count, read before full parsing.
 */
package com.selviza.stockvalueanalyzerpro.Yahoo;

public class YahooCheckResponse {
	public YahooStockPriceCheckResults query;
}
