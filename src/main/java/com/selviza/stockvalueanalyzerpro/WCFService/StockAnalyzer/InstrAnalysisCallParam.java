/*
 * Wraps one instrument ID; the no-argument constructor leaves it null, and the other stores the
 * one given.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer;

public class InstrAnalysisCallParam
{
    public InstrumentID instrID;

    public InstrAnalysisCallParam()
    {

    }

    public InstrAnalysisCallParam(InstrumentID instrumentID)
    {
        this.instrID = instrumentID;
    }

}
