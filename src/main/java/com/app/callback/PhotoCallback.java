/*
 * Events that photo lists send to the screen hosting them; MainActivity implements them for its
 * user lists, photo grid and downloads.
 */
package com.app.callback;

import com.app.model.Photo;
import com.app.model.User;

import java.util.ArrayList;

public interface PhotoCallback {
    void onUserSelected(User user);

    void onSelectionChanged(ArrayList<Photo> selected);

    void onPhotoClicked(ArrayList<Photo> photos, int position);

    void onPhotoDownloaded(Photo photo, boolean success);

    boolean isDownloading();
}
