/*
 * One row given to MoreRowAdapter in MainActivity's pro-version dialog; its fields are public and
 * mutable.
 */
package com.app.model;

/**
 * A row of icon and label: iconId is a drawable resource id.
 */
public class MediaIndex {
    public int iconId;
    public String label;

    public MediaIndex(int iconId, String label) {
        this.iconId = iconId;
        this.label = label;
    }
}
