/*
 * Technical market readings for one instrument: price, change, volume, 52-week high, low and
 * percentage, plus alert and market-trend text. Numeric readings are primitives, each with a flag
 * beside it, because a float or long cannot be null and reads 0 when unset. ValidateFields touches
 * only the six string fields and replaces each null with an empty string; the numbers and flags
 * stay as sent.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer;

public class InstrumentTechnicals
{

    public float MktPrice_Price;
    public boolean MktPrice_PriceSpecified;

    public float MktPrice_Change;
    public boolean MktPrice_ChangeSpecified;
    public float MktPrice_ChangePercent;
    public boolean MktPrice_ChangePercentSpecified;

    public long MktPrice_Volume;
    public boolean MktPrice_VolumeSpecified;

    /**
     * Text forms of the volume figures, kept apart from the numeric MktPrice_Volume and
     * MktPrice_VolumeAvg.
     */
    public String MktPrice_VolumeAsString;

    public String MktPrice_VolumeAvgAsString;

    public float MktPrice_52WkHi;
    public boolean MktPrice_52WkHiSpecified;

    public float MktPrice_52WkLo;
    public boolean MktPrice_52WkLoSpecified;

    public float MktPrice_52WkPricePercent;
    public boolean MktPrice_52WkPricePercentSpecified;

    /**
     * The date is held as text but still has its own flag, like the numeric readings.
     */
    public String MktPrice_Date;
    public boolean MktPrice_DateSpecified;

    public long MktPrice_VolumeAvg;
    public boolean MktPrice_VolumeAvgSpecified;

    public String AlertCumulative;
    public String BullBearMarket;
    public String BullBearMarketExplanation;

    public InstrumentTechnicals()
    {

    }

    public void ValidateFields()
    {
        if (this.AlertCumulative == null)
            this.AlertCumulative = "";

        if (this.BullBearMarket == null)
            this.BullBearMarket = "";

        if (this.BullBearMarketExplanation == null)
            this.BullBearMarketExplanation = "";

        if (this.MktPrice_Date == null)
            this.MktPrice_Date = "";

        if (MktPrice_VolumeAsString == null)
            MktPrice_VolumeAsString = "";

        if (MktPrice_VolumeAvgAsString == null)
            MktPrice_VolumeAvgAsString = "";

    }

}
