/*
 * Pairs a watch-list number with one instrument ID; there is no constructor or validation.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.S2OUser;

import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.InstrumentID;

public class WLContentAddUpdateRequest
{
    public int wlID;
    public InstrumentID wlItem;
}
