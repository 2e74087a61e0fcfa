/*
 * Holds one watch-list name; the constructor is visible only inside this package.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.S2OUser;

public class WatchListAddRequest
{
    public String wlName;

    WatchListAddRequest(String watchListName)
    {
        this.wlName = watchListName;
    }
}
