/*
 * Price snapshot for one instrument, built on Instrument, with date, price, change, percent and
 * volume readings. Each primitive reading has a flag beside it, since a float or long cannot be
 * null and reads 0 when unset. ValidateFields defaults the date text and then hands off to the
 * parent chain.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer;

import java.util.Date;

public class InstrumentPrice extends Instrument
{

    public boolean MktPrice_DateSpecified;
    public String MktPrice_Date;
    public Date MktPrice_DateAsDate;

    public float MktPrice_Price;
    public boolean MktPrice_PriceSpecified;

    public float MktPrice_Change;
    public boolean MktPrice_ChangeSpecified;
    public float MktPrice_ChangePercent;
    public boolean MktPrice_ChangePercentSpecified;

    public long MktPrice_Volume;
    public boolean MktPrice_VolumeSpecified;

    public long MktPrice_VolumeAvg;
    public boolean MktPrice_VolumeAvgSpecified;

    public InstrumentPrice()
    {

    }

    @Override
    public void ValidateFields()
    {
        if (this.MktPrice_Date == null)
            this.MktPrice_Date = "";

        // The parent call runs Instrument's checks, which then call InstrumentID's, so the
        // inherited strings those two handle are filled as well.
        super.ValidateFields();
    }


}
