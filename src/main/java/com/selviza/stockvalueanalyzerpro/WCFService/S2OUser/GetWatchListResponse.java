/*
 * Wraps a list of watch-list entries; ValidateFields swaps a null list for an empty one, then
 * normalises each entry in turn.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.S2OUser;

import java.util.ArrayList;

public class GetWatchListResponse
{
    public ArrayList<WatchListResponse> ItemList;

    public void ValidateFields()
    {
        if(ItemList == null)
            ItemList = new ArrayList<>();
        for(WatchListResponse item: ItemList)
            item.ValidateFields();
    }
}
