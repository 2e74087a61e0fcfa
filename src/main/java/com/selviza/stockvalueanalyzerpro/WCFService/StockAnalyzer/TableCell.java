/*
 * One cell of a named row and column, with its result and text value, as getGrowthRates groups
 * them into a table.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer;

public class TableCell
{
    public String rName;
    public String cName;
    public String Result;
    public String ValueAsString;
}
