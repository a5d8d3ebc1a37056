/*
 * A plain record of an image entry's id, folder, file name, creation date, thumbnail path and
 * path, all held as text.
 */
package org.talbevan.droidvault.objects;

public class ImageParentItem
{
	public String _id;
	public String folderName;
	public String fileName;
	public String dateCreated;
	public String thumbPath;
	public String path;
}
