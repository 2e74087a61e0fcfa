/*
 * Four public strings that SendFeedback serializes with Gson as the JSON request body.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.Common;

public class FeedbackMessage {
	public String userEmail;
	public String userName;
	public String subj;
	public String body;
}
