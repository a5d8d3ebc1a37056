/*
 * Groups video entries under one folder name along with a count.
 */
package org.talbevan.droidvault.objects;

import java.util.ArrayList;

public class VideoFolderItem
{
	public String                name;
	/**
	 * Set apart from videoesPath, and nothing in this class keeps it equal to that list's size.
	 */
	public int                   count;
	public ArrayList<VideoItem>  videoesPath = new ArrayList<VideoItem>();

}
