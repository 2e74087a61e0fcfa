/*
 * Result of a watch-list edit with date, ID and message as text; ValidateFields turns each null
 * string into an empty one and leaves IsError as sent.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.S2OUser;

public class WatchListEditResponse
{
    public String AsOfDate;
    public boolean IsError;
    public String Message;
    public String ID;

    public void ValidateFields()
    {
        if (AsOfDate == null)
            AsOfDate = "";
        if (Message == null)
            Message = "";
        if (ID == null)
            ID = "";
    }
}
