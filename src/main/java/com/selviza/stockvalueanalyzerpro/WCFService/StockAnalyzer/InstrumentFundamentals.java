/*
 * Holds a list of financial ratios and two growth grades; ValidateFields creates the list or
 * either grade when missing, then validates every ratio and both grades.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer;

import java.util.ArrayList;

public class InstrumentFundamentals
{
    public ArrayList<FinRatio> FinRatios;

    public GrowthGrade GrowthGrade_Hist;
    public GrowthGrade GrowthGrade_YOY;

    public InstrumentFundamentals()
    {

    }

    public void ValidateFields()
    {
        if (this.FinRatios == null)
            this.FinRatios = new ArrayList<FinRatio>();

        // Runs after the null check, so a missing list gives zero iterations instead of a
        // NullPointerException.
        for (FinRatio item : FinRatios)
            item.ValidateFields();

        if (this.GrowthGrade_Hist == null)
            this.GrowthGrade_Hist = new GrowthGrade();
        this.GrowthGrade_Hist.ValidateFields();

        if (this.GrowthGrade_YOY == null)
            this.GrowthGrade_YOY = new GrowthGrade();
        this.GrowthGrade_YOY.ValidateFields();

    }


}
