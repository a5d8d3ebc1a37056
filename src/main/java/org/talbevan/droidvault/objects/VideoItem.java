/*
 * A plain record of one video's folder, id, name, creation date, thumbnail and full paths, and
 * size, all held as text.
 */
package org.talbevan.droidvault.objects;

public class VideoItem
{
	public String  folderName;
	public String _id;
	public String  videoName;
	public String  dateCreated;
	public String  thumbNailPath;
	public String  fullVideoPath;
	public String  size;
}
