/*
 * Groups earnings-calendar entries under one label with a day count, and orders groups by that
 * count so an ascending sort puts the smallest count first.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.S2OUser;

import java.util.ArrayList;

public class EarningCalendarGroup implements Comparable
{
    public String Group;

    public int DaysTillEvent;

    public ArrayList<EarningsCalendarResponse> Items;

    public EarningCalendarGroup()
    {
        Group = "";
        Items = new ArrayList<>();
    }

    public void ValidateFields()
    {
        if (Group == null)
            Group = "";
        if (Items == null)
            Items = new ArrayList<>();
    }

    @Override
    public int compareTo(Object o) {
        // Subtracts the day counts, so a 3-day group sorts before a 10-day one (3 - 10 = -7). An
        // argument of any other type throws ClassCastException.
        return DaysTillEvent - ((EarningCalendarGroup)o).DaysTillEvent;
    }
}
