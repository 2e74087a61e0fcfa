/*
 * One entry of a VideoLinkGroup; ValidateFields turns each null string field into an empty string.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.Common;

public class VideoLink {
	public String Description;
	public String PlayTime;
	public String Title;
	public String Url;

	public void ValidateFields() {
		if(Description == null) Description = "";
		if(PlayTime == null) PlayTime = "";
		if(Title == null) Title = "";
		if(Url == null) Url = "";
	}
}
