/*
 * Runs the app's main screen as a small state machine over four levels, swapping one list, one
 * grid and their headers instead of opening new screens. Every data request goes out as a local
 * broadcast tagged with a new id, and commandReceiver accepts only the reply carrying the id of
 * the latest request, so switching levels silently drops stale answers. Downloads use the same
 * channel: each selected photo either already has its full-size address or asks for it first, then
 * goes to DownloadTask on a single worker, and onPhotoDownloaded advances the queue.
 */
package com.app.service;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.adapter.EntryAdapter;
import com.app.adapter.MoreRowAdapter;
import com.app.adapter.SearchAdapter;
import com.app.adapter.SelectableAdapter;
import com.app.callback.PhotoCallback;
import com.app.model.MediaIndex;
import com.app.model.Photo;
import com.app.model.User;
import com.app.permission.PermissionCallback;
import com.app.permission.PermissionHelper;
import com.app.utils.Utils;
import com.fb.photo.pro.R;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The hub: the account's entries, then lists of people, groups and pages, their albums and an
 * album's photos, which can be viewed and downloaded. Back goes up one level.
 */
public class MainActivity extends BaseActivity implements PhotoCallback {
    /**
     * Level values; onBackPressed and showLevel compare against them, and level holds the current
     * one.
     */
    static final int HOME = 0, USERS = 1, ALBUMS = 2, PHOTOS = 3;
    int level = HOME;
    /**
     * The command last used to fill the users level: 5 Friends, 1 Groups, 2 Pages, 3 Search, as
     * titleFor maps them; it also picks which input showLevel shows.
     */
    int usersCommand;
    /**
     * True when albums were reached from a users list, so Back returns to that list instead of
     * home.
     */
    boolean albumsFromUsers;
    /**
     * Set when the screen opened straight on albums with command 6; Back from albums or users then
     * leaves the screen instead of going home.
     */
    boolean startedOnAlbums;

    ListView listView;
    GridView gridView;
    EditText filterInput;
    EditText queryInput;
    TextView titleView;
    TextView selectedCountView;
    ImageView avatarView;
    LinearLayout adContainer;
    BaseAdapter usersAdapter;
    SelectableAdapter photoAdapter;
    /**
     * Photos picked in the grid; replaced by the adapter's list in onSelectionChanged and shrunk
     * as downloads succeed.
     */
    ArrayList<Photo> selected = new ArrayList<>();

    /**
     * Id of the latest request; only replies carrying it are handled, and it is 0 after showLevel
     * until the next request.
     */
    long lastCommandId;
    /**
     * Command and value of the latest request, resent unchanged by the retry button.
     */
    int lastCommand;
    String lastValue;

