/*
 * Groups image entries under one folder name along with a count.
 */
package org.talbevan.droidvault.objects;

import java.util.ArrayList;

public class ImageFolderItem
{
	public String                name;
	/**
	 * Set apart from imagesPath, and nothing in this class keeps it equal to that list's size.
	 */
	public int                   count;
	public ArrayList<ImageItem>  imagesPath = new ArrayList<ImageItem>();

}
