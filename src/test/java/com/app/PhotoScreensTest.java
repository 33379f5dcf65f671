package com.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.config.AppConfig;
import com.app.model.Photo;
import com.app.model.User;
import com.app.service.AppController;
import com.app.service.ViewPagerActivity;
import com.app.service.ZoomActivity;
import com.app.stubs.SiteServer;
import com.app.utils.FileUtils;
import com.app.utils.Utils;
import com.fb.photo.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

/** The pager and the zoom screen, as MainActivity and the photo grids open them. */
@RunWith(RobolectricTestRunner.class)
public class PhotoScreensTest {
    SiteServer site;
    AppController app;

    @Before
    public void setUp() throws Exception {
        site = TestSupport.startSite();
        app = AppController.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.signIn();
        app.setActiveAccount(app.getAccount());
    }

    @After
    public void tearDown() {
        TestSupport.stopSite(site);
    }

    Photo photo(String id) {
        return (Photo) Utils.fromJson("{\"url\":\"" + site.address() + "/photo/" + id + "\",\"thumbUrl\":\""
                + site.address() + "/img/t" + id + ".jpg\"}", Photo.class);
    }

    @Test
    public void pagerFetchesTheShownFullImageAndSavesIt() throws Exception {
        User album = new User("402");
        album.setDisplayName("Holidays");
        album.setType(3);
        ArrayList<Photo> photos = new ArrayList<>();
        for (String id : new String[]{"503", "504", "505"}) {
            photos.add(photo(id));
        }
        album.setPhotos(photos);
        app.setPendingAccount(album);
        Intent intent = new Intent(app, ViewPagerActivity.class).putExtra("list", Utils.toJson(photos)).putExtra("position", 1);
        ViewPagerActivity pager = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup().get();
        assertEquals("≪ 2/3 ≫", ((TextView) pager.findViewById(R.id.title)).getText().toString());

        View download = pager.findViewById(R.id.menu_header);
        TestSupport.waitFor(() -> download.getVisibility() == View.VISIBLE);
        String full = site.address() + "/img/f504.jpg";
        assertEquals(full, photos.get(1).getFullUrl());
        View page = pager.findViewById(R.id.viewpager).findViewWithTag(1);
        assertNotNull(((ImageView) page.findViewById(R.id.image)).getDrawable());

        download.performClick();
        File saved = new File(AppConfig.downloadPath, "Ann Owner---fb_user---100/Holidays---fb_album---402/f504.jpg");
        TestSupport.waitFor(saved::exists);
        assertEquals(saved.getPath(), FileUtils.getSavePath(full));
        TestSupport.waitFor(() -> download.getVisibility() == View.INVISIBLE);
    }

    ZoomActivity zoom(Intent intent) {
        return Robolectric.buildActivity(ZoomActivity.class, intent).setup().get();
    }

    static String title(ZoomActivity zoom) {
        return ((TextView) zoom.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void zoomShowsADownloadedFileAtOnce() throws Exception {
        File file = TestSupport.writeJpeg(new File(AppConfig.downloadPath, "a.jpg"), 40, 30, 1000L);
        ZoomActivity zoom = zoom(new Intent(app, ZoomActivity.class).putExtra(AppConfig.EXTRA_IS_DOWNLOADED, true)
                .putExtra("url", file.getPath()));
        assertEquals("Downloaded photos", title(zoom));
        assertEquals(View.GONE, zoom.findViewById(R.id.status_cover).getVisibility());
        TestSupport.waitFor(() -> ((ImageView) zoom.findViewById(R.id.image)).getDrawable() != null);
    }

    @Test
    public void zoomFetchesSavesAndThenShowsTheAvatarAsSaved() throws Exception {
        app.setPendingAccount(app.getAccount());
        Intent intent = new Intent(app, ZoomActivity.class).putExtra("value_of_cmd", app.getAccount().getAvatar());
        ZoomActivity zoom = zoom(intent);
        TestSupport.waitFor(() -> title(zoom).equals("Click here to download"));
        zoom.findViewById(R.id.title).performClick();
        assertEquals("This photo is saved", title(zoom));
        assertTrue(new File(AppConfig.downloadPath, "Ann Owner---fb_user---100/a100.jpg").exists());

        assertEquals("This photo is saved", title(zoom(intent)));
    }

    @Test
    public void zoomOfAMissingPhotoShowsNotFound() throws Exception {
        app.setPendingAccount(app.getAccount());
        ZoomActivity zoom = zoom(new Intent(app, ZoomActivity.class).putExtra("value_of_cmd", site.address() + "/photo/999"));
        TestSupport.waitFor(() -> zoom.findViewById(R.id.not_found).getVisibility() == View.VISIBLE);
    }
}
