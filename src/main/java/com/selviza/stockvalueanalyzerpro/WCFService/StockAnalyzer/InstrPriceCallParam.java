/*
 * Holds instrument IDs in a synchronized Vector that starts empty.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer;

import java.util.Vector;

public class InstrPriceCallParam
{
    public Vector<InstrumentID> instrIDList;

    public InstrPriceCallParam()
    {
        this.instrIDList = new Vector();
    }
}
