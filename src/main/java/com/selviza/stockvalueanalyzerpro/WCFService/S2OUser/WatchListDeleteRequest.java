/*
 * Holds one watch-list number, set once through the public constructor.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.S2OUser;

public class WatchListDeleteRequest
{
    public int wlID;

    public WatchListDeleteRequest(int watchListId)
    {
        this.wlID = watchListId;
    }
}
