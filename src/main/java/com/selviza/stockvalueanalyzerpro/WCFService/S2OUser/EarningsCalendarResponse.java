/*
 * Plain holder for one earnings-calendar entry; every field stays null or zero until assigned, and
 * nothing validates it.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.S2OUser;

public class EarningsCalendarResponse
{
    public String Identifier;
    public String InstrType;
    public String CountryCode;
    public String Name;
    public String ERDate;
    public String Group;
    public int DaysTillEvent;
}
