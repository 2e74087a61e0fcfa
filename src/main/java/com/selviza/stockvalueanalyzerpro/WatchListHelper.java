/*
 * Holds the app's watch lists and the selected list index in static fields shared by all callers.
 * Helpers seed an empty collection with a default list, keep the index inside the array's bounds,
 * sort lists and their items, trim to the configured limits, and push a stock to the front of a
 * history list. Changes to lists are persisted through SettingsHelper.WriteWatchLists. ReSortList
 * also keeps the same list selected by name across a sort.
 */
package com.selviza.stockvalueanalyzerpro;

import com.selviza.stockvalueanalyzerpro.WCFService.S2OUser.WatchList;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockAnalyzerHelper;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockItem;
import com.selviza.stockvalueanalyzerpro.Yahoo.YahooHelper;

import java.util.ArrayList;
import java.util.Collections;

public class WatchListHelper {
	/**
	 * Stays null until lists are loaded; getCurrentWatchListIndex, setCurrentWatchListIndex and
	 * ReSortList check for null.
	 */
	public static ArrayList<WatchList> WatchListArray;
	/**
	 * Can hold -1 after ReSortList runs on a null or empty array.
	 */
	private static int CurrentWatchListIndex = 0;
	
	/**
	 * Only acts on an empty list. It then adds one list named "Watch List" with the default item,
	 * so NumberOfInstr becomes 1.
	 */
	public static void CheckWatchListIsNotEmpty(ArrayList<WatchList> watchList){
			if(watchList.size() == 0){
				WatchList watchListNew = new WatchList();
				watchListNew.Name = "Watch List";
				watchListNew.StockItems.add(GetDefaultStockItem());
				watchListNew.NumberOfInstr = watchListNew.StockItems.size();
				watchList.add(watchListNew);
			}
	}
		
	/**
	 * Fixed fallback instrument with zero price and change, a null change percent,
	 * PublicConst.NULL_DATE and exchange rate 1.
	 */
	public static StockItem GetDefaultStockItem(){
		StockItem stockItem = new StockItem();
		stockItem.Name = "Alphabet Inc."; 
		stockItem.CountryCode = "US";
		stockItem.Identifier = "GOOG";
		stockItem.InstrType = "Stock";
		stockItem.YahooIdentifier = "GOOG";
		stockItem.LastTradePriceOnly = 0;
		stockItem.Change = 0;
		stockItem.ChangeInPercent = null;
		stockItem.LastPriceChanged = PublicConst.NULL_DATE;
		stockItem.ExchangeRate = 1;
		return stockItem;
	}
	
	/**
	 * An out-of-range stored index, -1 included, is reset to 0. When the array is null, 0 is
	 * returned as well.
	 */
	public static int getCurrentWatchListIndex(){
		if(WatchListArray != null && CurrentWatchListIndex >= 0 && WatchListArray.size() > CurrentWatchListIndex) return CurrentWatchListIndex;
		CurrentWatchListIndex = 0;
		return CurrentWatchListIndex;
	}
	

	public static void setCurrentWatchListIndex(int value) {
		// With a loaded array of size 3, value 3 or -1 stores 0 and value 2 stores 2. While the
		// array is null, any value is stored unchanged.
		if(WatchListArray != null && (value < 0 || value >= WatchListArray.size())){
			CurrentWatchListIndex = 0;
		}
		else CurrentWatchListIndex = value;
	}
	
	/**
	 * Matches on Name and CountryCode only, so the same name in another country counts as a
	 * different stock.
	 */
	public static boolean IsStockAlreadyInArray(ArrayList<StockItem> stockItems, StockItem stockItem){
		for(StockItem item: stockItems){
			if(item.Name.equals(stockItem.Name) &&
				item.CountryCode.equals(stockItem.CountryCode)
			   ) return true;
		}
		return false;
	}
	
