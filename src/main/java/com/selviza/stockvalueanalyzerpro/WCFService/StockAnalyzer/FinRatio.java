/*
 * Holds one named financial ratio with its text result and value; ValidateFields turns the four
 * null strings into empty ones.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer;

public class FinRatio
{
    public String Description;
    public String Name;
    public String Result;

    public float Value;
    /**
     * Flag kept beside the float Value, which cannot be null and reads 0 when never set.
     */
    public boolean ValueSpecified;
    public String ValueAsString;


    public FinRatio()
    {

    }

    public void ValidateFields()
    {
        if (Description == null)
            Description = "";
        if (Name == null)
            Name = "";
        if (Result == null)
            Result = "";
        if (ValueAsString == null)
            ValueAsString = "";
    }

}
