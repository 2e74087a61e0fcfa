/*
 * Extends the instrument ID with exchange, name, rate and alternative identifiers; ValidateFields
 * fills its own gaps first, then the inherited ones.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer;

public class Instrument extends InstrumentID
{
    public String Exchange;

    public String Name;

    public float ExchangeRate;

    public String AltIdentifiers;

    public String YahooSymbol;


    public Instrument()
    {

    }



    @Override
    public void ValidateFields()
    {
        if (this.AltIdentifiers == null)
            this.AltIdentifiers = "";

        if (this.Exchange == null)
            this.Exchange = "";

        if (this.Name == null)
            this.Name = "";

        // A zero or negative rate becomes 1, so 0 or -2.5 turns into 1; positive rates stay as
        // sent.
        if(this.ExchangeRate <= 0)
            this.ExchangeRate = 1;

        // Calling the base last also empties any null country, identifier or type.
        super.ValidateFields();
    }
}
