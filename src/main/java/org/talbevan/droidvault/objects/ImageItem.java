/*
 * A plain record of one image's folder, name, creation date, thumbnail and full paths, id, and
 * size, all held as text.
 */
package org.talbevan.droidvault.objects;

public class ImageItem
{
	public String  folderName;
	public String  imageName;
	public String  dateCreated;
	public String  thumbNailPath;
	public String  fullImagePath;
	public String _id;
	public String  size;
}
