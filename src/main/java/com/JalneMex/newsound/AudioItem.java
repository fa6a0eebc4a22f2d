/*
 * Plain record of a track's title, description, path and type; only the type is interpreted, by
 * isStream.
 */
package com.JalneMex.newsound;

/**
 * One track of a playlist. The path is a URL, or a file for a local track; a track of type
 * "stream" has no tags to read.
 */
public class AudioItem {
    public String title;
    public String description;
    public String path;
    public String type;

    public AudioItem(String title, String description, String path, String type) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.type = type;
    }

    public boolean isStream() {
        // The constant goes first, so a null type is simply not a stream.
        return "stream".equals(type);
    }
}
