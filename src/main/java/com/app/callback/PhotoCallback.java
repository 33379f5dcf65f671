package com.app.callback;

import com.app.model.Photo;
import com.app.model.User;

import java.util.ArrayList;

public interface PhotoCallback {
    void onUserSelected(User user);

    void onPhotosLoaded(ArrayList<Photo> selected);

    void onPhotosPageLoaded(ArrayList<Photo> photos, int position);

    void onPhotoSelected(Photo photo, boolean success);

    boolean isEndReached();
}
