/*
 * Plain data holder with no logic: each getter returns its field and each setter replaces it, so
 * every rule on the values lives in the code that fills them.
 */
package com.dormelio.sym.Model;

import java.io.Serializable;

/**
 * One saved or fetched media item, or a banner row (itemType). A Java bean, so Kotlin callers can
 * use both isVideo() / setVideo(b) and the isVideo property; Serializable, since the saved list
 * travels to SavedDetailActivity as an intent extra.
 */
public class MediaModel implements Serializable {

    /**
     * The saved grid and its adapter choose the row kind from this: Const's ITEM_SAVED_MEDIA or
     * ITEM_BANNER_ADS. Left unset it is 0.
     */
    private int itemType;
    /**
     * Starts as an empty string rather than null, so reading it before any set never gives null.
     */
    private String mediaId = "";
    private boolean video;
    /**
     * Null until set; GetMediaList also stores null here when the server's entry has no image_url.
     */
    private String imagePath;
    private String videoPath;

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }
}
