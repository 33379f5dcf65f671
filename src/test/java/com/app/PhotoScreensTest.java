/*
 * Checks ViewPagerActivity and ZoomActivity by building them from the Intents that the main and
 * upload screens queue. A MainActivityTest instance supplies setUp, tearDown and the navigation
 * helpers, so each test starts signed in on the home screen against a local site, with storage
 * read and write granted. The pager test saves the shown photo and then recreates the activity.
 * The zoom tests cover a downloaded file, an avatar that is fetched and then saved, and an avatar
 * address where the site has no picture.
 */
package com.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.config.AppConfig;
import com.app.model.Photo;
import com.app.service.UploadActivity;
import com.app.service.ViewPagerActivity;
import com.app.service.ZoomActivity;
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

import java.io.File;

/** The pager and the zoom screen, opened as the app opens them: from the main screen and the upload grid. */
@RunWith(RobolectricTestRunner.class)
public class PhotoScreensTest {
    final MainActivityTest home = new MainActivityTest();

    @Before
    public void setUp() throws Exception {
        home.setUp();
        shadowOf(home.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        home.tearDown();
    }

    @Test
    public void pagerFetchesTheShownFullImageAndSavesIt() throws Exception {
        home.openHolidays();
        home.cell(1).performClick();
        Intent intent = shadowOf(home.main).getNextStartedActivity();
        ActivityController<ViewPagerActivity> controller = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup();
        ViewPagerActivity pager = controller.get();
        // Index 1 of 3 has a page on each side, so both arrows show.
        assertEquals("≪ 2/3 ≫", ((TextView) pager.findViewById(R.id.title)).getText().toString());

        View download = pager.findViewById(R.id.menu_header);
        // The test waits for the download control to show. The pending account's photos are the
        // album's, and index 1 has the full URL ending in f504.jpg, whose page already holds a
        // drawable.
        TestSupport.waitFor(() -> download.getVisibility() == View.VISIBLE);
        Photo shown = home.app.getPendingAccount().getPhotos().get(1);
        assertEquals(home.site.address() + "/img/f504.jpg", shown.getFullUrl());
        View page = pager.findViewById(R.id.viewpager).findViewWithTag(1);
        assertNotNull(((ImageView) page.findViewById(R.id.image)).getDrawable());

        // The click saves the file into the album folder, after which the control becomes
        // INVISIBLE.
        download.performClick();
        File saved = new File(AppConfig.downloadPath, "Ann Owner---fb_user---100/Holidays---fb_album---402/f504.jpg");
        TestSupport.waitFor(saved::exists);
        TestSupport.waitFor(() -> download.getVisibility() == View.INVISIBLE);

        // turned: the pages that the manager makes again load on the new screen
        ViewPagerActivity turned = controller.recreate().get();
        TestSupport.waitFor(() -> {
            View again = turned.findViewById(R.id.viewpager).findViewWithTag(1);
            return again != null && ((ImageView) again.findViewById(R.id.image)).getDrawable() != null;
        });
    }

    ZoomActivity zoom(Intent intent) {
        return Robolectric.buildActivity(ZoomActivity.class, intent).setup().get();
    }

    /** The zoom screen the header's avatar opens. */
    ZoomActivity zoomTheAvatar() {
        home.main.findViewById(R.id.avatar).performClick();
        return zoom(shadowOf(home.main).getNextStartedActivity());
    }

    static String title(ZoomActivity zoom) {
        return ((TextView) zoom.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void zoomShowsADownloadedFileAtOnce() throws Exception {
        // One JPEG in the download folder and the registered media provider give the upload grid a
        // single local photo. A long press and option 0 start ZoomActivity for it.
        TestSupport.writeJpeg(new File(AppConfig.downloadPath, "a.jpg"), 40, 30, 1000L);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        home.tap("Upload photos");
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, shadowOf(home.main).getNextStartedActivity()).setup().get();
        GridView grid = upload.findViewById(R.id.photo_grid);
        shadowOf(Looper.getMainLooper()).idle();
        grid.getChildAt(0).performLongClick();
        DownloadedActivityTest.choose(ShadowAlertDialog.getLatestAlertDialog(), 0);
        ZoomActivity zoom = zoom(shadowOf(upload).getNextStartedActivity());
        // A local file shows at once: the title reads "Downloaded photos" and the status cover is
        // hidden from the start.
        assertEquals("Downloaded photos", title(zoom));
        assertEquals(View.GONE, zoom.findViewById(R.id.status_cover).getVisibility());
        TestSupport.waitFor(() -> ((ImageView) zoom.findViewById(R.id.image)).getDrawable() != null);
    }

    @Test
    public void zoomFetchesSavesAndThenShowsTheAvatarAsSaved() throws Exception {
        ZoomActivity zoom = zoomTheAvatar();
        // Once the fetched avatar shows, the title offers the download. The checks follow the
        // click without waiting, so the save to a100.jpg in the account's folder and the new title
        // happen within the click.
        TestSupport.waitFor(() -> title(zoom).equals("Click here to download"));
        zoom.findViewById(R.id.title).performClick();
        assertEquals("This photo is saved", title(zoom));
        assertTrue(new File(AppConfig.downloadPath, "Ann Owner---fb_user---100/a100.jpg").exists());

        // A second zoom of the same avatar finds the saved file and shows the saved title straight
        // away.
        assertEquals("This photo is saved", title(zoomTheAvatar()));
    }

    @Test
    public void zoomOfAMissingPhotoShowsNotFound() throws Exception {
        // the site moved: the avatar's old address names no picture there
        home.site.stop();
        // home.site is replaced so tearDown stops the new server. AppConfig.mobileDomain follows
        // the new address, while the account's avatar address still names the old one.
        home.site = SiteServer.start(0, new File("stubs/server/site.txt"));
        AppConfig.mobileDomain = home.site.address();
        ZoomActivity zoom = zoomTheAvatar();
        TestSupport.waitFor(() -> zoom.findViewById(R.id.not_found).getVisibility() == View.VISIBLE);
    }
}
