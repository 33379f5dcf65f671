/*
 * Exercises MainActivity against a local SiteServer. Each test signs in, builds the home screen
 * and walks its list of User rows to check lists, filters, search, top pages, album photos,
 * downloads, bug reports, the pro dialog and error covers. The helpers read the shown rows, wait
 * until they match, tap a row by name and open the Holidays album. PhotoScreensTest drives these
 * helpers through its own instance, so the fields and the setUp order are shared state.
 * DownloadTask is also run directly, with a host that reports a cancel after its first check.
 */
package com.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.adapter.MoreRowAdapter;
import com.app.config.AppConfig;
import com.app.model.Photo;
import com.app.model.User;
import com.app.service.AppController;
import com.app.service.DownloadTask;
import com.app.service.MainActivity;
import com.app.service.TopPageActivity;
import com.app.service.ViewPagerActivity;
import com.app.service.ZoomActivity;
import com.app.stubs.SiteServer;
import com.app.utils.FileUtils;
import com.app.utils.Utils;
import com.fb.photo.pro.R;

import net.lingala.zip4j.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    SiteServer site;
    AppController app;
    ActivityController<MainActivity> home;
    MainActivity main;
    ListView list;

    @Before
    public void setUp() throws Exception {
        // The site runs before signIn and before the activity is built, so the home screen comes
        // up already signed in; the title then shows the account name.
        site = TestSupport.startSite();
        app = AppController.getInstance();
        TestSupport.signIn();
        home = Robolectric.buildActivity(MainActivity.class).setup();
        main = home.get();
        list = main.findViewById(R.id.list);
    }

    @After
    public void tearDown() {
        TestSupport.stopSite(site);
    }

    /**
     * Every item is cast to User, so the adapter must hold only User rows. While the adapter is
     * still null the result is an empty list rather than an exception, which lets waitFor poll
     * early.
     */
    static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((User) list.getAdapter().getItem(i)).getDisplayName());
        }
        return names;
    }

    /**
     * Waits until the rows equal names in order. If the wait gives up, its AssertionError is
     * replaced by an assertEquals failure that prints the expected and actual rows.
     */
    void waitForRows(String... names) throws InterruptedException {
        try {
            TestSupport.waitFor(() -> rows(list).equals(Arrays.asList(names)));
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(names), rows(list));
        }
    }

    /**
     * Builds a fresh row view from the adapter instead of using a child of the list, so it works
     * whether or not the list has laid out its children; the click runs the listener that the
     * adapter sets on the row.
     */
    void tap(String name) {
        int index = rows(list).indexOf(name);
        list.getAdapter().getView(index, null, list).performClick();
    }

    /**
     * Home, then My albums, then Holidays, then a wait until the grid holds the album's three
     * photos. The selection and download tests start from this state.
     */
    void openHolidays() throws Exception {
        tap("My albums");
        waitForRows("Mobile Uploads", "Holidays");
        tap("Holidays");
        GridView grid = main.findViewById(R.id.grid);
        TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
    }

    /**
     * Like tap, this builds a new cell for the position instead of reading a laid-out child.
     */
    View cell(int position) {
        GridView grid = main.findViewById(R.id.grid);
        return grid.getAdapter().getView(position, null, grid);
    }

    @Test
    public void homeListsEntriesAndBackGoesUpOneLevel() throws Exception {
        // The ten home entries in order; the header title is the signed-in account's display name.
        waitForRows("Friends", "Groups", "Pages", "Search", "My albums", "Top pages", "Upload photos",
                "Downloaded photos", "Report a bug", "Pro version");
        assertEquals("Ann Owner", ((TextView) main.findViewById(R.id.title)).getText().toString());
        tap("Groups");
        waitForRows("Mountain Hikers", "Book Club");
        tap("Mountain Hikers");
        waitForRows("Trail Photos");
        // Each back press goes up one level: from Trail Photos to the groups, then from the groups
        // to home. At home the press finishes the activity.
        main.onBackPressed();
        waitForRows("Mountain Hikers", "Book Club");
        main.onBackPressed();
        assertEquals(10, rows(list).size());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aReplyForALevelTheUserLeftDoesNotChangeTheList() throws Exception {
        // A one-element array lets the anonymous receiver set the flag; |= keeps it true once set.
        boolean[] replied = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The reply this test waits for is a "communicate" local broadcast whose
                // type_of_cmd is 10001.
                replied[0] |= intent.getIntExtra("type_of_cmd", 0) == 10001;
            }
        }, new IntentFilter("communicate"));
        // Groups is left before its reply arrives, and the test waits for that reply. The home
        // list must still hold its ten entries, so a late reply for a level the user left is
        // ignored.
        tap("Groups");
        main.onBackPressed();
        TestSupport.waitFor(() -> replied[0]);
        assertEquals(10, rows(list).size());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void friendsFilterAgainstAllFriendsAndOwnPages() throws Exception {
        tap("Friends");
        EditText filter = main.findViewById(R.id.filter);
        assertEquals(View.VISIBLE, filter.getVisibility());
        // typed while the friends are loading
        filter.setText("AR");
        waitForRows("Carla Diaz");
        filter.setText("o");
        waitForRows("Bob Stone", "Dan Brown");
    }

    @Test
    public void searchByQueryAndKind() throws Exception {
        tap("Search");
        ((EditText) main.findViewById(R.id.query)).setText("a");
        // The button picks the kind of search; after a pages search the app's user type is
        // "pages".
        main.findViewById(R.id.search_pages).performClick();
        waitForRows("Corner Cafe", "Jazz Night", "Noodle Bar");
        assertEquals("pages", app.getUserType());
        ((EditText) main.findViewById(R.id.query)).setText("bo");
        main.findViewById(R.id.search_people).performClick();
        waitForRows("Bob Stone");
    }

    @Test
    public void topPagesByCategoryAndNameOpenTheirAlbums() throws Exception {
        tap("Top pages");
        // Top pages opens its own activity; the queued Intent builds TopPageActivity, whose grid
        // fills with four pages.
        Intent intent = shadowOf(main).getNextStartedActivity();
        TopPageActivity top = Robolectric.buildActivity(TopPageActivity.class, intent).setup().get();
        GridView grid = top.findViewById(R.id.grid);
        TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
        // the page's picture by id, from the stand-in (128 px wide, not the 32 px placeholder)
        ImageView icon = grid.getAdapter().getView(0, null, grid).findViewById(R.id.icon);
        TestSupport.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 128);
        Spinner sort = top.findViewById(R.id.sort);
        // Selection 1 is "Food". Idling runs the selection callback, which narrows the grid to 2
        // pages.
        sort.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Food", sort.getSelectedItem());
        assertEquals(2, grid.getAdapter().getCount());
        ((EditText) top.findViewById(R.id.filter)).setText("CAFE");
        assertEquals(1, grid.getAdapter().getCount());

        grid.getAdapter().getView(0, null, grid).performClick();
        Intent albums = shadowOf(top).getNextStartedActivity();
        // Tapping a page starts MainActivity with type_of_cmd 6. A new instance built from that
        // Intent lists the page's albums ("Menu") and makes Corner Cafe the active account.
        assertEquals(6, albums.getIntExtra("type_of_cmd", 0));
        main = Robolectric.buildActivity(MainActivity.class, albums).setup().get();
        list = main.findViewById(R.id.list);
        waitForRows("Menu");
        assertEquals("Corner Cafe", app.getActiveAccount().getDisplayName());

        // back at home, the header's avatar is the signed-in account's
        main = home.pause().resume().get();
        main.findViewById(R.id.avatar).performClick();
        assertEquals(app.getAccount().getAvatar(), shadowOf(main).getNextStartedActivity().getStringExtra("value_of_cmd"));
    }

    @Test
    public void albumPhotosSelectViewAndZoomTheAvatar() throws Exception {
        openHolidays();
        // The select view on a cell toggles selection; two selected cells show "Selected: 2".
        cell(0).findViewById(R.id.select).performClick();
        cell(2).findViewById(R.id.select).performClick();
        assertEquals("Selected: 2", ((TextView) main.findViewById(R.id.selected_count)).getText().toString());

        // A tap on the cell itself opens the pager with the album's three photos as JSON under
        // "list" and the tapped index 1.
        cell(1).performClick();
        Intent pager = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewPagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(3, Utils.fromJsonArray(pager.getStringExtra("list"), Photo[].class).size());
        assertEquals(1, pager.getIntExtra("position", -1));

        // Back from the photo grid returns to the album list. The avatar then opens ZoomActivity
        // with the account's avatar, and the pending account becomes the signed-in account.
        main.onBackPressed();
        waitForRows("Mobile Uploads", "Holidays");
        main.findViewById(R.id.avatar).performClick();
        Intent zoom = shadowOf(main).getNextStartedActivity();
        assertEquals(ZoomActivity.class.getName(), zoom.getComponent().getClassName());
        assertEquals(app.getAccount().getAvatar(), zoom.getStringExtra("value_of_cmd"));
        assertSame(app.getAccount(), app.getPendingAccount());
    }

    @Test
    public void downloadSavesSelectedPhotosIntoTheAlbumsFolder() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openHolidays();
        cell(0).findViewById(R.id.select).performClick();
        cell(1).findViewById(R.id.select).performClick();
        main.findViewById(R.id.download).performClick();
        // isDownloading is true right after the click and turns false once the selected photos are
        // handled, which is what the test polls.
        assertTrue(main.isDownloading());
        TestSupport.waitFor(() -> !main.isDownloading());
        // Files are saved under nested folders: name---fb_user---id, then album---fb_album---id,
        // here account 100 and album 402. Only the two selected photos appear, and the selection
        // count goes back to 0.
        File album = new File(AppConfig.downloadPath, "Ann Owner---fb_user---100/Holidays---fb_album---402");
        assertEquals(Arrays.asList("f503.jpg", "f504.jpg"), sorted(album.list()));
        assertEquals("Selected: 0", ((TextView) main.findViewById(R.id.selected_count)).getText().toString());
    }

    /**
     * File.list gives no order, so the names are sorted in natural order (null comparator) before
     * comparing.
     */
    static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        list.sort(null);
        return list;
    }

    /** A host whose download is cancelled after the first chunk. */
    static class CancellingHost extends android.content.ContextWrapper implements com.app.callback.PhotoCallback {
        int checks;
        Boolean result;

        CancellingHost() {
            super(AppController.getInstance());
        }

        public boolean isDownloading() {
            // True only when checks was 0, that is on the first call; checks is incremented every
            // time, so every later call returns false.
            return checks++ == 0;
        }

        public void onPhotoDownloaded(Photo photo, boolean success) {
            result = success;
        }

        public void onUserSelected(User user) {
        }

        public void onSelectionChanged(ArrayList<Photo> selected) {
        }

        public void onPhotoClicked(ArrayList<Photo> photos, int position) {
        }
    }

    @Test
    public void cancelledDownloadRemovesItsPartialFile() throws Exception {
        // A Photo with only url and fullUrl, both pointing at the local site. run is called on the
        // test thread, and the test then waits for the callback.
        Photo photo = (Photo) Utils.fromJson("{\"url\":\"" + site.address() + "/photo/501\",\"fullUrl\":\""
                + site.address() + "/img/f501.jpg\"}", Photo.class);
        CancellingHost host = new CancellingHost();
        new DownloadTask(host, photo).run();
        TestSupport.waitFor(() -> host.result != null);
        assertFalse(host.result);
        // After the cancel, no file may be left at the path FileUtils.getSavePath gives for the
        // full URL.
        assertFalse(new File(FileUtils.getSavePath(photo.getFullUrl())).exists());
    }

    @Test
    public void reportBugMailsPasswordZipWithTheBugLogs() throws Exception {
        app.addBugLog("error_download", "{\"reason\":\"disk full\"}", 10);
        tap("Report a bug");
        // The test waits until an activity start is queued; peek leaves it in the queue for
        // getNextStartedActivity.
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The chooser wraps the mail Intent in EXTRA_INTENT. The path of its EXTRA_STREAM Uri is
        // the zip on disk, which opens with AppConfig.zipPassword and holds one file with the
        // report.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        File zip = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        File out = Files.createTempDirectory("report").toFile();
        new ZipFile(zip, AppConfig.zipPassword.toCharArray()).extractAll(out.getPath());
        String report = new String(Files.readAllBytes(out.listFiles()[0].toPath()), "UTF-8");
        // The report must carry the version field and the logged reason; the assertion message
        // prints the report if it fails.
        assertTrue(report, report.contains("\"version\":\"1.0\"") && report.contains("disk full"));
    }

    @Test
    public void proDialogListsWhatProAddsAndOpensTheStore() {
        tap("Pro version");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Four rows are shown through MoreRowAdapter. The positive button queues a market Intent
        // for the package's store page.
        assertTrue(dialog.getListView().getAdapter() instanceof MoreRowAdapter);
        assertEquals(4, dialog.getListView().getAdapter().getCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.fb.photo.pro", store.getDataString());
    }

    @Test
    public void errorAnswersAndAnUnreachableSiteShowRetry() throws Exception {
        tap("My albums");
        waitForRows("Mobile Uploads", "Holidays");
        // another client deletes the album meanwhile: the site answers 404 (10015)
        HttpURLConnection delete = (HttpURLConnection) new URL(site.address() + "/album/delete?id=402").openConnection();
        delete.setRequestMethod("POST");
        // getResponseCode sends the request and waits for the answer; the code itself is not
        // needed.
        delete.getResponseCode();
        tap("Holidays");
        View retry = main.findViewById(R.id.cover_retry);
        TestSupport.waitFor(() -> retry.getVisibility() == View.VISIBLE);

        main.onBackPressed();
        // The port is kept so the site can come back at the same address the app uses; the regex
        // drops everything up to the last colon.
        int port = Integer.parseInt(site.address().replaceAll(".*:", ""));
        site.stop();
        tap("Mobile Uploads");
        // With the site down the request fails: the retry cover shows and the loading cover goes
        // away.
        TestSupport.waitFor(() -> retry.getVisibility() == View.VISIBLE && main.findViewById(R.id.cover_loading).getVisibility() == View.GONE);
        site = SiteServer.start(port, new File("stubs/server/site.txt"));
        // Retry repeats the failed request against the restarted site, and the grid fills with the
        // album's two photos.
        main.findViewById(R.id.tv_retry).performClick();
        GridView grid = main.findViewById(R.id.grid);
        TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
    }
}
