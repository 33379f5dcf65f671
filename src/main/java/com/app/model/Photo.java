/*
 * Holds a photo's addresses; equality and hashing use url alone, so a photo rebuilt from JSON
 * still matches the one held in a list.
 */
package com.app.model;

/**
 * A photo of the site: url is its page address and its identity, thumbUrl and fullUrl its images.
 */
public class Photo {
    private String url;
    private String thumbUrl;
    private String fullUrl;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public void setFullUrl(String fullUrl) {
        this.fullUrl = fullUrl;
    }

    @Override
    public boolean equals(Object o) {
        // With a null url, equals is false even against the same object, while hashCode gives 0.
        return o instanceof Photo && url != null && url.equals(((Photo) o).url);
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }
}
