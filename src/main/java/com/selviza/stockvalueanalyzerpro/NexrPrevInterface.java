/*
 * Callbacks for stepping to the next or previous item, and for starting the main activity with a
 * search flag.
 */
package com.selviza.stockvalueanalyzerpro;

public interface NexrPrevInterface
{
	public void Next();
	public void Prev();
	public void StartMainActivity(boolean startSearch);
}
