/*
 * Holds one locked video's row id, name, restored path, stored path and thumbnail path, and hands
 * itself to DatabaseHandler to be added or deleted.
 */
package org.talbevan.droidvault.objects;

import org.talbevan.droidvault.app.DatabaseHandler;

public class LockedVideoes {
    int id;
    String videoName;
    String restoredPath;
    String actualPath;
    /**
     * A thumbnail path kept alongside the video path. It has its own setter and getter.
     */
    String thumbPath;
    public void setId(int _id){
        this.id=_id;
    }
    public int getId(){
        return id;
    }
    public void setVideoName(String videoName){
        this.videoName=videoName;
    }
    public String getVideoName(){
        return videoName;
    }
    public void setRestoredPath(String restored){
        this.restoredPath=restored;
    }
    public String getRestoredPath(){
        return restoredPath;
    }
    /**
     * Writes actualPath, which getVideoPath reads back.
     */
    public void setActualVideoPath(String videoPath){
        this.actualPath=videoPath;
    }
    public String getVideoPath(){
        return actualPath;
    }

    public void setThumbPath(String thumbPath){
        this.thumbPath=thumbPath;
    }
    public String getThumbPath(){
        return thumbPath;
    }
    /**
     * Calls DatabaseHandler.deleteVideo with this object on the calling thread.
     */
    public void unpinInBackground(DatabaseHandler mDb){
        mDb.deleteVideo(this);
    }
    /**
     * Calls addVideos with this object.
     */
    public void pinInBackground(DatabaseHandler mDb){
        mDb.addVideos(this);
    }
}
