package com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer;

import java.util.ArrayList;

/**
 * Full detail record for one instrument, built on Instrument, with price value, fundamentals,
 * links, company text and technicals. ValidateFields first turns this class's null strings into
 * empty ones. It then creates any missing child object or link list and calls that child's own
 * ValidateFields, so the checks reach down through fundamentals, links, technicals and value
 * price. Each child is made before its own check, which keeps the nested calls off null.
 */
public class InstrumentDetails extends Instrument
{

    public ValuePrice ValuePrice;
    public InstrumentFundamentals Fundamentals;

    public ArrayList<Link> ExtLinks;
    public String Sector;
    public String Industry;
    public String CurrencyCode;
    public String MktCapType;

    public float MktCapValue;
    /**
     * Flag kept beside the float MktCapValue, which cannot be null and reads 0 when never set.
     */
    public boolean MktCapValueSpecified;
    public String MktCapValueAsString;

    public String InstitutionalOwnership;
    public String FullTimeEmployees;
    public String BusinessSummary;
    public String NextEarningsDate;
    public InstrumentTechnicals Technicals;

    @Override
    public void ValidateFields()
    {
        if (this.BusinessSummary == null)
            this.BusinessSummary = "";

        if (this.CurrencyCode == null)
            this.CurrencyCode = "";

        if (this.FullTimeEmployees == null)
            this.FullTimeEmployees = "";

        if (this.Industry == null)
            this.Industry = "";

        if (this.InstitutionalOwnership == null)
            this.InstitutionalOwnership = "";

        if (this.MktCapType == null)
            this.MktCapType = "";

        if (this.MktCapValueAsString == null)
            this.MktCapValueAsString = "";

        if (this.NextEarningsDate == null)
            this.NextEarningsDate = "";

        if (this.Sector == null)
            this.Sector = "";

        // The child is created before its ValidateFields call, so that call never runs on null.
        if (Fundamentals == null)
            Fundamentals = new InstrumentFundamentals();
        this.Fundamentals.ValidateFields();

        if (ExtLinks == null)
            ExtLinks = new ArrayList<Link>();
        // An empty list skips the loop; a null element inside the list would throw
        // NullPointerException.
        for(Link link: ExtLinks)
            link.ValidateFields();

        if (Technicals == null)
            this.Technicals = new InstrumentTechnicals();
        this.Technicals.ValidateFields();

        // After new, the name ValuePrice resolves to the class, not to the field of the same name.
        if (ValuePrice == null)
            this.ValuePrice = new ValuePrice();
        this.ValuePrice.ValidateFields();
    }
}
