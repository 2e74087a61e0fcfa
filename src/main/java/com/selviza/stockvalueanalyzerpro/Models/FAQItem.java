/*
 * Pairs a header string with its body text as public fields.
 */
package com.selviza.stockvalueanalyzerpro.Models;

public class FAQItem {
	public String header;

	public String text;
}
