/*
 * Holds a watch-list number and its new name, both set by the constructor.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.S2OUser;

public class WatchListUpdateRequest
{
    public int wlID;
    public String wlName;

    public WatchListUpdateRequest(int id, String name)
    {
        wlID = id;
        wlName = name;
    }


}
