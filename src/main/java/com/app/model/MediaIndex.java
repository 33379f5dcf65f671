package com.app.model;

/**
 * A row of icon and label: index is a drawable resource id.
 */
public class MediaIndex {
    public int index;
    public String label;

    public MediaIndex(int index, String label) {
        this.index = index;
        this.label = label;
    }
}
