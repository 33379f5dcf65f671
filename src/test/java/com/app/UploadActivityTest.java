package com.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.adapter.EmoticonAdapter;
import com.app.config.AppConfig;
import com.app.service.AppController;
import com.app.service.TagFriendActivity;
import com.app.service.UploadActivity;
import com.app.stubs.MediaStoreProvider;
import com.app.stubs.SiteServer;
import com.fb.photo.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {
    SiteServer site;
    AppController app;
    ActivityController<UploadActivity> controller;
    UploadActivity upload;
    GridView grid;
    File albumFolder;
    final int batchSize = AppConfig.batchSize;

    @Before
    public void setUp() throws Exception {
        site = TestSupport.startSite();
        app = AppController.getInstance();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        UploadActivity.uploadedCount = 0;
        TestSupport.signIn();
        albumFolder = new File(AppConfig.downloadPath, "Ann Owner---fb_user---100/Holidays---fb_album---402");
        TestSupport.writeJpeg(new File(albumFolder, "f503.jpg"), 40, 30, 1_000_000L);
        TestSupport.writeJpeg(new File(albumFolder, "f504.jpg"), 40, 30, 2_000_000L);
        TestSupport.writeJpeg(new File(AppConfig.downloadPath, "top.jpg"), 40, 30, 3_000_000L);
        TestSupport.writeJpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/camera.jpg"), 40, 30, 4_000_000L);
        controller = Robolectric.buildActivity(UploadActivity.class).setup();
        upload = controller.get();
        grid = upload.findViewById(R.id.photo_grid);
        // folders (30), then privacy choices (28)
        TestSupport.waitFor(() -> app.getPrivacyChoices().size() == 3);
    }

    @After
    public void tearDown() {
        AppConfig.batchSize = batchSize;
        TestSupport.stopSite(site);
    }

    View cell(int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    String text(int id) {
        return ((TextView) upload.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the row of a folder picker whose title is the name. */
    static void pickFolder(String name) {
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((TextView) adapter.getView(i, null, list).findViewById(R.id.title)).getText().toString().equals(name)) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        fail("no folder " + name);
    }

    String siteJson(String path) throws Exception {
        try (Scanner scanner = new Scanner(new URL(site.address() + path).openStream(), "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    @Test
    public void downloadedTreeThroughAccountAndAlbumFoldersAndTheAllTab() {
        assertEquals(3, grid.getAdapter().getCount());
        TextView tree = upload.findViewById(R.id.tree);
        ClickableSpan[] links = ((Spanned) tree.getText()).getSpans(0, tree.length(), ClickableSpan.class);
        links[0].onClick(tree);
        pickFolder("Ann Owner");
        pickFolder("Holidays");
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("All photos ➡ Ann Owner ➡ Holidays ➡", tree.getText().toString().replaceAll(" +", " ").trim());

        upload.findViewById(R.id.all_tv).performClick();
        assertEquals(View.GONE, tree.getVisibility());
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void freeLimitEmoticonAndClear() {
        AppConfig.batchSize = 2;
        cell(0).performClick();
        cell(1).performClick();
        assertEquals("Photos: 2", text(R.id.btn_photos));
        cell(2).performClick();
        assertEquals("Photos: 2", text(R.id.btn_photos));
        String message = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("limited to upload max " + AppConfig.batchSize));

        upload.findViewById(R.id.emoticon).performClick();
        GridView emoticons = (GridView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        emoticons.performItemClick(null, 3, 0);
        assertEquals(" " + ((EmoticonAdapter) emoticons.getAdapter()).getKey(3), text(R.id.status));
        upload.findViewById(R.id.clear).performClick();
        assertEquals("", text(R.id.status));
    }

    @Test
    public void taggedFriendsComeBackAsTags() throws Exception {
        upload.findViewById(R.id.btn_tag).performClick();
        TestSupport.waitFor(() -> shadowOf(upload).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(upload).getNextStartedActivityForResult().intent;
        TagFriendActivity tag = Robolectric.buildActivity(TagFriendActivity.class, request).setup().get();
        ListView friends = tag.findViewById(R.id.list);
        assertEquals(3, friends.getAdapter().getCount());
        ((EditText) tag.findViewById(R.id.filter)).setText("CARLA");
        assertEquals(1, friends.getAdapter().getCount());
        friends.getAdapter().getView(0, null, friends).performClick();
        tag.findViewById(R.id.done).performClick();
        assertTrue(tag.isFinishing());

        shadowOf(upload).receiveResult(request, Activity.RESULT_OK, shadowOf(tag).getResultIntent());
        assertEquals("Tags: 1", text(R.id.btn_tag));
    }

    @Test
    public void longPressOnlyOpensOptionsAndRemovingASelectedPhotoDeselectsIt() throws Exception {
        idle();
        View first = grid.getChildAt(0);
        // the thumbnails are in, so no layout pass falls inside the press
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView thumb = grid.getChildAt(i).findViewById(R.id.icon);
            TestSupport.waitFor(() -> thumb.getDrawable() != null);
        }
        first.performClick();
        assertEquals("Photos: 1", text(R.id.btn_photos));
        TestSupport.longPress(first);
        assertEquals("Photos: 1", text(R.id.btn_photos));

        choose(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(albumFolder, "f503.jpg").exists());
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Photos: 0", text(R.id.btn_photos));
    }

    @Test
    public void aPhotoTakenWhileTheScreenIsMadeAgainIsScanned() throws Exception {
        upload.findViewById(R.id.camera).performClick();
        Intent request = shadowOf(upload).getNextStartedActivityForResult().intent;
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        upload = controller.recreate().get();
        shadowOf(upload).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(output.getPath()));
    }

    @Test
    public void withNoAlbumChosenTheUploadAsksForOne() throws Exception {
        // as for an account that has no mobile uploads album
        app.setCurrentFolder(null);
        cell(0).performClick();
        upload.findViewById(R.id.start_upload).performClick();
        TestSupport.waitFor(() -> "Please choose an album!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        openAlbumPicker();
        pickerRow(1).performClick();
        upload.findViewById(R.id.start_upload).performClick();
        TestSupport.waitFor(() -> "Upload successful!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(siteJson("/photos?album=402").contains("/photo/900\""));
    }

    void openAlbumPicker() {
        upload.findViewById(R.id.btn_album).performClick();
    }

    View pickerRow(int position) {
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        return list.getAdapter().getView(position, null, list);
    }

    static void choose(int item) {
        DownloadedActivityTest.choose(ShadowAlertDialog.getLatestAlertDialog(), item);
    }

    @Test
    public void chooseCreateAndDeleteAlbums() throws Exception {
        assertEquals("Mobile Uploads", text(R.id.btn_album));
        openAlbumPicker();
        pickerRow(1).performClick();
        assertEquals("Holidays", text(R.id.btn_album));

        openAlbumPicker();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Dialog form = ShadowDialog.getLatestDialog();
        TextView privacy = form.findViewById(R.id.privacy);
        assertEquals("Public", privacy.getText().toString());
        privacy.performClick();
        choose(1);
        assertEquals("Friends", privacy.getText().toString());
        ((EditText) form.findViewById(R.id.title)).setText("Party");
        form.findViewById(R.id.create).performClick();
        TestSupport.waitFor(() -> text(R.id.btn_album).equals("Party"));
        assertTrue(siteJson("/upload-albums").contains("\"name\":\"Party\",\"privacyId\":40"));

        openAlbumPicker();
        pickerRow(2).findViewById(R.id.edit).performClick();
        choose(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> app.getFolders().size() == 2);
        assertEquals("Mobile Uploads", text(R.id.btn_album));
        assertFalse(siteJson("/upload-albums").contains("Party"));
    }

    @Test
    public void editIsForProOnly() throws Exception {
        openAlbumPicker();
        pickerRow(1).findViewById(R.id.edit).performClick();
        choose(0);
        String message = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("upgrade"));

        app.setPro(true);
        openAlbumPicker();
        pickerRow(1).findViewById(R.id.edit).performClick();
        choose(0);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.description) != null);
        Dialog form = ShadowDialog.getLatestDialog();
        assertEquals("Summer by the sea", ((TextView) form.findViewById(R.id.description)).getText().toString());
        ((EditText) form.findViewById(R.id.title)).setText("Sea 2026");
        form.findViewById(R.id.create).performClick();
        TestSupport.waitFor(() -> app.getFolders().get(1).getName().equals("Sea 2026"));
        assertTrue(siteJson("/upload-albums").contains("\"name\":\"Sea 2026\""));
    }

    @Test
    public void uploadResumesAfterTheLineDropsDuringTheSecondPhoto() throws Exception {
        cell(0).performClick();
        cell(1).performClick();
        cell(2).performClick();
        ((EditText) upload.findViewById(R.id.status)).setText("Back home");
        String address = AppConfig.mobileDomain;
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // the line drops once the first photo is up, before the second one is sent
        int[] replies = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("type_of_cmd", 0) == 10029 && replies[0]++ == 0) {
                    AppConfig.mobileDomain = "http://127.0.0.1:" + closedPort;
                }
            }
        }, new IntentFilter("communicate"));
        upload.findViewById(R.id.start_upload).performClick();
        View retry = upload.findViewById(R.id.cover_retry);
        TestSupport.waitFor(() -> retry.getVisibility() == View.VISIBLE);

        AppConfig.mobileDomain = address;
        upload.findViewById(R.id.tv_retry).performClick();
        TestSupport.waitFor(() -> "Upload successful!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Photos: ", text(R.id.btn_photos));
        String listed = siteJson("/photos?album=401");
        // each photo went up once (900, 901, 902) and was published once
        assertTrue(listed, listed.contains("/photo/900\"") && listed.contains("/photo/902\"") && !listed.contains("/photo/903"));
        assertTrue(listed, listed.contains("\"status\":\"Back home\""));
    }
}
