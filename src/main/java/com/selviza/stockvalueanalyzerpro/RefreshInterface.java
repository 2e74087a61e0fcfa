package com.selviza.stockvalueanalyzerpro;

/**
 * A screen that reloads its data when the "refresh" menu item is chosen, or when MainActivity
 * tells the left panel that the watch list changed.
 */
public interface RefreshInterface
{
    public void Refresh();
}