	/**
	 * Manual sorting leaves everything untouched. Otherwise the current list's name is remembered,
	 * lists and their items are sorted, and the index moves to the first list with that name. This
	 * keeps the same list selected.
	 */
	public static void ReSortList(){
		if(PublicConst.CurrentSortMethod == SettingsHelper.SortMethod.MANUAL)return;
		String currentWatchListName = "";
		int currentWatchListIndex = -1;
		// With no lists, the stored index becomes -1 and no name is looked up.
		if(WatchListArray == null || WatchListArray.size() == 0) CurrentWatchListIndex = currentWatchListIndex;
		else currentWatchListIndex = getCurrentWatchListIndex();
		if(WatchListArray == null) return; // no lists read yet, nothing to sort

		if(currentWatchListIndex != -1){
			currentWatchListName = WatchListArray.get(currentWatchListIndex).Name;
		}
		
		if(PublicConst.CurrentSortMethod == SettingsHelper.SortMethod.ASCENDING){
			// Natural order of WatchList and StockItem for ascending, and the reverse comparator
			// otherwise.
			Collections.sort(WatchListArray);
			for(WatchList watchList: WatchListArray)
				Collections.sort(watchList.StockItems);
		}else{
			Collections.sort(WatchListArray, Collections.reverseOrder());
			for(WatchList watchList: WatchListArray)
				Collections.sort(watchList.StockItems, Collections.reverseOrder());
		}		
		SettingsHelper.WriteWatchLists();

		if(currentWatchListIndex != -1){
			for(int i = 0; i< WatchListArray.size(); i++){
				if(WatchListArray.get(i).Name.compareTo(currentWatchListName) == 0){
					WatchListHelper.setCurrentWatchListIndex(i);
					SettingsHelper.SaveSettings();
					break;
				}
			}
		}
	}
	
	/**
	 * Drops lists from the end, then items from the end of each list, until the limits hold.
	 * NumberOfInstr is updated only for lists that were trimmed.
	 */
	public static void ResizeWatchList(){
		while(WatchListArray.size() > PublicConst.getMaxWatchListQuantity())
			WatchListArray.remove(WatchListArray.size()-1);
		
		for(WatchList watchList: WatchListArray){
			while(watchList.StockItems.size() > PublicConst.MaxItemsPerWatchList){
				watchList.StockItems.remove(watchList.StockItems.size()-1);
				watchList.NumberOfInstr = watchList.StockItems.size();
			}
		}
		SettingsHelper.WriteWatchLists();
	}

    /**
     * Moves or adds the stock to the front of history. It returns false, with no add and no price
     * load, when history is full.
     */
    public static boolean AddStockToHistory(StockItem stockItem, WatchList history) throws Exception{
		// The loop runs over a copy, so removing from the real list during it is allowed. Only the
		// first match is removed.
		for(StockItem item: (ArrayList<StockItem>)history.StockItems.clone()){
			if(item.Name.equals(stockItem.Name) && item.CountryCode.equals(stockItem.CountryCode)){
				history.StockItems.remove(item);
				history.NumberOfInstr = history.StockItems.size();
				break;
			}
		}
    	// The check uses NumberOfInstr. With a limit of 10 and 10 items, a new stock is refused,
    	// but an existing one is removed first, leaving 9, and is re-added.
    	if(history.NumberOfInstr < PublicConst.MaxItemsPerWatchList){
	    	history.StockItems.add(0, stockItem);
		   	history.NumberOfInstr = history.StockItems.size();
			// Under a non-manual sort, ReSortList sorts and writes, which can move the new item
			// away from index 0.
			if(PublicConst.CurrentSortMethod == SettingsHelper.SortMethod.MANUAL)
				SettingsHelper.WriteWatchLists();
			else ReSortList();
    	}else
    		return false;
    	// Only the added item is passed as the second argument, the items to load prices for.
    	ArrayList<StockItem> tmp = new ArrayList<StockItem>();
    	tmp.add(stockItem);
		// server type 1: try Yahoo first, fall back to the own service
		if(PublicConst.AllowedServerType == 1)
			try{
				YahooHelper.loadYahooStockPrices(history.StockItems, tmp, 0);
			}catch(Exception e){
				StockAnalyzerHelper.loadStockPrices(history.StockItems, tmp);
			}
		else{
			StockAnalyzerHelper.loadStockPrices(history.StockItems, tmp);
		}
		
	 	return true;
	}
}
