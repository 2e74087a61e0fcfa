/*
 * Single callback that tells an implementer an adapter's data set has changed.
 */
package com.selviza.stockvalueanalyzerpro;

public interface NotifyAdapterDataSetChanged
{
	public void AdapterDataSetChanged();
}
