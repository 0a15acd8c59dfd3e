/*
 * Serializable holder for one video entry, filled through setters. The getters for title,
 * thumbnail and duration return "" for null or empty values, and setViewCount stores "0" for null
 * or empty input.
 */
package com.seltavio.cca.util;

import android.text.TextUtils;

import java.io.Serializable;

/**
 *
 * This is the bean for getting video information.
 *
 *
 */
public class Video implements Serializable {
    private static final long serialVersionUID = -4076859435174187767L;

    private String url;
    private String title;
    private String thumbnail;
    private String duration;
    private String viewCount;

    public String getUrl() {
        return url;
    }

    /**
     * The YouTube id of the video: the feed stores it as the url.
     */
    public String getVideoId() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return (TextUtils.isEmpty(title)) ? "" : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnail() {
        return (TextUtils.isEmpty(thumbnail)) ? "" : thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getDuration() {
        return (TextUtils.isEmpty(duration)) ? "" : duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setViewCount(String viewCount) {
        if (TextUtils.isEmpty(viewCount)){
            this.viewCount = "0";
            return;
        }
        this.viewCount = viewCount;
    }

    @Override
    public String toString() {
        // Uses the raw fields, so unset values print as "null". For example, url "abc", title
        // never set, duration "3:10" and viewCount "0" give "abc;;null;;3:10;;0".
        return url + ";;" + title + ";;" + duration + ";;" + viewCount;
    }
}
