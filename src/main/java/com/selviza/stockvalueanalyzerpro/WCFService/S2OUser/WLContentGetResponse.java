/*
 * Holds the instruments of one watch list; the list stays null until assigned.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.S2OUser;

import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.Instrument;

import java.util.ArrayList;

public class WLContentGetResponse
{
    public ArrayList<Instrument> ItemList;

}
