/*
 * Lets the user pick photos from two grids, write a status, choose tags and a target album, then
 * upload and publish the photos through a request and reply exchange of local broadcasts. Each
 * request from sendCommand carries a type and a timestamp id kept in lastCommandId, and
 * commandReceiver acts only on replies whose type is above 10000 and whose id matches, so only the
 * latest request's reply counts. Uploading is a loop across broadcasts: startUpload sends one
 * photo, the reply records its id in appController's temp values and calls startUpload again, and
 * once every selected path has an id the publish request goes out. Every sendCommand call here
 * passes a null value; the data a request needs is put into appController values just before it is
 * sent, so putValue must come first. Folders, the current folder and privacy choices also live in
 * appController and are shared with the reply handlers.
 */
package com.app.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.adapter.AlbumAdapter;
import com.app.adapter.EmoticonAdapter;
import com.app.adapter.FolderAdapter;
import com.app.adapter.PhotoGridAdapter2;
import com.app.config.AppConfig;
import com.app.model.Album;
import com.app.model.Category;
import com.app.model.User;
import com.app.utils.Utils;
import com.fb.photo.pro.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photo picker and upload screen. Photos come from a folder tree under AppConfig.downloadPath or from
 * the whole media store, and both tabs share one selection. Work is requested through local
 * "communicate" broadcasts, and the replies arrive in commandReceiver.
 */
