/*
 * Holds one locked image's row id, name, restored path and image path, and hands itself to
 * DatabaseHandler to be added or deleted.
 */
package org.talbevan.droidvault.objects;

import org.talbevan.droidvault.app.DatabaseHandler;

public class LockedImages {
    int id;
    String imageName;
    /**
     * The path the image is restored to, kept apart from imagePath, which setActualImagePath
     * writes.
     */
    String restoredPath;
    String imagePath;
    public void setId(int _id){
        this.id=_id;
    }
    public int getId(){
        return id;
    }
    public void setImageName(String imageName){
        this.imageName=imageName;
    }
    public String getImageName(){
        return imageName;
    }
    public void setRestoredPath(String restored){
        this.restoredPath=restored;
    }
    public String getRestoredPath(){
        return restoredPath;
    }
    /**
     * Writes imagePath, which getImagePath reads.
     */
    public void setActualImagePath(String imagePath){
        this.imagePath=imagePath;
    }
    public String getImagePath(){
        return imagePath;
    }
    /**
     * Both unpinInBackground and deleteInBackground call deleteImage, so either one removes the
     * image's row.
     */
    public void unpinInBackground(DatabaseHandler mDb){
        mDb.deleteImage(this);
    }
    public void deleteInBackground(DatabaseHandler mDb){
        mDb.deleteImage(this);
    }
    /**
     * Calls addImages with this object on the calling thread.
     */
    public void pinInBackground(DatabaseHandler mDb){
        mDb.addImages(this);
    }
}
