/*
 * Pairs an instrument ID with an annual flag; the default constructor creates an empty ID, and the
 * other copies the ID fields from a stock item.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer;

public class InstrFinStatementsRequest
{
    public InstrumentID instrID;
    public boolean isAnnual;

    public InstrFinStatementsRequest()
    {
        instrID = new InstrumentID();
    }

    public InstrFinStatementsRequest(StockItem stockItem, boolean isAnnual)
    {
        this.instrID = new InstrumentID(stockItem);
        this.isAnnual = isAnnual;
    }
}