    /**
     * Photos still to download; it is its own copy of the selection, so removing finished photos
     * from selected leaves it untouched.
     */
    ArrayList<Photo> downloadQueue = new ArrayList<>();
    boolean downloading;
    int downloadTotal;
    int downloadDone;
    /**
     * Counters for the progress text and the final toast: for example, 3 queued with one failure
     * ends at downloadDone 3, downloadSaved 2 and "Downloaded 2/3 photos".
     */
    int downloadSaved;
    ProgressDialog progressDialog;
    /**
     * One thread runs the DownloadTask jobs in the order they are submitted.
     */
    final ExecutorService downloadWorker = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appController = AppController.getInstance();
        adContainer = (LinearLayout) findViewById(R.id.layad);
        listView = (ListView) findViewById(R.id.list);
        gridView = (GridView) findViewById(R.id.grid);
        filterInput = (EditText) findViewById(R.id.filter);
        queryInput = (EditText) findViewById(R.id.query);
        titleView = (TextView) findViewById(R.id.title);
        selectedCountView = (TextView) findViewById(R.id.selected_count);
        avatarView = (ImageView) findViewById(R.id.avatar);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAvatar();
            }
        });
        // Filtering applies only to an EntryAdapter; search results use SearchAdapter and ignore
        // the filter input.
        onTextChange(filterInput, new Runnable() {
            @Override
            public void run() {
                if (usersAdapter instanceof EntryAdapter) {
                    ((EntryAdapter) usersAdapter).setFilter(filterInput.getText().toString());
                }
            }
        });
        // Each search button sets the kind and the stored query on AppController and sends command
        // 3 with the trimmed text; the kinds and kindViews arrays pair up by index.
        String[] kinds = {"people", "pages", "groups"};
        int[] kindViews = {R.id.search_people, R.id.search_pages, R.id.search_groups};
        for (int i = 0; i < kinds.length; i++) {
            final String kind = kinds[i];
            findViewById(kindViews[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appController.setUserType(kind);
                    appController.setLastQuery(queryInput.getText().toString().trim());
                    sendCommand(3, appController.getLastQuery());
                }
            });
        }
        findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload();
            }
        });
        // Opened with command 6, the screen starts on the active account's albums, and Back from
        // there leaves the screen.
        if (getIntent().getIntExtra("type_of_cmd", 0) == 6) {
            startedOnAlbums = true;
            showAlbums(appController.getActiveAccount());
        } else {
            showHome();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (level == HOME) {
            // another screen (Top pages) may have made one of its accounts the active one
            appController.setActiveAccount(appController.getAccount());
        }
        appController.addBannerTo(adContainer);
        appController.registerBroadcast(this, commandReceiver);
    }

    private void sendCommand(int type, String value) {
        lastCommand = type;
        lastValue = value;
        // nanoTime gives each request a new id, so a reply to an older request no longer matches.
        lastCommandId = System.nanoTime();
        // During a download the progress dialog is already showing, so the loading cover is left
        // as it is.
        if (!downloading) {
            showLoadingStatus();
        }
        Intent intent = new Intent("communicate");
        intent.putExtra("type_of_cmd", type);
        intent.putExtra("value_of_cmd", value);
        intent.putExtra("id_of_cmd", lastCommandId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Shows the list (or, for photos, the grid) of a level with the header for it. */
    private void showLevel(int level, String title, User headerAccount) {
        this.level = level;
        // a reply to what an earlier level asked for is no longer shown
        lastCommandId = 0;
        titleView.setText(title);
        if (headerAccount != null && headerAccount.getAvatar() != null) {
            avatarView.setVisibility(View.VISIBLE);
            Picasso.with(this).load(headerAccount.getAvatar()).placeholder(R.drawable.ic_album).into(avatarView);
        } else {
            avatarView.setVisibility(View.GONE);
        }
        boolean users = level == USERS;
        // The filter box shows only for Friends (5), and the search bar only for Search (3).
        filterInput.setVisibility(users && usersCommand == 5 ? View.VISIBLE : View.GONE);
        findViewById(R.id.search_bar).setVisibility(users && usersCommand == 3 ? View.VISIBLE : View.GONE);
        listView.setVisibility(level == PHOTOS ? View.GONE : View.VISIBLE);
        gridView.setVisibility(level == PHOTOS ? View.VISIBLE : View.GONE);
        findViewById(R.id.download_bar).setVisibility(level == PHOTOS ? View.VISIBLE : View.GONE);
        // Each level starts uncovered; callers that send a request call showLevel first, because
        // sendCommand then sets the new id and the loading cover, which this reset would otherwise
        // wipe.
        hideStatusCover();
    }

    /**
     * Builds a menu entry whose id onUserSelected switches on.
     */
    private static User entry(String id, String name) {
        User user = new User(id);
        user.setDisplayName(name);
        return user;
    }

    private void showHome() {
        User account = appController.getAccount();
        appController.setActiveAccount(account);
        ArrayList<User> entries = new ArrayList<>();
        // These ids must match the cases in onUserSelected; an entry with an unmatched id falls
        // through to the album and photo branch.
        entries.add(entry("1113", "Friends"));
        entries.add(entry("1114", "Groups"));
        entries.add(entry("1115", "Pages"));
        entries.add(entry("1117", "Search"));
        entries.add(entry("1123", "My albums"));
        entries.add(entry("1122", "Top pages"));
        entries.add(entry("1121", "Upload photos"));
        entries.add(entry("1118", "Downloaded photos"));
        entries.add(entry("1120", "Report a bug"));
        // The pro entry appears only when appController.isPro() is false.
        if (!appController.isPro()) {
            entries.add(entry("1124", "Pro version"));
        }
        listView.setAdapter(new EntryAdapter(this, entries));
        // getAccount must not return null here, since its display name is used for the title.
        showLevel(HOME, account.getDisplayName(), account);
    }

    private void showUsers(int command, String title) {
        usersCommand = command;
        // Clearing the filter fires the text watcher while usersAdapter still holds the previous
        // list's adapter.
        filterInput.setText("");
        // Starts with an empty adapter so the level shows at once, and the reply replaces it;
        // Search (3) sends nothing until a kind button is pressed.
        usersAdapter = command == 3 ? new SearchAdapter(this, new ArrayList<User>()) : new EntryAdapter(this, new ArrayList<User>());
        listView.setAdapter(usersAdapter);
        showLevel(USERS, title, null);
        if (command != 3) {
            sendCommand(command, null);
        }
    }

    private void showAlbums(User owner) {
        appController.setActiveAccount(owner);
        showLevel(ALBUMS, owner.getDisplayName(), owner);
        // Albums the owner already holds are shown without a request; otherwise the list is
        // emptied and command 6 fetches them.
        if (owner.getAlbums().isEmpty()) {
            listView.setAdapter(null);
            sendCommand(6, null);
        } else {
            listView.setAdapter(new EntryAdapter(this, owner.getAlbums()));
        }
    }

    private void showPhotos(User album) {
        // Command 7 carries no value; the album is passed only through setPendingAccount.
        appController.setPendingAccount(album);
        // There is a new, empty selection and no grid adapter until the reply arrives;
        // startDownload on an empty selection only shows a toast.
        selected = new ArrayList<>();
        photoAdapter = null;
        gridView.setAdapter(null);
        showLevel(PHOTOS, album.getDisplayName(), null);
        updateSelectedCount();
        sendCommand(7, null);
    }

    @Override
    public void onUserSelected(User user) {
        // At home, each fixed entry id picks its action; any other item falls through to the type
        // test below.
        if (level == HOME) {
            switch (user.getId()) {
                case "1113":
                    showUsers(5, user.getDisplayName());
                    return;
                case "1114":
                    showUsers(1, user.getDisplayName());
                    return;
                case "1115":
                    showUsers(2, user.getDisplayName());
                    return;
                case "1117":
                    showUsers(3, user.getDisplayName());
                    return;
                case "1123":
                    albumsFromUsers = false;
                    showAlbums(appController.getAccount());
                    return;
                case "1122":
                    startActivity(new Intent(this, TopPageActivity.class));
                    return;
                case "1121":
                    startActivity(new Intent(this, UploadActivity.class));
                    return;
                case "1118":
                    startActivity(new Intent(this, DownloadedActivity.class));
                    return;
                case "1120":
                    appController.uploadBugData(this);
                    return;
                case "1124":
                    showProDialog();
                    return;
            }
        }
        // Type 3 is an album, so its photos open; any other type is an owner whose albums open.
        if (user.getType() == 3) {
            showPhotos(user);
        } else {
            albumsFromUsers = true;
            showAlbums(user);
        }
    }

    @Override
    public void onSelectionChanged(ArrayList<Photo> selected) {
        this.selected = selected;
        updateSelectedCount();
    }

    private void updateSelectedCount() {
        // For example, two picked photos show "Selected: 2".
        selectedCountView.setText("Selected: " + selected.size());
    }

    @Override
    public void onPhotoClicked(ArrayList<Photo> photos, int position) {
        Intent intent = new Intent(this, ViewPagerActivity.class);
        // The photos go into the intent as JSON text, along with the tapped index.
        intent.putExtra("list", Utils.toJson(photos));
        intent.putExtra("position", position);
        startActivity(intent);
    }

    private void openAvatar() {
        User account = appController.getActiveAccount();
        if (account != null && account.getAvatar() != null) {
            // The account is passed through setPendingAccount, and its avatar address goes in the
            // intent.
            appController.setPendingAccount(account);
            Intent intent = new Intent(this, ZoomActivity.class);
            intent.putExtra("value_of_cmd", account.getAvatar());
            startActivity(intent);
        }
    }

    private void startDownload() {
        if (selected.isEmpty()) {
            Utils.showToast(this, "No selected photo!");
            return;
        }
        // Writing to shared storage needs this permission; on denial the settings prompt tells the
        // user how to allow it.
        final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        PermissionHelper.getInstance().requestPermissions(this, permissions, new PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                // Copies the selection, because onPhotoDownloaded removes finished photos from
                // selected, and that must not shrink the queue being walked.
                downloadQueue = new ArrayList<>(selected);
                downloadTotal = downloadQueue.size();
                downloadDone = 0;
                downloadSaved = 0;
                downloading = true;
                progressDialog = new ProgressDialog(MainActivity.this);
                // The dialog can't be dismissed by Back or by outside taps, so only the Cancel
                // button stops the run.
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Downloading: 0/" + downloadTotal);
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelDownload();
                    }
                });
                progressDialog.show();
                downloadNext();
            }

            @Override
            public void onPermissionDenied() {
                showPermissionDialog();
            }
        });
    }

    /** One photo at a time: its full-size address first (14), then the file (DownloadTask). */
    private void downloadNext() {
        if (!downloading) {
            return;
        }
        // An empty queue ends the run and reports saved photos over the total.
        if (downloadQueue.isEmpty()) {
            downloading = false;
            progressDialog.dismiss();
            Utils.showToast(this, "Downloaded " + downloadSaved + "/" + downloadTotal + " photos");
            return;
        }
        // Takes photos from the front, so they download in selection order.
        Photo photo = downloadQueue.remove(0);
        // A known full-size address goes straight to the worker; otherwise command 14 asks for it,
        // and reply 10014 starts the task.
        if (photo.getFullUrl() != null) {
            downloadWorker.execute(new DownloadTask(this, photo));
        } else {
            sendCommand(14, Utils.toJson(photo));
        }
    }

    private void cancelDownload() {
        // Clearing the flag makes downloadNext return at once and turns off the download branch of
        // the receiver.
        downloading = false;
        downloadQueue.clear();
        // Sending 23 also replaces lastCommandId, so a late reply for the photo in flight is
        // dropped; since downloading is already false, sendCommand shows the loading cover here,
        // so hideStatusCover follows.
        sendCommand(23, null);
        progressDialog.dismiss();
        hideStatusCover();
    }

    @Override
    public void onPhotoDownloaded(Photo photo, boolean success) {
        // Counts every finished photo, failed ones included; only saved ones leave the selection.
        downloadDone++;
        if (success) {
            downloadSaved++;
            photoAdapter.deselect(photo);
            // remove matches by url through Photo.equals, so a copy rebuilt from a reply still
            // finds its entry.
            selected.remove(photo);
            updateSelectedCount();
        }
        progressDialog.setMessage("Downloading: " + downloadDone + "/" + downloadTotal);
        downloadNext();
    }

    @Override
    public boolean isDownloading() {
        return downloading;
    }

    private void showProDialog() {
        ArrayList<MediaIndex> rows = new ArrayList<>();
        rows.add(new MediaIndex(R.drawable.ic_pro, "<b>Pro version</b>"));
        rows.add(new MediaIndex(R.drawable.ic_download, "No ads"));
        rows.add(new MediaIndex(R.drawable.ic_upload, "Upload without limit"));
        rows.add(new MediaIndex(R.drawable.my_albums, "Edit albums"));
        new AlertDialog.Builder(this)
                .setAdapter(new MoreRowAdapter(this, rows), null)
                .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The paid app's package is this package name plus ".pro".
                        String appPackageName = getPackageName() + ".pro";
                        try {
                            // If no app handles the store scheme, startActivity throws and the
                            // store's web page opens instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (Exception e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                })
                .setNegativeButton("No, thanks", null)
                .show();
    }

    @Override
    public void onBackPressed() {
        // Back steps up one level: photos to albums, albums to users or home, users to home; when
        // the screen started on albums, Back from albums or users leaves it.
        if (level == PHOTOS) {
            // The active account is still the albums' owner, because showPhotos sets only the
            // pending account.
            showAlbums(appController.getActiveAccount());
        } else if (level == ALBUMS && albumsFromUsers && !startedOnAlbums) {
            // The kept users adapter is put back, so the list returns without a new request.
            listView.setAdapter(usersAdapter);
            showLevel(USERS, titleFor(usersCommand), null);
        } else if ((level == ALBUMS || level == USERS) && !startedOnAlbums) {
            showHome();
        } else {
            super.onBackPressed();
        }
    }

    private static String titleFor(int command) {
        // Any command other than 5, 1 or 2 is titled Search.
        return command == 5 ? "Friends" : command == 1 ? "Groups" : command == 2 ? "Pages" : "Search";
    }

    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies carry their command plus 10000, so 10007 becomes 7; anything below 10000, or
            // a missing type, gives a negative value and is skipped.
            int type = intent.getIntExtra("type_of_cmd", -1) - 10000;
            // Only the reply to the latest request is handled; a missing id reads as -1.
            if (type < 0 || intent.getLongExtra("id_of_cmd", -1) != lastCommandId) {
                return;
            }
            String value = intent.getStringExtra("value_of_cmd");
            try {
                // A value that isn't a JSON object, or that lacks a key read below, throws into
                // the catch and is only logged.
                JSONObject json = new JSONObject(value);
                // While downloading, these four answer the photo in flight: 14 starts the file
                // download with the returned photo, and the others count the photo as failed and
                // move on.
                if (downloading && (type == 14 || type == 15 || type == 19 || type == 25)) {
                    Photo photo = (Photo) Utils.fromJson(json.getString("photo"), Photo.class);
                    if (type == 14) {
                        downloadWorker.execute(new DownloadTask(MainActivity.this, photo));
                    } else {
                        onPhotoDownloaded(photo, false);
                    }
                    return;
                }
                // Any other reply clears the cover before it fills the current level.
                hideStatusCover();
                switch (type) {
                    case 1:
                    case 2:
                    case 3:
                    case 5: {
                        ArrayList<User> users = Utils.fromJsonArray(json.getString("data"), User[].class);
                        usersAdapter = type == 3 ? new SearchAdapter(MainActivity.this, users) : new EntryAdapter(MainActivity.this, users);
                        listView.setAdapter(usersAdapter);
                        // A filter typed before the list arrived is applied to the new adapter.
                        if (type == 5) {
                            ((EntryAdapter) usersAdapter).setFilter(filterInput.getText().toString());
                        }
                        // An empty reply still replaces the adapter and then shows the not-found
                        // cover over it.
                        if (users.isEmpty()) {
                            showNotFoundStatus();
                        }
                        break;
                    }
                    case 6: {
                        ArrayList<User> albums = Utils.fromJsonArray(json.getString("data"), User[].class);
                        // An empty album list keeps the null adapter that showAlbums set and shows
                        // not found.
                        if (albums.isEmpty()) {
                            showNotFoundStatus();
                        } else {
                            listView.setAdapter(new EntryAdapter(MainActivity.this, albums));
                        }
                        break;
                    }
                    case 7: {
                        ArrayList<Photo> photos = Utils.fromJsonArray(json.getString("data"), Photo[].class);
                        // onPhotoDownloaded deselects saved photos on this adapter.
                        photoAdapter = new SelectableAdapter(MainActivity.this, photos);
                        gridView.setAdapter(photoAdapter);
                        if (photos.isEmpty()) {
                            showNotFoundStatus();
                        }
                        break;
                    }
                    // Outside a download, 15 and 25 offer a retry that resends the last command
                    // and value; 19 is ignored then.
                    case 15:
                    case 25:
                        showRetryStatus(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendCommand(lastCommand, lastValue);
                            }
                        });
                        break;
                }
            } catch (Exception ex) {
                // Failures are only logged, so the screen keeps whatever cover it had when the
                // error happened.
                Utils.log("MainActivity reply " + type + ": " + ex.getMessage());
            }
        }
    };
}
