/*
 * Holds one watch-list number, set once through the constructor.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.S2OUser;

public class WLContentGetParam
{
    public int wlID;

    public WLContentGetParam(int watchListId)
    {
        this.wlID = watchListId;
    }
}
