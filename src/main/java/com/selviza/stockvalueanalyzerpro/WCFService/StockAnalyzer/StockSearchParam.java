/*
 * Holds a stock search request: the text, a row cap taken from PublicConst.MaxSearchStockRowLimit,
 * and an empty country code by default.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer;

import com.selviza.stockvalueanalyzerpro.PublicConst;

public class StockSearchParam {
    public String searchString;
	public int rowLimit;
	public String countryCode;

	public StockSearchParam(String searchString) {
		this.searchString = searchString;
		rowLimit = PublicConst.MaxSearchStockRowLimit;
		countryCode = "";
	}
}
