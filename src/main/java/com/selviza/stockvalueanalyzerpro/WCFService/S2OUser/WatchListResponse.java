/*
 * Summary row for one watch list; ValidateFields turns null strings into empty ones and clamps a
 * negative ID or count to zero, so -3 becomes 0.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.S2OUser;

public class WatchListResponse
{

    public String Name;
    public int ID;
    public String AsOfDate;
    public int NumberOfInstr;

    public void ValidateFields()
    {
        if (Name == null) 
            Name = "";
        
        if (ID < 0)
            ID = 0;
        
        if (AsOfDate == null) 
            AsOfDate = "";
        
        if (NumberOfInstr < 0) 
            NumberOfInstr = 0;
    }
}
