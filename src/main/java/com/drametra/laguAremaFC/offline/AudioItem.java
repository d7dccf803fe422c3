package com.drametra.laguAremaFC.offline;

/**
 * One track of a playlist: where its audio is and what the expander was given for it.
 */
public class AudioItem {
    public String location;
    public String title;
    public String description;
    public String trackType;
    public String image;

    public AudioItem(String location, String title, String description, String trackType, String image) {
        this.location       = location;
        this.title          = title;
        this.description    = description;
        this.trackType      = trackType;
        this.image          = image;
    }
}
