/*
 * Holds an instrument ID plus two text settings, all null by default.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer;

public class GrowthRatesParam
{
    public InstrumentID instrID;
    public String isHistorical;
    public String HeaderPrefix;
}
