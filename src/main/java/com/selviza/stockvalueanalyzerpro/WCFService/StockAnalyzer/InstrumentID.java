/*
 * Identifies an instrument by country, identifier and type strings, either left null or copied
 * from a stock item; Instrument's override calls ValidateFields here.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer;

public class InstrumentID
{
    public String CountryCode;
    public String Identifier;
    public String InstrType;

    public InstrumentID()
    {

    }

    /**
     * Reads the stock item's fields directly, so a null item throws NullPointerException.
     */
    public InstrumentID(StockItem stockItem)
    {
        this.CountryCode = stockItem.CountryCode;
        this.Identifier = stockItem.Identifier;
        this.InstrType = stockItem.InstrType;
    }



    public void ValidateFields()
    {
        if (CountryCode == null)
            CountryCode = "";

        if (Identifier == null)
            Identifier = "";

        if (InstrType == null)
            InstrType = "";
    }
}
