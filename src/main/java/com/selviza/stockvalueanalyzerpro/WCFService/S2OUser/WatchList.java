/*
 * Holds a named watch list with its stock items and status flags; the item list starts empty, and
 * lists of these sort by name.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.S2OUser;

import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockItem;

import java.util.ArrayList;
import java.util.Date;

public class WatchList implements Comparable<WatchList>
{
    public Date AsOfDate;
    public int ID;
    public String Name;
    public int NumberOfInstr;
    public boolean PriceRenewed;
    public boolean RequiredSync;

    public ArrayList<StockItem> StockItems;

    public WatchList()
    {
        this.StockItems = new ArrayList<StockItem>();
    }

    @Override
    public int compareTo(WatchList watchList) {
        // Uses String.compareTo, so the order is case-sensitive ("Zeta" comes before "alpha") and
        // a null Name on either side throws NullPointerException.
        return Name.compareTo(watchList.Name);
    }
}
