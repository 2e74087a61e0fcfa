/*
 * Exception for a missing network connection. The no-argument form uses a string resource as its
 * message and clears PublicConst.internetConnectionChecked.
 */
package com.selviza.stockvalueanalyzerpro;

public class NoNetworkConnectionException extends Exception
{
	public NoNetworkConnectionException()
	{
		this (MyApplication.getAppContext().getString(R.string.no_network_connection));

		PublicConst.internetConnectionChecked = false;
	}

	public NoNetworkConnectionException(String message)
	{
		super(message);
	}
}