public class UploadActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Paths in the order they were ticked, filled by both grid adapters through toggleSelection;
     * its size drives the photo count label and the free-version limit, and startUpload walks it
     * in this order.
     */
    ArrayList<String> selectedPaths = new ArrayList<String>();
    TextView albumButton;
    TextView tagButton;
    TextView downloadedTab;
    ImageView avatarImage;
    TextView allTab;

    TextView uploadProgressText;
    EditText statusInput;
    TextView photosCount;
    GridView photoGrid;
    PhotoGridAdapter2 localAdapter;
    PhotoGridAdapter2 allAdapter;
    /**
     * Set on the first onResume, so the folder and privacy loading chain runs once per instance
     * rather than every time the screen comes back.
     */
    private boolean dataLoaded;
    LinearLayout adLayout;
    Dialog uploadDialog;
    Dialog albumDialog;
    ArrayList<User> taggedUsers = new ArrayList<>();
    Dialog albumPickerDialog;
    /**
     * First visible grid positions, saved by the tab clicks from getFirstVisiblePosition before
     * the grid's adapter is swapped.
     */
    int allScrollPos = 0;
    int localScrollPos = 0;
    /**
     * Output file of the last camera request; restored in onCreate and written in
     * onSaveInstanceState, so onActivityResult can still scan it after the activity is recreated
     * while the camera is open.
     */
    Uri captureUri;
    /**
     * Millisecond id of the most recent request; commandReceiver ignores any reply carrying
     * another id, so sending a new request makes replies to earlier pending ones be dropped.
     */
    long lastCommandId;
    private TextView treeText;
    /**
     * Static, so it keeps counting published photos across instances of this screen in the same
     * process; it grows after each successful publish and is checked against AppConfig.batchSize
     * for non-pro users.
     */
    public static int uploadedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        treeText = (TextView) findViewById(R.id.tree);
        // The camera may still be open when this screen is made again.
        if (savedInstanceState != null) {
            captureUri = savedInstanceState.getParcelable("captureUri");
        }


        appController = AppController.getInstance();
        adLayout = (LinearLayout) findViewById(R.id.layad);
        statusInput = (EditText) findViewById(R.id.status);
        photosCount = (TextView) findViewById(R.id.btn_photos);
        downloadedTab = (TextView) findViewById(R.id.downloaded_tv);
        albumButton = (TextView) findViewById(R.id.btn_album);
        albumButton.setOnClickListener(this);
        findViewById(R.id.emoticon).setOnClickListener(this);
        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.camera).setOnClickListener(this);
        tagButton = (TextView) findViewById(R.id.btn_tag);
        tagButton.setOnClickListener(this);
        allTab = (TextView) findViewById(R.id.all_tv);
        downloadedTab.setOnClickListener(this);
        allTab.setOnClickListener(this);
        photoGrid = (GridView) findViewById(R.id.photo_grid);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });

        // The local tab is rooted at AppConfig.downloadPath and shows the breadcrumb tree. The all tab
        // has no directory. Both route toggles into toggleSelection, so they share one selection
        // list.
        localAdapter = new PhotoGridAdapter2(this, new File(AppConfig.downloadPath),
                true, new PhotoGridAdapter2.PhotoListener() {

            @Override
            public boolean togglePhoto(String path, boolean select, boolean downloaded) {
                return toggleSelection(path, select, downloaded);
            }

            @Override
            public void updateTitle(String title, boolean downloaded) {
                downloadedTab.setText(title);
            }
        });
        allAdapter = new PhotoGridAdapter2(this, null, false, new PhotoGridAdapter2.PhotoListener() {

            @Override
            public boolean togglePhoto(String path, boolean select, boolean downloaded) {
                return toggleSelection(path, select, downloaded);
            }

            @Override
            public void updateTitle(String title, boolean downloaded) {
                allTab.setText(title);
            }
        });
        photoGrid.setAdapter(localAdapter);
        findViewById(R.id.start_upload).setOnClickListener(this);
        // Tags saved from an earlier TagFriendActivity result are read back here, so the tag count
        // survives leaving and reopening the screen.
        if (appController.getValue("users_with") != null) {
            taggedUsers = Utils.fromJsonArray(appController.getValue("users_with"), User[].class);
            tagButton.setText("Tags: " + taggedUsers.size());
        }
        // At the root the loop in showBreadcrumb finds no '/' past downloadPath, so the first
        // breadcrumb is only the 'All photos' link.
        showBreadcrumb(AppConfig.downloadPath);

    }

    /**
     * Returns whether the adapter may apply the toggle; false leaves the photo unticked. An
     * interstitial is requested on every toggle in either direction. For non-pro users with
     * batchSize 10, uploadedCount 4 and 6 already selected, 4 + 6 >= 10, so the seventh pick is
     * refused with the upgrade dialog. Deselecting is never refused.
     */
    private boolean toggleSelection(String path, boolean select, boolean downloaded) {
        appController.showInterstitial();
        if (select) {
            if (!appController.isPro()) {
                if (uploadedCount + selectedPaths.size() >= AppConfig.batchSize) {
                    showUpgradeDialog2();
                    return false;
                }
            }
            selectedPaths.add(path);
        } else {
            // remove(Object) drops the first equal path; a path that is not in the list leaves it
            // unchanged, and the count below is still refreshed.
            selectedPaths.remove(path);
        }
        photosCount.setText("Photos: " + selectedPaths.size());
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.emoticon:
                showEmoticonPicker();
                break;
            case R.id.clear:
                statusInput.setText("");
                break;
            case R.id.btn_tag:
                // With accounts already loaded the tag screen opens at once; otherwise command 5
                // is sent behind the loading cover and its reply opens the tag screen.
                if (appController.getAccounts().size() > 0) {
                    openTagFriends();
                } else {
                    showLoadingStatus();
                    sendCommand(5, null);
                }
                break;
            case R.id.btn_album:
                showAlbumMenu();
                break;
            case R.id.downloaded_tv:
                localScrollPos = photoGrid.getFirstVisiblePosition();
                downloadedTab.setBackgroundResource(R.drawable.bg_tab);
                allTab.setBackgroundColor(Color.TRANSPARENT);
                photoGrid.setAdapter(localAdapter);
                photoGrid.setSelection(allScrollPos);
                // The breadcrumb tree only applies to the folder-based tab, so it is shown here
                // and hidden when the all tab is chosen.
                treeText.setVisibility(View.VISIBLE);
                break;
            case R.id.all_tv:
                allScrollPos = photoGrid.getFirstVisiblePosition();
                allTab.setBackgroundResource(R.drawable.bg_tab);
                downloadedTab.setBackgroundColor(Color.TRANSPARENT);
                photoGrid.setAdapter(allAdapter);
                photoGrid.setSelection(localScrollPos);
                treeText.setVisibility(View.GONE);
                break;
            case R.id.camera:
                openCamera();
                break;
            case R.id.start_upload:
                // A JSONException from startUpload is only printed; the upload dialog may already
                // have been shown by then.
                try {
                    startUpload();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Used when the privacy row is tapped before any choices exist; the reply to 28 only fills the
     * list, so the user taps the row again to open the privacy dialog.
     */
    private void requestPrivacyChoices() {
        showLoadingStatus();
        sendCommand(28, null);
    }

    @Override
    public void onResume() {
        // The receiver is registered before any loading request below is sent, so the replies to
        // those requests reach commandReceiver.
        appController.addBannerTo(adLayout);
        appController.registerBroadcast(this, commandReceiver);
        if (!dataLoaded) {
            dataLoaded = true;
            showLoadingStatus();
            // Loading chain: with no folders, command 30 is sent and its reply sends 28; with
            // folders but no privacy choices, only 28 is sent; with both loaded, the cover is
            // simply hidden.
            if (appController.getFolders().size() == 0) {
                sendCommand(30, null);
            } else {
                if (appController.getCurrentFolder() != null) {
                    albumButton.setText(appController.getCurrentFolder().getName());
                }
                if (appController.getPrivacyChoices().size() == 0) {
                    sendCommand(28, null);
                } else {
                    hideStatusCover();
                }
            }
        }
        super.onResume();
    }

    /**
     * Each request gets a fresh millisecond id, overwriting lastCommandId, so only the reply to
     * this latest request passes the id check in commandReceiver. The type, value and id travel as
     * extras on a local 'communicate' broadcast.
     */
    private void sendCommand(int type, String value) {
        lastCommandId = System.currentTimeMillis();
        Intent intent = new Intent("communicate");
        intent.putExtra("type_of_cmd", type);
        intent.putExtra("value_of_cmd", value);
        intent.putExtra("id_of_cmd", lastCommandId);
        LocalBroadcastManager.getInstance(UploadActivity.this).sendBroadcast(intent);
    }

    /**
     * Resets the account's album list to empty and its more-than-album url to null; called after
     * every album create, edit and delete and after a successful publish.
     */
    private void clearAlbumCache() {
        appController.getAccount().setAlbums(new ArrayList<User>());
        appController.getAccount().setMoreThanAlbumUrl(null);
    }

    /**
     * Called once from the upload button and again from every photo reply; each call restarts its
     * count at zero and skips paths that already have an id in tempValues. Example with three
     * selected paths where only the first has an id: uploadedDone becomes 1, the second path is
     * sent as command 29 and the method returns; that reply stores the second id and calls this
     * again.
     */
    public void startUpload() throws JSONException {
        if (selectedPaths.size() == 0) {
            Utils.showToast(this, "No selected photo!");
            return;
        }
        uploadTotal = selectedPaths.size();
        uploadedDone = 0;
        // A new dialog is built only when none exists or the last one was dismissed, so
        // reply-driven calls keep updating the same dialog instead of stacking new ones.
        if (uploadDialog == null) {
            showUploadDialog(uploadTotal);
        } else if (!uploadDialog.isShowing()) {
            showUploadDialog(uploadTotal);
        }
        // Upload the first photo that has no id yet; its reply calls this method again
        for (int i = 0; i < uploadTotal; i++) {
            if (!appController.getTempValues().containsKey(selectedPaths.get(i))) {
                Picasso.with(UploadActivity.this).load(new File(selectedPaths.get(i))).into(avatarImage);
                // The path is passed through appController values before command 29, and the reply
                // returns it in its 'path' field so the right photo gets the id.
                appController.putValue("path", selectedPaths.get(i));
                sendCommand(29, null);
                return;
            } else {
                uploadedDone++;
                uploadProgressText.setText(getString(R.string.upload_in_progress) + ":" + uploadedDone + "/"
                        + uploadTotal);
            }
        }

        // Every selected path has an id by this point, so the id list follows selection order.
        ArrayList<String> photoIds = new ArrayList<>();
        for (int i = 0; i < selectedPaths.size(); i++) {
            if (appController.getTempValues().containsKey(selectedPaths.get(i))) {
                photoIds.add(appController.getTempValues().get(selectedPaths.get(i)));
            }
        }
        appController.putValue("status", statusInput.getText().toString().trim());
        appController.putValue("photo_ids", Utils.toJson(photoIds));
        // Without a current folder there is nowhere to publish: the user picks an album and
        // starts again, and the photos already up are not sent twice. Album and privacy ids are
        // passed as strings.
        if (appController.getCurrentFolder() == null) {
            uploadDialog.dismiss();
            Utils.showToast(this, "Please choose an album!");
            return;
        }
        appController.putValue("album_fbid", appController.getCurrentFolder().getAlbumId() + "");
        appController.putValue("privacy_id", appController.getCurrentFolder().getPrivacyId() + "");
        // The reply to 31 in turn sends 33, whose reply reports whether publishing worked.
        sendCommand(31, null);
    }

    /**
     * Progress counters for the current upload pass, reset at each startUpload call and shown as
     * done/total in the upload dialog.
     */
    int uploadedDone = 0;
    int uploadTotal = 0;

    /**
     * Switches the cover to its retry view and ties the retry button to the failed command type.
     * Type 29 restarts startUpload, which resumes at the first path without an id; any other type
     * is sent again with a null value. The click listener is replaced on each call, so only the
     * latest failure is retried.
     */
    public void showRetry(final int cmdType) {
        findViewById(R.id.status_cover).setVisibility(View.VISIBLE);
        findViewById(R.id.cover_loading).setVisibility(View.GONE);
        findViewById(R.id.cover_retry).setVisibility(View.VISIBLE);

        findViewById(R.id.tv_retry).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The cover is hidden before resuming because upload progress is shown in its own
                // dialog, not on the cover.
                if (cmdType == 29) {
                    try {
                        hideStatusCover();
                        startUpload();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    showLoadingStatus();
                    sendCommand(cmdType, null);
                }
            }
        });
    }

    public BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            // Replies carry the command type offset by 10000
            int type = intent.getIntExtra("type_of_cmd", -1);
            if (type > 10000) {
                type = type - 10000;
            } else {
                return;
            }
            String value = intent.getStringExtra("value_of_cmd");
            long id = intent.getLongExtra("id_of_cmd", -1);
            // Replies to superseded requests stop here and leave the cover untouched; e.g. opening
            // tags and then creating an album before the tags reply arrives makes that tags reply
            // be ignored.
            if (lastCommandId != id) {
                return;
            }
            // Hidden for every accepted reply, before any case below shows the cover again.
            hideStatusCover();
            switch (type) {
                case 5:
                    openTagFriends();
                    break;
                case 30:
                    try {
                        // The reply's 'data' array is parsed into Album objects that replace the
                        // folder list.
                        JSONObject obj = new JSONObject(value);
                        JSONArray array = obj.getJSONArray("data");
                        appController.setFolders(Utils.fromJsonArray(array.toString(), Album[].class));
                        // The first mobile-uploads album found becomes the upload target and names
                        // the album button; if none is found the current folder is left as it was.
                        for (int i = 0; i < appController.getFolders().size(); i++) {
                            if (appController.getFolders().get(i).isMobileUploadsAlbum()) {
                                albumButton.setText(appController.getFolders().get(i).getName());
                                appController.setCurrentFolder(appController.getFolders().get(i));
                                break;
                            }
                        }
                        // Continues the loading chain from onResume by requesting the privacy
                        // choices.
                        showLoadingStatus();
                        sendCommand(28, null);
                    } catch (Exception ex) {
                    }
                    break;
                case 28:
                    try {
                        JSONObject obj = new JSONObject(value);
                        JSONArray array = obj.getJSONArray("data");
                        appController.setPrivacyChoices(Utils.fromJsonArray(array.toString(), Category[].class));
                        // Until one is picked, the first privacy choice stands for new albums.
                        if (appController.getCurrentPrivacy() == null && appController.getPrivacyChoices().size() > 0) {
                            appController.setCurrentPrivacy(appController.getPrivacyChoices().get(0));
                        }
                    } catch (Exception ex) {
                        Utils.log("Exception123:" + ex.getMessage());
                    }
                    break;
                case 25:
                    // After the network error toast, command 33 is sent; its reply is what closes
                    // the upload dialog.
                    Utils.showToast(UploadActivity.this, "Network error!");
                    sendCommand(33, null);
                    break;
                case 29:
                    try {
                        // Reply for one uploaded photo: 'data' is the new photo id and 'path' is
                        // the file it came from.
                        JSONObject object = new JSONObject(value);
                        String fbid = object.getString("data");
                        String path = object.getString("path");
                        // The path is unticked in both grids and mapped to its id in tempValues,
                        // which is what startUpload checks to skip it; selectedPaths itself is
                        // left as it is, so the publish step still finds every path.
                        localAdapter.deselect(path);
                        allAdapter.deselect(path);
                        appController.getTempValues().put(path, fbid);

                        // Sends the next photo or, once every path has an id, the publish request.
                        startUpload();
                    } catch (Exception e) {
                    }
                    break;
                // The new album goes in at index 1 of the account album list (0 while it is empty).
                // A failure lands in the catch and shows the toast. The new album takes its privacy
                // from the current privacy choice and becomes the upload target.
                case 27:
                    try {
                        User newAlbum = (User) Utils.fromJson(new JSONObject(value).getString("data"), User.class);
                        appController.getAccount().getAlbums().add(Math.min(1, appController.getAccount().getAlbums().size()), newAlbum);
                        Album album = new Album(Long.parseLong(newAlbum.getId()));
                        album.setMobileUploadsAlbum(false);
                        album.setName(newAlbum.getDisplayName());
                        album.setPrivacyId(appController.getCurrentPrivacy().getId());
                        appController.getFolders().add(album);
                        appController.setCurrentFolder(album);
                        albumButton.setText(newAlbum.getDisplayName());
                        // The title and description stored by the album dialog are removed once
                        // the album exists.
                        appController.removeValue("title_album");
                        appController.removeValue("description_album");
                        clearAlbumCache();
                    } catch (Exception ex) {
                        Utils.showToast(UploadActivity.this, "Sorry! Cannot create new album.");
                        Utils.log("error CMD_CREATE_NEW_ALBUM==>>" + ex.getMessage());
                    }
                    break;
                case 31:
                    sendCommand(33, null);
                    break;
                case 15:
                    // Case 15 carries the failed command's type in 'type_cmd'; the upload dialog
                    // is closed first, then the retry cover offers to send that type again.
                    if (uploadDialog != null) {
                        uploadDialog.dismiss();
                    }
                    try {
                        JSONObject object = new JSONObject(value);
                        int cmdType = object.getInt("type_cmd");
                        showRetry(cmdType);
                    } catch (Exception e) {
                    }
                    break;
                case 34:
                    try {
                        JSONObject object = new JSONObject(value);
                        // edit_album_id was stored by the album menu before the delete was
                        // confirmed, and an Album built from that id is used to remove the entry
                        // from the folder list.
                        if (object.getBoolean("status")) {
                            long albumId = Long.parseLong(appController.getValue("edit_album_id"));
                            Album editedAlbum = new Album(albumId);
                            appController.getFolders().remove(editedAlbum);
                            if (appController.getCurrentFolder() != null
                                    && appController.getCurrentFolder().getAlbumId() == albumId) {
                                // When the deleted album was the upload target, the target moves
                                // to a mobile-uploads album; the loop has no break, so the last
                                // such album in the list ends up current.
                                for (int i = 0; i < appController.getFolders().size(); i++) {
                                    if (appController.getFolders().get(i).isMobileUploadsAlbum()) {
                                        appController.setCurrentFolder(appController.getFolders().get(
                                                i));
                                        albumButton.setText(appController.getFolders().get(i).getName());
                                    }
                                }
                            }
                            clearAlbumCache();
                        } else {
                            Utils.showToast(UploadActivity.this, "Error!");
                        }
                    } catch (Exception e) {
                    }
                    break;
                case 36:
                    try {
                        // Reply to command 36, sent by editAlbum when an album had no description
                        // yet: the description is stored on the matching folder, so the next edit
                        // opens the dialog without a request.
                        JSONObject object = new JSONObject(value);
                        String summaryAlbum = object.getString("description");
                        long albumId = Long.parseLong(appController.getValue("edit_album_id"));
                        Album editedAlbum = null;
                        for (int i = 0; i < appController.getFolders().size(); i++) {
                            if (appController.getFolders().get(i).getAlbumId() == albumId) {
                                editedAlbum = appController.getFolders().get(i);
                            }
                        }
                        if (editedAlbum != null) {
                            editedAlbum.setDescription(summaryAlbum);
                            showAlbumDialog(editedAlbum);
                        }
                    } catch (Exception e) {
                    }
                    break;
                case 35:
                    try {
                        if (new JSONObject(value).getBoolean("status")) {
                            // Edit succeeded: name and description come from the values the album
                            // dialog stored, and the privacy comes from the current privacy, which
                            // showAlbumDialog set from the album and the privacy dialog may have
                            // changed.
                            long albumId = Long.parseLong(appController.getValue("edit_album_id"));
                            Album editedAlbum = new Album(albumId);
                            editedAlbum.setName(appController.getValue("title_album"));
                            editedAlbum.setDescription(appController.getValue("description_album"));
                            if (appController.getCurrentFolder() != null
                                    && appController.getCurrentFolder().getAlbumId() == albumId) {
                                // The button text only follows the edit when the edited album is
                                // the current upload target.
                                albumButton.setText(editedAlbum.getName());
                            }
                            for (int i = 0; i < appController.getFolders().size(); i++) {
                                if (appController.getFolders().get(i).getAlbumId() == albumId) {
                                    appController.getFolders().get(i).setDescription(editedAlbum.getDescription());
                                    appController.getFolders().get(i).setName(editedAlbum.getName());
                                    appController.getFolders().get(i)
                                            .setPrivacyId(appController.getCurrentPrivacy().getId());
                                }
                            }
                            clearAlbumCache();
                        } else {
                            Utils.showToast(UploadActivity.this, "Error!");
                        }
                    } catch (Exception e) {
                    }
                    break;
                // On success, an entry for the target album is put at index 1 (0 while it is empty) of
                // the account album list after equal entries are removed. The uploaded count grows and the
                // selection, status text and stored photo ids are cleared. tempValues survive a
                // failure, so showRetry(31) republishes without uploading the photos again.
                case 33:
                    if (uploadDialog != null) {
                        uploadDialog.dismiss();
                    }
                    try {
                        JSONObject object = new JSONObject(value);
                        if (object.getBoolean("data")) {
                            // The published-to album is rebuilt as a type-3 User with url '/' plus
                            // its id; e.g. album 42 gives id '42' and url '/42'.
                            User user = new User(appController.getCurrentFolder().getAlbumId() + "");
                            user.setType(3);
                            user.setAlbumUrl("/" + appController.getCurrentFolder().getAlbumId());
                            user.setDisplayName(appController.getCurrentFolder().getName());
                            appController.getAccount().getAlbums().remove(user);
                            appController.getAccount().getAlbums().remove(user);
                            appController.getAccount().getAlbums().add(Math.min(1, appController.getAccount().getAlbums().size()), user);
                            photosCount.setText("Photos: ");
                            // Added before the selection is cleared, so the free-version limit in
                            // toggleSelection counts these photos from now on.
                            uploadedCount += selectedPaths.size();
                            selectedPaths.clear();
                            statusInput.setText("");
                            appController.clearTempValues();
                            Utils.showToast(UploadActivity.this, "Upload successful!");
                            clearAlbumCache();
                        } else {
                            showRetry(31);
                        }
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    };

    @Override
    public void showLoadingStatus() {
        findViewById(R.id.status_cover).setVisibility(View.VISIBLE);
        findViewById(R.id.cover_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.cover_retry).setVisibility(View.GONE);
        findViewById(R.id.not_found).setVisibility(View.GONE);
    }

    @Override
    public void hideStatusCover() {
        findViewById(R.id.status_cover).setVisibility(View.GONE);
    }

    /**
     * Sends the current tags as JSON with request code 1; onActivityResult reads the edited list
     * back under the same key.
     */
    private void openTagFriends() {
        Intent intent = new Intent(this, TagFriendActivity.class);
        intent.putExtra("users_with", Utils.toJson(taggedUsers));
        startActivityForResult(intent, 1);
    }

    private void showPrivacyDialog() {
        // Names are listed in choice order, so a checked position indexes the same list. indexOf
        // gives -1 when the current privacy is null or not among the choices, and the dialog then
        // starts with nothing checked.
        final String[] privacies = new String[appController.getPrivacyChoices().size()];
        for (int i = 0; i < appController.getPrivacyChoices().size(); i++) {
            privacies[i] = appController.getPrivacyChoices().get(i).getName();
        }
        int selected = appController.getPrivacyChoices().indexOf(appController.getCurrentPrivacy());
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(null).setSingleChoiceItems(privacies, selected, null)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog alert = (AlertDialog) dialog;
                        int selectedPosition = alert.getListView().getCheckedItemPosition();
                        // Nothing picked leaves the current choice as it is.
                        if (selectedPosition < 0) {
                            return;
                        }
                        // The chosen name is written into albumDialog, so this dialog is only
                        // opened from an album dialog that has already been set up.
                        appController.setCurrentPrivacy(appController.getPrivacyChoices().get(selectedPosition));
                        ((TextView) albumDialog.findViewById(R.id.privacy)).setText(appController
                                .getPrivacyChoices().get(selectedPosition).getName());
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * With a null album it creates, with an album it edits and prefills name, description and
     * privacy. A fresh Dialog is built on each call and kept in albumDialog so the privacy dialog
     * can update its privacy row. The save button stores title and description as values and sends
     * 27 or 35; the replies in commandReceiver apply the change.
     */
    private void showAlbumDialog(final Album album) {
        albumDialog = new Dialog(this, R.style.Dialog);
        albumDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        albumDialog.setTitle(null);
        albumDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        albumDialog.setContentView(R.layout.dialog_create_album);
        final EditText textTitle = (EditText) albumDialog.findViewById(R.id.title);
        if (album != null) {
            textTitle.setText(album.getName());
        }
        final TextView privacy = (TextView) albumDialog.findViewById(R.id.privacy);
        privacy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appController.getPrivacyChoices().size() != 0) {
                    showPrivacyDialog();
                } else {
                    requestPrivacyChoices();
                }
            }
        });
        if (album != null) {
            // Editing looks up the album's privacy among the loaded choices through a Category
            // built from its id, and makes it current so a save keeps it unless the user changes
            // it.
            Category albumPrivacy = new Category(album.getPrivacyId());
            albumPrivacy = appController.getPrivacyChoices().get(appController.getPrivacyChoices().indexOf(albumPrivacy));
            privacy.setText(albumPrivacy.getName());
            appController.setCurrentPrivacy(albumPrivacy);
        } else if (appController.getCurrentPrivacy() != null) {
            privacy.setText(appController.getCurrentPrivacy().getName());
            privacy.setVisibility(View.VISIBLE);
        } else {
            // With no current privacy the row is hidden, so the privacy dialog cannot be opened
            // from this dialog.
            privacy.setVisibility(View.GONE);
        }
        final EditText textDescription = (EditText) albumDialog.findViewById(R.id.description);
        if (album != null && album.getDescription() != null) {
            textDescription.setText(album.getDescription());
        }

        albumDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                albumDialog.dismiss();
            }
        });
        TextView tvCreate = (TextView) albumDialog.findViewById(R.id.create);
        if (album != null) {
            tvCreate.setText("Save Edit");
        } else {
            tvCreate.setText("Create");
        }
        albumDialog.findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A blank or whitespace-only title is rejected with a toast and the dialog stays
                // open.
                if (textTitle.getText().toString().trim().isEmpty()) {
                    Utils.showToast(UploadActivity.this, "Title is empty!");
                } else {
                    showLoadingStatus();
                    appController.putValue("title_album", textTitle.getText().toString().trim());
                    appController.putValue("description_album", textDescription.getText().toString().trim());
                    if (album == null) {
                        sendCommand(27, null);
                    } else {
                        sendCommand(35, null);
                    }
                    albumDialog.dismiss();
                }
            }
        });
        albumDialog.show();
    }

    /**
     * Lists albums through AlbumAdapter: picking one makes it the upload target, the adapter's
     * edit callback offers edit or delete, and the positive button opens an empty album dialog to
     * create a new album.
     */
    private void showAlbumMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlbumAdapter.AlbumListener listener = new AlbumAdapter.AlbumListener() {

            @Override
            public void onAlbumOpened(Album album) {
                albumPickerDialog.dismiss();
                albumButton.setText(album.getName());
                appController.setCurrentFolder(album);
            }

            @Override
            public void onAlbumEdit(final Album album) {
                albumPickerDialog.dismiss();

                new AlertDialog.Builder(UploadActivity.this).setTitle(album.getName())
                        .setSingleChoiceItems(new String[]
                                        { appController.isPro() ? "Edit Album" : "Edit Album (only Pro version)", "Delete Album" }, 0, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                // Stored before either branch, because the replies to 34, 35 and
                                // 36 read the album id back from edit_album_id.
                                appController.putValue("edit_album_id", album.getAlbumId() + "");
                                // Item 0 is checked when the dialog opens; it means edit, which
                                // only pro users get, and any other checked position means delete.
                                if (selectedPosition == 0) {
                                    if (appController.isPro()) {
                                        editAlbum(album);
                                    } else {

                                        showUpgradeDialog2();

                                    }
                                } else {
                                    confirmDeleteAlbum(album);
                                }
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            }
        };
        AlbumAdapter adapter = new AlbumAdapter(this, listener);
        // A tap on a row only closes the menu; choosing or editing an album goes through the
        // adapter's listener.
        builder.setTitle("").setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setPositiveButton("Create Album", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showAlbumDialog(null);
            }
        });

        albumPickerDialog = builder.create();
        albumPickerDialog.show();
    }

    /**
     * Sends command 34 only after confirmation; the album is not passed along, since the reply
     * handler uses the edit_album_id stored by the menu.
     */
    private void confirmDeleteAlbum(final Album album) {
        AlertDialog.Builder builder = new AlertDialog.Builder(UploadActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(getString(R.string.confirm_delete)).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendCommand(34, null);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * When the album already has a description the dialog opens at once; otherwise command 36 is
     * sent and its reply sets the description and opens the dialog.
     */
    private void editAlbum(final Album album) {
        if (album.getDescription() != null) {
            showAlbumDialog(album);
        } else {
            showLoadingStatus();
            sendCommand(36, null);
        }
    }

    /**
     * Sets uploadProgressText and avatarImage, which startUpload writes to, so it has to run
     * before those are used. The cancel button sends command 32 and closes the dialog.
     */
    private void showUploadDialog(int total) {
        uploadDialog = new Dialog(this, R.style.Dialog);
        uploadDialog.setContentView(R.layout.dialog_upload);
        uploadDialog.setCanceledOnTouchOutside(true);
        uploadDialog.setCancelable(false);
        uploadProgressText = (TextView) uploadDialog.findViewById(R.id.download_in_progress);
        avatarImage = (ImageView) uploadDialog.findViewById(R.id.avatar_upload);
        uploadProgressText.setText(getString(R.string.upload_in_progress) + ": 0/" + total);
        uploadDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                sendCommand(32, null);
                uploadDialog.dismiss();
            }
        });
        uploadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        uploadDialog.show();
    }

    /**
     * The message puts AppConfig.batchSize into its %s. The upgrade button opens the store listing
     * for this package name plus '.pro' through a market uri, and falls back to the web listing if
     * starting that activity throws.
     */
    private void showUpgradeDialog2() {
        String message = getString(R.string.our_team);
        AlertDialog.Builder builder = (new AlertDialog.Builder(UploadActivity.this)
                .setIcon(R.drawable.error)
                .setTitle(null)
                .setMessage(String.format("The free version is limited to upload max %s photos at each login. To disable this limitation please upgrade version or restart your app!", AppConfig.batchSize+"")+"\n\n"+message)
                .setPositiveButton(("Upgrade"), new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Start Market
                        String appPackageName = getPackageName()+".pro";
                        Uri uri = Uri.parse("market://details?id=" + appPackageName);
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(goToMarket);
                        } catch (Exception e) {
                            // Start Browser
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                        }

                    }
                }).setNegativeButton("No, thanks", new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })).setCancelable(false);
        builder.show();
    }

    /**
     * Each tap appends a space and the emoticon key at that grid position to the status text; the
     * picker has no dismiss in its listener, so several can be added in one visit.
     */
    private void showEmoticonPicker() {
        AlertDialog alert = new AlertDialog.Builder(this).create();
        final GridView gridView = new GridView(UploadActivity.this);
        final EmoticonAdapter adapter = new EmoticonAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setNumColumns(6);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                EmoticonAdapter adapter = (EmoticonAdapter) gridView.getAdapter();
                statusInput.append(" " + adapter.getKey(pos));
            }
        });
        alert.setView(gridView);
        alert.setTitle(null);
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the tag screen: the tags are kept as the users_with value so onCreate can
        // restore them. Code 2 is the camera: the file behind captureUri is scanned into the media
        // store.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String jsonUserWith = data.getStringExtra("users_with");
            appController.putValue("users_with", jsonUserWith);
            taggedUsers = Utils.fromJsonArray(jsonUserWith, User[].class);
            tagButton.setText("Tags: " + taggedUsers.size());
        }
        if (requestCode == 2 && resultCode == RESULT_OK) {
            scanFileAndRefresh(captureUri.getPath());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("captureUri", captureUri);
    }

    /**
     * captureUri is kept in a field, and in the saved state, because onActivityResult needs the
     * file path. The timestamp gives each capture its own name.
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // place where to store camera taken picture
        captureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                "tmp_avatar_" + System.currentTimeMillis() + ".jpg"));
        try {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            // start camera activity
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The completion callback is moved onto the main looper before the all tab reloads its media
     * list and refreshes, since adapter changes belong on the main thread.
     */
    private void scanFileAndRefresh(String path) {
        try {
            MediaScannerConnection.scanFile(UploadActivity.this, new String[] { path }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    allAdapter.loadMediaStore();
                                    allAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });
        } catch (Exception ex) {
            Utils.log("error==>>" + ex.getMessage());
        }
    }

    /* Makes URLSpans within the SpannableStringBuilder clickable */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        // The URLSpan is replaced by a ClickableSpan over the same range and with the same flags,
        // so a tap runs openFolder on the href instead of opening it as a web link.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                String url = span.getURL();
                openFolder(url);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Moves the local tab to a path from a breadcrumb link or a folder list. A '/all' path shows
     * that folder's own photos and an album folder opens directly; other folders list their
     * subfolders in a dialog, and choosing one calls openFolder again. The root and user folders
     * also get an '/all' + path + '/All photos' entry; e.g. '/all/r/u---fb_user---1/All photos' is
     * cut back to '/r/u---fb_user---1'.
     */
    private void openFolder(final String path) {
        final ArrayList<File> folders = new ArrayList<>();
        Utils.listFolders(new File(path), folders);
        File folder = new File(path);
        String name = folder.getName();
        if (path.startsWith("/all")) {
            String fPath = path.substring("/all".length(), path.length() - "/All photos".length());
            localAdapter.setDirectory(new File(fPath));
            localAdapter.notifyDataSetChanged();
            showBreadcrumb(fPath);
            return;
        } else {
            if (path.equals(AppConfig.downloadPath) || name.contains("---fb_user---")) {
                String all = "/all" + path + "/" + "All photos";
                folders.add(new File(all));
            } else if (name.contains("---fb_album---")) {
                localAdapter.setDirectory(new File(path));
                localAdapter.notifyDataSetChanged();
                showBreadcrumb(path);
                return;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        FolderAdapter adapter = new FolderAdapter(this, folders);
        builder.setTitle("").setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AlertDialog alert = (AlertDialog) dialog;
                // In the single-choice list the checked position is the tapped row, which indexes
                // the same folders list the adapter shows.
                int selectedPosition = alert.getListView().getCheckedItemPosition();
                openFolder(folders.get(selectedPosition).getAbsolutePath());
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        Dialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Parses the breadcrumb html and turns every link into an in-app folder link;
     * LinkMovementMethod is what makes those spans respond to taps.
     */
    private void setHtmlText(TextView view, final String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        view.setText(strBuilder);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The trailing "/" makes the last folder produce a link too. Example with downloadPath "/r" and
     * current "/r/a---fb_user---1/b---fb_album---2": links are root, then "a", then "b". The
     * search starts past downloadPath, so the root is never repeated.
     */
    private void showBreadcrumb(String currentPath) {
        if (!currentPath.endsWith("/")) {
            currentPath += "/";
        }
        Utils.log("createHtml==>>" + currentPath);
        int start = AppConfig.downloadPath.length();
        // The root link always comes first, and each link is followed by an arrow.
        String html = String.format("<a href=\"%s\"> %s </a>", AppConfig.downloadPath, "All photos") + "\u27a1";
        // Each next '/' past the root ends one folder prefix, and each prefix becomes a link to
        // that folder.
        int lastPos = currentPath.indexOf("/", start + 1);
        while (lastPos > -1) {
            String urlPath = currentPath.substring(0, lastPos);
            // The shown name keeps only the part before the first marker, e.g. 'a---fb_user---1'
            // shows as 'a'.
            String name = new File(urlPath).getName().split("---fb_album---")[0].split("---fb_user---")[0];
            html += String.format("<a href=\"%s\"> %s </a>", urlPath, name) + "\u27a1";
            lastPos = currentPath.indexOf("/", lastPos + 1);
        }
        setHtmlText(treeText, html);
    }
}
