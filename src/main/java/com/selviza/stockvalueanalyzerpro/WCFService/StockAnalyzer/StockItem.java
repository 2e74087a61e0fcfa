/*
 * Holds one instrument as the app tracks it: the identity fields from InstrumentID, a display
 * name, the Yahoo symbol used to match prices, and the latest price, change and price date that
 * StockAnalyzerHelper.loadStockPrices fills in. Equality, hashing and ordering all use only
 * YahooIdentifier, so two items with the same symbol count as the same stock in sets, maps and
 * sorts.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer;

import com.selviza.stockvalueanalyzerpro.PublicConst;
import com.selviza.stockvalueanalyzerpro.WCFService.S2OUser.EarningsCalendarResponse;

import java.util.Date;

public class StockItem extends InstrumentID implements Comparable<StockItem>
{
	public String Name;
    public String YahooIdentifier;
    public String ChangeInPercent;
	public float  LastTradePriceOnly;
	public float Change;
	public Date LastPriceChanged;
	public float ExchangeRate;

    public String QuarterlyStatement;
    public String AnnualStatement;

    public StockItem() {
    }

	public StockItem(Instrument instr) {
		CountryCode = instr.CountryCode;
        Identifier = instr.Identifier;
        Name = instr.Name;
        YahooIdentifier = instr.YahooSymbol;
        InstrType = instr.InstrType;
        Change = -252525.0f;
        LastPriceChanged = PublicConst.NULL_DATE;
        ChangeInPercent = "";
        ExchangeRate = instr.ExchangeRate;
	}

    /**
     * Items built from an earnings record get no YahooIdentifier and no price fields.
     */
    public StockItem(EarningsCalendarResponse earningsRec) {
        CountryCode = earningsRec.CountryCode;
        Identifier = earningsRec.Identifier;
        Name = earningsRec.Name;
        InstrType = earningsRec.InstrType;
    }

	@Override
	public boolean equals(Object obj) {
		if (obj==null) {
			return false;
		}
		if (obj==this) {
			return true;
		}
		if (!(obj instanceof StockItem)) {
			return false;
		}
		StockItem item = (StockItem)obj;
		// YahooIdentifier must be non-null here and in hashCode and compareTo, because each of
		// them calls a method on it.
		return YahooIdentifier.equals(item.YahooIdentifier);
	}

	@Override
	public int hashCode() {
		return YahooIdentifier.hashCode();
	}

	@Override
	public int compareTo(StockItem another) {
		return YahooIdentifier.compareTo(another.YahooIdentifier);
	}
}
