/*
 * Fetches the latest quotes for a list of stocks from a Yahoo finance query, copies them into
 * matching stock items, and passes symbols the reply lacked to
 * StockAnalyzerHelper.loadStockPrices. getSearchArray builds the request URL, readGetUrl reads the
 * whole reply, and loadYahooStockPrices parses it with Gson twice, first for the count and then
 * for the quotes. Empty or failed replies lead to recursive retries with a higher TryCount and
 * finally to StockAnalyzerHelper.loadStockPrices.
 */
package com.selviza.stockvalueanalyzerpro.Yahoo;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.selviza.stockvalueanalyzerpro.MyApplication;
import com.selviza.stockvalueanalyzerpro.PublicConst;
import com.selviza.stockvalueanalyzerpro.WCFService.Common.CommonHelper;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockAnalyzerHelper;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockItem;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class YahooHelper {

	/**
	 * After String.format, each %% yields a literal % of the URL encoding, and %s takes the quoted
	 * symbol list.
	 */
	private static final String YAHOO_BASE_URL = "https://query.yahooapis.com/v1/public/yql?q=select%%20symbol%%2C%%20LastTradePriceOnly%%2C%%20Change%%2C%%20ChangeinPercent%%2C%%20LastTradeDate%%2C%%20LastTradeTime%%20%%20from%%20yahoo.finance.quotes%%20where%%20symbol%%20in%%20(%s)&format=json&env=store%%3A%%2F%%2Fdatatables.org%%2Falltableswithkeys&callback=";

	/**
	 * Quotes each non-empty identifier as %22...%22 with ^ encoded as %5E, skips duplicates and
	 * inserts at the front, so order is reversed: AAA then ^BBB give %22%5EBBB%22%2C%22AAA%22.
	 */
	private static String getSearchArray(ArrayList<StockItem> searchStocks) {
		ArrayList<String> symbols = new ArrayList<String>();
		for (int i = 0; i < searchStocks.size(); i++) {
			String symbol = searchStocks.get(i).YahooIdentifier;
			if (symbol != null && symbol.length() != 0) {
				symbol = String.format("%%22%s%%22",
						symbol.replace("^", "%5E"));
				if (!symbols.contains(symbol))
					symbols.add(0, symbol);
			}
		}
		// A lone symbol is padded with a second fixed one that differs from it; with no usable
		// identifier the in clause stays empty.
		if (symbols.size() == 1) { 
			if (symbols.get(0).equals("%22GOOG%22"))
				symbols.add(0, String.format("%%22%s%%22", "MSFT")); // always search at least 2 stocks
			else {
				symbols.add(0, String.format("%%22%s%%22", "GOOG")); // always search at least 2 stocks
			}
		}

		return String.format(YAHOO_BASE_URL, TextUtils.join("%2C", symbols));
	}

	/**
	 * Reads the reply in 1024-char chunks with the default charset; the reader is closed only if
	 * openStream succeeded.
	 */
	private static String readGetUrl(String url) throws Exception {
		BufferedReader in = null;
		try {
			URL gUrl = new URL(url);
			InputStream inStream = gUrl.openStream();
			in = new BufferedReader(new InputStreamReader(inStream));

			StringBuffer response = new StringBuffer();
			char[] buff = new char[1024];
			while (true) {
				int cnt = in.read(buff);
				if (cnt == -1)
					break;
				response.append(buff, 0, cnt);
			}

			return response.toString();
		} finally {
			if (in != null)
				in.close();
		}
	}

	/**
	 * localStocks receive prices, while remoteStocks decide what is requested. From TryCount 0, an
	 * empty reply or a zero count recurses with TryCount+1, so up to four Yahoo requests run
	 * before TryCount 4 switches to the backup.
	 */
	public static void loadYahooStockPrices(ArrayList<StockItem> localStocks,
			ArrayList<StockItem> remoteStocks, int TryCount) throws Exception {
		Context appContext = MyApplication.getAppContext();
		Exception excep = CommonHelper.GetSettingsWithRetry(0, appContext);
		if (excep != null)
			throw excep;

		if (remoteStocks == null || remoteStocks.size() == 0)
			return;

		// after too many attempts with Yahoo, load the prices from the backup service
		if (TryCount > 3) {
			try {
				StockAnalyzerHelper.loadStockPrices(localStocks, remoteStocks);
				return;
			} catch (Exception e) {
			}
		} else {
			try {
				String response = "";
				PublicConst.LogPrint("Start load yahoo prices");
				try {
					response = readGetUrl(getSearchArray(remoteStocks));
				} catch (Exception ex) {
					PublicConst.LogPrint(
							"yahooHelper.loadYahooStockPrices readUrl", ex,
							false);
					throw ex;
				}
				if (response.length() == 0) // empty response, try again
				{
					loadYahooStockPrices(localStocks, remoteStocks, TryCount + 1);
					return;
				}
				Gson gson = new Gson();

				// first check whether the response has any results
				YahooCheckResponse yChkReponse = gson.fromJson(response,
						YahooCheckResponse.class);
				if (yChkReponse == null || yChkReponse.query == null
						|| yChkReponse.query.count == 0) { // no results, try again
					loadYahooStockPrices(localStocks, remoteStocks, TryCount + 1);
					return;
				}

				// trade date and time are given in New York time; build its UTC offset as +HHMM
				long nowMiliSec = new Date().getTime();
				TimeZone newYorkTimeZone = TimeZone.getTimeZone("America/New_York");
				int offset = newYorkTimeZone.getOffset(nowMiliSec) / 1000;
				int hours = offset / 3600;
				int minutes = (offset % 3600) / 60;
				String utcOffset = String.format("%+03d%02d", hours, minutes);

				String trade_date_pattern = "M/d/yyyy h:mma ZZZ";
				YahooResponse yahooResp = gson.fromJson(response,
						YahooResponse.class);
				Date tradeTime;
				for (int j = 0; j < yahooResp.query.results.quote.size(); j++) {
					YahooStockPrice yPrice = yahooResp.query.results.quote
							.get(j);
					if (localStocks.size() > 0) {
						for (int i = 0; i < localStocks.size(); i++) {
							yPrice.ValidateFields();
							StockItem stock = localStocks.get(i);
							if (yPrice.symbol.equals(stock.YahooIdentifier)) {
								if (yPrice.LastTradeDate.length() > 0) {
									try {
										tradeTime = new SimpleDateFormat(
												trade_date_pattern, Locale.US)
												.parse(yPrice.LastTradeDate
														+ " "
														+ yPrice.LastTradeTime
														+ " " + utcOffset);

										// A quote older than the time already recorded leaves this
										// stock untouched. A parse or comparison failure is only
										// logged, and the price below is still copied.
										if (tradeTime.before(stock.LastPriceChanged)) // if tradeTime < LastPriceChanged then wont update
											continue;
										
										stock.LastPriceChanged = tradeTime;
									} catch (Exception ex) {
										PublicConst.LogPrint("YahooHelper.loadYahooStockPrices setLastPriceChanged",ex,false);
									}
								}
								stock.Change = yPrice.Change;
								// Strips + and % before parsing, so +1.234% becomes 1.23%; a
								// non-numeric value throws to the outer catch and abandons the
								// remaining updates.
								stock.ChangeInPercent = String
										.format("%.2f%%",
												Float.valueOf(yPrice.ChangeinPercent
														.replace("+", "")
														.replace("%", "")));

								stock.LastTradePriceOnly = yPrice.LastTradePriceOnly;
								// Price and change are scaled by the rate, e.g. 10.0 at 1.3
								// becomes 13.0; the percentage is left as is.
								if (stock.ExchangeRate != 1) {
									stock.LastTradePriceOnly *= stock.ExchangeRate;
									stock.Change *= stock.ExchangeRate;
								}

							}
						}
					}
				}
				@SuppressWarnings("unchecked")
				ArrayList<StockItem> tmpRemoteStocks = (ArrayList<StockItem>) remoteStocks
						.clone();

				// remove loaded stocks from expected remote pricing details
				String itemSymbol;
				for (int j = 0; j < yahooResp.query.results.quote.size(); j++) {
					YahooStockPrice yPrice = yahooResp.query.results.quote
							.get(j);
					yPrice.ValidateFields();
					// Iterates backwards so a removal does not shift items still to be checked,
					// and removes every entry with the matched symbol, duplicates included.
					for (int m = tmpRemoteStocks.size() - 1; m >= 0; m--) {
						itemSymbol = tmpRemoteStocks.get(m).YahooIdentifier;
						if (yPrice.symbol.equals(itemSymbol)) {
							tmpRemoteStocks.remove(m);
						}
					}
				}

				if (tmpRemoteStocks.size() > 0) {
					// load remote stock prices
					StockAnalyzerHelper.loadStockPrices(localStocks,
							tmpRemoteStocks);
				}
				return;

			} catch (Exception ex) {
			}
		}

		// Reached after any swallowed exception. A failure at TryCount 0 retries once with
		// TryCount 1, and any other goes to the backup, whose exceptions now propagate to the
		// caller.
		if (++TryCount < 2)
			loadYahooStockPrices(localStocks, remoteStocks, TryCount);
		else
			StockAnalyzerHelper.loadStockPrices(localStocks, remoteStocks);
	}
}
