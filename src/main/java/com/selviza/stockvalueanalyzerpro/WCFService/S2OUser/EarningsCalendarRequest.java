/*
 * Carries instrument IDs for an earnings-calendar request; the list starts empty so callers can
 * add to it at once.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.S2OUser;

import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.InstrumentID;

import java.util.ArrayList;

public class EarningsCalendarRequest
{
    public ArrayList<InstrumentID> instrIDList;

    public EarningsCalendarRequest()
    {
        instrIDList = new ArrayList<>();
    }
}
