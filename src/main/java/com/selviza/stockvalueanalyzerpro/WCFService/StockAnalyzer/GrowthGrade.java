/*
 * Holds a numeric grade with its flag, text form and result; ValidateFields turns the two null
 * strings into empty ones.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer;

public class GrowthGrade
{

    public float Value;
    public boolean ValueSpecified;
    public String GradeAsString;
    public String Result;

    public void ValidateFields()
    {
        if (GradeAsString == null)
            GradeAsString = "";
        if (Result == null)
            Result = "";
    }
}
