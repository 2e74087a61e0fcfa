/*
 * Holds a link's class name, title and URL as text; ValidateFields turns each null into an empty
 * string.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer;

public class Link
{
    public String ClassName;
    public String Title;
    public String Url;

    public void ValidateFields()
    {
        if (this.ClassName == null)
            this.ClassName = "";

        if (this.Title == null)
            this.Title = "";

        if (this.Url == null)
            this.Url = "";
    }
}
