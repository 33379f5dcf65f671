/*
 * Drives the downloaded-photos screen from the main list down to file removal. JPEGs of known
 * sizes and times are written under AppConfig.downloadPath, and the screen is opened from the
 * Intent the home row queues. The test then checks the count in the title, the newest-first path
 * list handed to the pager, the details dialog, and deletion through the long-press dialog. The
 * choose helper picks a row of a single-choice dialog and confirms it, and PhotoScreensTest reuses
 * it for the upload grid.
 */
package com.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.config.AppConfig;
import com.app.service.DownloadedActivity;
import com.app.service.MainActivity;
import com.app.service.ViewPagerActivity;
import com.app.stubs.MediaStoreProvider;
import com.app.stubs.SiteServer;
import com.fb.photo.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DownloadedActivityTest {

    @Test
    public void listsOpensDetailsAndRemovesDownloadedPhotos() throws Exception {
        // Registers MediaStoreProvider under the "media" authority so the screen's media-store
        // queries resolve during the test.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File root = new File(AppConfig.downloadPath);
        // The last writeJpeg argument orders the three files: b.jpg (3,000,000) is newest, then
        // c.jpg (2,000,000), then a.jpg (1,000,000). The nested folders mean subfolders must be
        // searched as well.
        File old = TestSupport.writeJpeg(new File(root, "a.jpg"), 40, 30, 1_000_000L);
        File newest = TestSupport.writeJpeg(new File(root, "Ann---fb_user---1/Trip---fb_album---2/b.jpg"), 64, 48, 3_000_000L);
        File middle = TestSupport.writeJpeg(new File(root, "Ann---fb_user---1/c.jpg"), 20, 20, 2_000_000L);
        // A file that is not an image must not be listed, so the title below expects 3, not 4.
        new File(root, "notes.txt").createNewFile();

        // opened from the main screen as the app does, once the banner exists
        SiteServer site = TestSupport.startSite();
        TestSupport.signIn();
        TestSupport.waitForAds();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list);
        // Index 7 is the eighth home row, "Downloaded photos" in the order MainActivityTest
        // expects; the click only queues an Intent, which then builds the activity.
        list.getAdapter().getView(7, null, list).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        DownloadedActivity activity = Robolectric.buildActivity(DownloadedActivity.class, opened).setup().get();
        // Idles the main looper so work posted during setup finishes before the title and grid are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = activity.findViewById(R.id.title);
        assertEquals("Downloaded photos (3)", title.getText().toString());
        GridView grid = activity.findViewById(R.id.grid);
        // A positive height shows the grid was laid out, so getChildAt below returns real cells.
        assertTrue(grid.getHeight() > 0);

        // a tap opens the pager on the tapped photo, with every path newest first
        grid.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewPagerActivity.class.getName(), intent.getComponent().getClassName());
        ArrayList<String> urls = intent.getStringArrayListExtra("url");
        assertEquals(newest.getAbsolutePath(), urls.get(0));
        assertEquals(old.getAbsolutePath(), urls.get(2));
        // The three paths are newest first and position is the tapped index 0, so the pager opens
        // on b.jpg.
        assertEquals(0, intent.getIntExtra("position", -1));
        ViewPagerActivity pager = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup().get();
        // The page is found by its position tag, and its image may not be set when setup returns,
        // so the test waits for a drawable.
        TestSupport.waitFor(() -> {
            View page = pager.findViewById(R.id.viewpager).findViewWithTag(0);
            return page != null && ((ImageView) page.findViewById(R.id.image)).getDrawable() != null;
        });
        // The title is position+1 over the count, with only the forward arrow because page 1 has
        // no page before it.
        assertEquals("1/3 ≫", ((TextView) pager.findViewById(R.id.title)).getText().toString());

        // long press and release: the options only, then details of the newest one
        TestSupport.longPress(grid.getChildAt(0));
        // A long press must not also act as a click, so no activity may be queued.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Option 0 is details; the details dialog becomes the latest dialog, and its message holds
        // the file name and width x height.
        choose(ShadowAlertDialog.getLatestAlertDialog(), 0);
        String detail = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(detail, detail.contains("b.jpg") && detail.contains("64x48"));

        // long press: remove the middle one; the others stay
        grid.getChildAt(1).performLongClick();
        choose(ShadowAlertDialog.getLatestAlertDialog(), 1);
        assertFalse(middle.exists());
        assertTrue(newest.exists() && old.exists());
        assertEquals("Downloaded photos (2)", title.getText().toString());
        assertEquals(2, grid.getAdapter().getCount());
        TestSupport.stopSite(site);
    }

    /**
     * Checks the row, presses the positive button and idles the main looper so the click's posted
     * work runs before the caller asserts; the dialog must have a checkable list and a positive
     * button.
     */
    static void choose(AlertDialog dialog, int item) {
        dialog.getListView().setItemChecked(item, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
