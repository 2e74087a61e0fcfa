/*
 * Holds an instrument ID and an image width, null and zero by default.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer;

public class InstrPriceChartImgURLRequest
{
    public InstrumentID instrID;
    public int priceChartImgWidth;
}
