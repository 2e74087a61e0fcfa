/*
 * A named group of VideoLink entries parsed by ReadTutorialVideoList; ValidateFields fills a null
 * name or list, then cleans each link.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.Common;

import java.util.Vector;

public class VideoLinkGroup {

	public String Name;
	
	public Vector<VideoLink> VideoLinks = new Vector<VideoLink>();

	public void ValidateFields() {
		if(Name == null) Name = "";
		if(VideoLinks == null) VideoLinks = new Vector<VideoLink>();
		for (VideoLink videoLink : VideoLinks) {
			videoLink.ValidateFields();
		}
	}
}
