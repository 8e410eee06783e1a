package com.valrorio.appviewer.activities;

/**
 * Holds the image resource, title and description shown on one page by PrimingPagerAdapter.
 */
public class PrimingItem {

    /**
     * This field holds a drawable resource id.
     */
    int imageResId;
    String title;
    String description;

    public void setImageResId(int idRes) {
        this.imageResId = idRes;
    }

    public int getImageResId() {
        return this.imageResId;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }

    public void setTitle( String title){
        this.title = title;
    }

    public void setDescription( String description){
        this.description = description;
    }


}
