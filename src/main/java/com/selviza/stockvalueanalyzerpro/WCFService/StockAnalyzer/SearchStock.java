/*
 * Search request with a country filter, search text and row limit; every constructor sets the
 * country to empty, and the limit defaults to 50.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer;

public class SearchStock
{
    public String countryCode;
    public String searchString;
    public int rowLimit;

    public SearchStock()
    {
        this.countryCode = "";
        this.searchString = "";
        this.rowLimit = 50;
    }

    /**
     * Stores the given text as is, so passing null leaves searchString null.
     */
    public SearchStock(String searchString)
    {
        this.countryCode = "";
        this.searchString = searchString;
        this.rowLimit = 50;
    }

    public SearchStock(String searchString, int limit)
    {
        this.countryCode = "";
        this.searchString = searchString;
        this.rowLimit = limit;
    }
}
