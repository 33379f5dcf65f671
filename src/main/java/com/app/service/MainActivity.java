package com.app.service;

import com.app.callback.PhotoCallback;
import com.app.model.Photo;
import com.app.model.User;

import java.util.ArrayList;

public class MainActivity extends BaseActivity implements PhotoCallback {
    public void onUserSelected(User user) {}
    public void onPhotosLoaded(ArrayList<Photo> selected) {}
    public void onPhotosPageLoaded(ArrayList<Photo> photos, int position) {}
    public void onPhotoSelected(Photo photo, boolean success) {}
    public boolean isEndReached() { return false; }
}
