/*
 * Describes a table by its row labels, column labels and a two-level map from key to key to cell;
 * all three start empty.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer;

import java.util.ArrayList;
import java.util.Hashtable;

public class GrowthGradeResult
{
    public ArrayList<String> rowsArray;
    public ArrayList<String> columnsArray;
    /**
     * Hashtable rejects null keys and values, so putting a null label or cell throws
     * NullPointerException.
     */
    public Hashtable<String, Hashtable<String, TableCell>> data;

    public GrowthGradeResult()
    {
        this.rowsArray = new ArrayList();
        this.columnsArray = new ArrayList();
        this.data = new Hashtable();
    }


}
