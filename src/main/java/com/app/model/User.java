/*
 * Holds one entry of the site's lists, filled by setters or by JSON parsing in MainActivity, with
 * equality and hashing by id alone. MainActivity also builds its home-menu entries from it, keyed
 * by fixed ids, and an album-type user carries its photos in the same class.
 */
package com.app.model;

import java.util.ArrayList;

/**
 * An account, group, page or album of the site. Type 0 is a person, 1 a group, 3 an album and 4 a
 * page. Two users are equal when their ids are.
 */
public class User {
    private String id;
    private String displayName;
    private String avatar;
    private String category;
    private String countPhoto;
    private String sort;
    private int type;
    private String albumUrl;
    private String moreThanAlbumUrl;
    /**
     * Start empty, not null, so MainActivity.showAlbums can test getAlbums().isEmpty() on a new
     * user; setAlbums(null) would undo that.
     */
    private ArrayList<User> albums = new ArrayList<>();
    private ArrayList<Photo> photos = new ArrayList<>();

    public User() {
    }

    public User(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getCategory() {
        return category;
    }

    public String getCountPhoto() {
        return countPhoto;
    }

    public String getSort() {
        return sort;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setAlbumUrl(String albumUrl) {
        this.albumUrl = albumUrl;
    }

    public void setMoreThanAlbumUrl(String moreThanAlbumUrl) {
        this.moreThanAlbumUrl = moreThanAlbumUrl;
    }

    public ArrayList<User> getAlbums() {
        return albums;
    }

    /**
     * Stores the given list itself, so later changes through either reference show in both.
     */
    public void setAlbums(ArrayList<User> albums) {
        this.albums = albums;
    }

    public ArrayList<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<Photo> photos) {
        this.photos = photos;
    }

    @Override
    public boolean equals(Object o) {
        // The same id means equal, whatever the type or name; a null id equals nothing.
        return o instanceof User && id != null && id.equals(((User) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
