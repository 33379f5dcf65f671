/*
 * A plain holder of one album's fields, filled through setters after construction; only albumId is
 * fixed at creation, and it alone decides equality and hashing, so albums work as keys in sets and
 * maps.
 */
package com.app.model;

/**
 * An album that photos can be uploaded into. Two albums are equal when their ids are.
 */
public class Album {
    private long albumId;
    private String name;
    private long privacyId;
    /**
     * Boxed, so it can be null; unboxing a null count throws NullPointerException.
     */
    private Integer count;
    private String thumbUrl;
    private boolean mobileUploadsAlbum;
    private String description;

    public Album(long albumId) {
        this.albumId = albumId;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getPrivacyId() {
        return privacyId;
    }

    public void setPrivacyId(long privacyId) {
        this.privacyId = privacyId;
    }

    public Integer getCount() {
        return count;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public boolean isMobileUploadsAlbum() {
        return mobileUploadsAlbum;
    }

    public void setMobileUploadsAlbum(boolean mobileUploadsAlbum) {
        this.mobileUploadsAlbum = mobileUploadsAlbum;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Album && albumId == ((Album) o).albumId;
    }

    @Override
    public int hashCode() {
        // Hashes the id the way Long does: id 5 gives 5, and ids that differ only in their high
        // bits can collide, which equals then tells apart.
        return Long.valueOf(albumId).hashCode();
    }
}
