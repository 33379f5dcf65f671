/*
 * Shows a swipeable set of photos, one TouchImageView page per URL. Each page's full-size image is
 * fetched either by Picasso directly or, when its full URL is still unknown, by broadcasting a
 * command and waiting for a reply. Pages are fragments whose root views are tagged with their
 * index, so the activity finds them with findViewWithTag. Each image view carries a state tag that
 * decides whether the page is loaded again and whether the download button appears.
 * loadingInProgress and pendingPage let one full-URL request run at a time, and commandReceiver
 * applies replies to the matching Photo and page.
 */
package com.app.service;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.config.AppConfig;
import com.app.model.Photo;
import com.app.permission.PermissionCallback;
import com.app.permission.PermissionHelper;
import com.app.ui.TouchImageView;
import com.app.utils.FileUtils;
import com.app.utils.Utils;
import com.fb.photo.pro.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewPagerActivity extends BaseActivity {
    ArrayList<String> urls = new ArrayList<String>();
    ArrayList<Photo> photos = new ArrayList<Photo>();
    boolean localMode = false;

    ViewPager viewPager;
    PhotoPagerAdapter adapter;
    int position;

    ImageButton downloadButton;

    TextView titleView;
    LinearLayout adContainer;

    /**
     * Image-view state tags: tagLoading while a request runs, tagDefault after a failure so the
     * page may be loaded again, tagDownloaded once the full image is displayed; a null tag also
     * counts as not yet loaded.
     */
    private int tagLoading = 100000000;
    private int tagDefault = 100000001;
    private int tagDownloaded = 100000002;

    /**
     * Held in a field because Picasso keeps only a weak reference to a Target; an inline one could
     * be collected before the photo is saved.
     */
    Target saveTarget;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appController = AppController.getInstance();
        setContentView(R.layout.activity_view_pager);

        // Starts hidden; updateDownloadButton shows it only once the current page's full image is
        // displayed and not already saved.
        downloadButton = (ImageButton) findViewById(R.id.menu_header);
        downloadButton.setImageResource(R.drawable.ic_download_white);
        downloadButton.setVisibility(View.INVISIBLE);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // While the button is hidden, a click does nothing.
                if (v.getVisibility() != View.INVISIBLE) {
                    final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    PermissionHelper.getInstance().requestPermissions(ViewPagerActivity.this, permissions, new PermissionCallback() {
                        @Override
                        public void onPermissionGranted() {
                            // The page index is captured now, so a swipe during the load still
                            // saves the photo that was showing when the button was tapped.
                            final int currentItem = viewPager.getCurrentItem();

                            if (photos.get(currentItem).getFullUrl() != null) {
                                // The full image is fetched again through Picasso and re-encoded
                                // as JPEG at quality 100, rather than copied byte for byte.
                                Picasso.with(ViewPagerActivity.this)
                                        .load(photos.get(currentItem).getFullUrl())
                                        .into(saveTarget = new Target() {
                                            @Override
                                            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                                File file = new File(FileUtils.getSavePath(photos.get(currentItem).getFullUrl()));
                                                file.getParentFile().mkdirs();
                                                try {
                                                    FileOutputStream out = new FileOutputStream(file);
                                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                                    out.close();
                                                    notifyMediaScanner(file.getAbsolutePath());
                                                    // updateDownloadButton rechecks FileUtils.isSaved
                                                    // for this page, which decides whether the button
                                                    // stays visible.
                                                    updateDownloadButton(null, currentItem);
                                                } catch (Exception ex){
                                                    Utils.showToast(ViewPagerActivity.this, "Cannot save this photo!");
                                                }
                                            }

                                            @Override
                                            public void onBitmapFailed(Drawable errorDrawable) {
                                            }

                                            @Override
                                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                                            }
                                        });
                            }
                        }

                        @Override
                        public void onPermissionDenied() {
                            // shouldShowRequestPermissionRationale returns false both before the
                            // first request and after the user chose not to be asked again; only
                            // the read permission is checked.
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(ViewPagerActivity.this, permissions[0])) {
                                showPermissionDialog();
                            }
                        }
                    });
                }
            }
        });

        adContainer = (LinearLayout) findViewById(R.id.layad);

        titleView = (TextView) findViewById(R.id.title);
        titleView.setPadding(0, 0, 0, 0);

        findViewById(R.id.avatar).setVisibility(View.GONE);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Either a list of URLs arrives under "url", leaving photos empty, or a JSON array of
        // Photo arrives under "list" and its getUrl values fill urls in the same order, so one
        // index names the same page in both lists.
        if(getIntent().hasExtra("url")) {
            urls = getIntent().getStringArrayListExtra("url");
        } else {
            photos = Utils.fromJsonArray(getIntent().getStringExtra("list"), Photo[].class);
            for (int i = 0; i<photos.size(); i++) {
                urls.add(photos.get(i).getUrl());
            }
        }

        // Only the first URL is checked: if it lies under AppConfig.downloadPath, the whole pager
        // is treated as local files, which skips network loads and download-button updates on page
        // changes. urls needs at least one entry or get(0) throws.
        if(urls.get(0).startsWith(AppConfig.downloadPath)) {
            localMode = true;
        }

        position = getIntent().getIntExtra("position", 0);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        adapter = new PhotoPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // Keeps one page alive on each side of the current one, so neighbours' views exist for
        // findViewWithTag and clearOtherPageTags.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
               final int currentItem;

                // Work waits until a swipe settles instead of running for every page passed.
                if(state == ViewPager.SCROLL_STATE_IDLE) {
                    currentItem = viewPager.getCurrentItem();
                    final View view = viewPager.findViewWithTag(currentItem);
                    updateTitle(currentItem);

                    // The page being left is zoomed back out, so it opens at normal scale when the
                    // user returns to it.
                    if(lastPage != -1) {
                        View lastView = viewPager.findViewWithTag(lastPage);
                        if(lastView != null) {
                            TouchImageView image = (TouchImageView) lastView.findViewById(R.id.image);
                            if(image.getCurrentZoom() != 1) {
                                image.setZoom(1f);
                            }
                        }
                    }

                    lastPage = currentItem;
                    if (!localMode && view != null) {
                        Object tag = view.findViewById(R.id.image).getTag();
                        // A page is fetched again only if it never loaded (null tag, for example
                        // after clearOtherPageTags) or its last attempt failed; pages already
                        // loading or loaded are left alone.
                        if (tag == null || ((int) tag) == tagDefault) {
                            loadPhoto(view, currentItem);
                        }

                        updateDownloadButton(null, currentItem);
                    }

                    Utils.log("onPageScrollStateChanged==>>" + currentItem);
                }
            }
        });
        viewPager.setCurrentItem(position);

        updateTitle(position);
    }

    /**
     * Acts only for the page currently shown, and a view passed in skips the tag lookup. The
     * button is hidden when FileUtils reports the full URL as saved, when the page view can't be
     * found, or when its image is not tagged tagDownloaded; otherwise it is shown.
     */
    private void updateDownloadButton(View view, final int position) {
        if(position == viewPager.getCurrentItem()) {
            if (photos.get(position).getFullUrl() != null && FileUtils.isSaved(photos.get(position).getFullUrl())) {
                downloadButton.setVisibility(View.INVISIBLE);
            } else {
                if (view == null) {
                    view = viewPager.findViewWithTag(position);
                }

                if (view == null) {
                    downloadButton.setVisibility(View.INVISIBLE);
                } else {
                    Object tag = view.findViewById(R.id.image).getTag();
                    if (tag != null && ((int) tag) == tagDownloaded) {
                        downloadButton.setVisibility(View.VISIBLE);
                    } else {
                        downloadButton.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Arrows show in which direction more pages lie. With 5 URLs, position 0 gives "1/5 ≫",
     * position 2 gives "≪ 3/5 ≫" and position 4 gives "≪ 5/5"; a single URL gives "1/1".
     */
    private void updateTitle(int position) {
        if(urls.size() == 1) {
            titleView.setText("1/1");
        } else {
            if (position == 0) {
                titleView.setText((position + 1) + "/" + urls.size() + " ≫");
            } else {
                if (position == urls.size() - 1) {
                    titleView.setText("≪ " + (position + 1) + "/" + urls.size());
                } else {
                    titleView.setText("≪ " + (position + 1) + "/" + urls.size() + " ≫");
                }
            }
        }
    }

    public void showLoadingStatus(View view) {
        view.findViewById(R.id.status_cover).setVisibility(View.VISIBLE);
        view.findViewById(R.id.cover_loading).setVisibility(View.VISIBLE);
        view.findViewById(R.id.cover_retry).setVisibility(View.GONE );
    }

    /**
     * None of the other status methods change not_found; they toggle only the cover, the spinner
     * and the retry parts.
     */
    public void showNotFoundResult(View view) {
        view.findViewById(R.id.status_cover).setVisibility(View.VISIBLE);
        view.findViewById(R.id.cover_loading).setVisibility(View.GONE);
        view.findViewById(R.id.cover_retry).setVisibility(View.GONE);
        view.findViewById(R.id.not_found).setVisibility(View.VISIBLE);
    }

    public void showRetryStatus(final View view, final int position) {
        view.findViewById(R.id.status_cover).setVisibility(View.VISIBLE);
        view.findViewById(R.id.cover_loading).setVisibility(View.GONE);
        view.findViewById(R.id.cover_retry).setVisibility(View.VISIBLE);
        // Retry marks the page as loading, then sends the same two commands that loadPhoto sends
        // for a page without a full URL.
        view.findViewById(R.id.tv_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadingStatus(view);
                view.findViewById(R.id.image).setTag(tagLoading);

                sendCommand(23, null);
                sendCommand(14, Utils.toJson(photos.get(position)));
            }
        });
    }

    public void showFinishStatus(View view) {
        view.findViewById(R.id.status_cover).setVisibility(View.GONE);
    }

    /**
     * Commands go out as a local "communicate" broadcast carrying an int code and an optional
     * string, so only receivers in this process see them.
     */
    private void sendCommand(int typeOfCmd, String valueOfCmd) {
        Intent intent = new Intent("communicate");
        intent.putExtra("type_of_cmd", typeOfCmd);
        intent.putExtra("value_of_cmd", valueOfCmd);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Handles replies only, which are codes above 10000; any lower code is ignored. onReceive is
     * synchronized on the receiver object.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            int action = intent.getIntExtra("type_of_cmd", -1);
            Photo photo = null;
            int index = 0;
            View v = null;
            // replies carry the command code offset by 10000
            if (action > 10000) {
                action = action - 10000;
                String str = intent.getStringExtra("value_of_cmd");
                // Any reply clears the in-flight flag, so the next loadPhoto may send a new
                // request.
                loadingInProgress = false;

                try {
                    JSONObject jsonData = new JSONObject(str);
                    photo = (Photo) Utils.fromJson(jsonData.getString("photo"), Photo.class);
                    // The page is found by matching the reply photo's getUrl value in urls, not by
                    // its position in photos; an unknown URL gives -1, and that lookup finds no
                    // view.
                    index = urls.indexOf(photo.getUrl());
                    v = viewPager.findViewWithTag(index);
                } catch (JSONException ex) {
                    // A reply that can't be parsed closes the activity.
                    finish();
                }

                // After 14, 18 hides the cover, 19 shows not found, and 15 and 25 offer a retry;
                // each acts only when the page's view still exists.
                switch (action) {
                    case 14: {
                        try {
                            // The full URL is copied into the matching Photo in the pending
                            // account and in this list, both found through Photo equality. A photo
                            // missing from photos makes indexOf return -1, so get throws and the
                            // catch closes the activity.
                            if(appController.getPendingAccount().getPhotos().contains(photo)) {
                                appController.getPendingAccount().getPhotos().get(appController.getPendingAccount().getPhotos().indexOf(photo)).setFullUrl(photo.getFullUrl());
                            }

                            photos.get(photos.indexOf(photo)).setFullUrl(photo.getFullUrl());
                            if(v!=null) {
                                loadPhoto(v, index);
                            }
                        } catch (Exception ex) {
                            Utils.showToast(ViewPagerActivity.this, "Cannot get full size photo!");
                            Utils.log("value===>>" + str + "==" + ex.getMessage());
                            finish();
                        }
                        break;
                    }
                    case 18: {
                        if(v!=null) {
                            showFinishStatus(v);
                        }
                        break;
                    }
                     case 19: {
                         if(v!=null) {
                             showNotFoundResult(v);
                         }
                        break;
                    }
                    case 15: {
                        if(v!=null) {
                            showRetryStatus(v, index);
                        }
                        break;
                    }
                    case 25: {
                        if(v!=null) {
                            showRetryStatus(v, index);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        appController.addBannerTo(adContainer);
        appController.registerBroadcast(this, commandReceiver);
        super.onResume();
    }


    /**
     * Index of the page shown before the last settled swipe, or -1 before the first one; it is
     * used to reset that page's zoom.
     */
    private int lastPage = -1;
    /**
     * Called from the fragment's onCreateView and from swipe, reply and pending-page handling.
     * Local paths load straight from disk. Otherwise, with a full URL known, Picasso fetches the
     * image. Without one, a full-URL request is broadcast unless another is in flight for a
     * different page; in that case this page is kept in pendingPage instead.
     */
    public void loadPhoto(final View v, final int position) {
        Utils.log("loadload===>>" +position);

        final String url = urls.get(position);
        final TouchImageView imageView = (TouchImageView) v.findViewById(R.id.image);

        if(!url.startsWith(AppConfig.downloadPath)) {

            if (photos.get(position).getFullUrl() != null) {
                if (FileUtils.isSaved(photos.get(position).getFullUrl())) {
                    // load quickly first
                    showFinishStatus(v);
                    imageView.setTag(tagDownloaded);
                    Picasso.with(ViewPagerActivity.this).load(new File(FileUtils.getSavePath(photos.get(position).getFullUrl()))).into(imageView);
                 }
             }

            // This block also runs after the saved-copy load above, so the same image view then
            // gets a second Picasso request for the network URL, and its callbacks set the final
            // tag and status.
            if (photos.get(position).getFullUrl() != null) {

                showLoadingStatus(v);
                imageView.setTag(tagLoading);
                loadingInProgress = true;
                Picasso.with(ViewPagerActivity.this)
                        .load(photos.get(position).getFullUrl())
                        .into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                imageView.setZoom(1f);
                                onFullImageLoaded(v, imageView, position);
                            }

                            @Override
                            public void onError() {
                                onFullImageFailed(v, imageView, position);
                            }
                        });
            } else {

                showLoadingStatus(v);
                int currentItem = viewPager.getCurrentItem();
                // When the shown page needs a full URL while another request is in flight, every
                // other live page is reset to untagged, so it is requested again once the user
                // settles on it.
                if (currentItem == position && loadingInProgress) {
                    clearOtherPageTags(position);
                }

                // Example: page 3 is shown and its request is running when page 4 is built as a
                // neighbour. For page 4, currentItem != position and loadingInProgress is true, so
                // nothing is sent and pendingPage becomes 4. Page 3 itself would send regardless.
                if (currentItem == position || !loadingInProgress) {
                    loadingInProgress = true;
                    Utils.log("cmd load==>>" + Utils.toJson(photos.get(position)));
                    showLoadingStatus(v);
                    imageView.setTag(tagLoading);
                    sendCommand(23, null);
                    sendCommand(14, Utils.toJson(photos.get(position)));
                }

                if (currentItem != position && loadingInProgress) {
                    pendingPage = position;
                }
            }
        } else {
            showFinishStatus(v);
            Picasso.with(ViewPagerActivity.this).load(new File(url)).into(imageView);
        }
     }

    /**
     * True from the start of a request until its full image loads, the load fails, or a broadcast
     * reply arrives; one flag is shared by all pages.
     */
    private boolean loadingInProgress = false;
    public void onFullImageLoaded(View v, TouchImageView imageView, int position) {
        loadingInProgress = false;
        imageView.setTag(tagDownloaded);
        showFinishStatus(v);

        // The remembered page is loaded only if it still has a view and is neither loading nor
        // loaded.
        if(pendingPage != -1) {
            View view = viewPager.findViewWithTag(pendingPage);
            if (view != null) {
                Object tag = view.findViewById(R.id.image).getTag();
                if (tag == null || ((int) tag) == tagDefault) {
                    loadPhoto(view, pendingPage);
                }
            }
        }

        updateDownloadButton(v, position);
    }

    public void onFullImageFailed(View v, TouchImageView imageView, int position) {
        loadingInProgress = false;
        // tagDefault lets a later settle on this page try the load again, in addition to the retry
        // button.
        imageView.setTag(tagDefault);

        showRetryStatus(v, position);
    }

    /**
     * Clears the state tag and hides the cover of every other page that has a live view, so those
     * pages count as never loaded.
     */
    private void clearOtherPageTags(int positionToLoad) {
        View view;
        View imageView;
        for(int i=0; i<photos.size(); i++) {
            if(i != positionToLoad) {
                view = viewPager.findViewWithTag(i);
                if (null != view) {
                    imageView = view.findViewById(R.id.image);
                    imageView.setTag(null);
                    showFinishStatus(view);
                }
            }
        }
    }

    /**
     * A page skipped while another request was in flight, or -1 when none has been.
     */
    int pendingPage = -1;

    /**
     * The host activity is set by newInstance; a fragment that the manager makes again (after a
     * rotation or a restore) uses the activity it is attached to.
     */
    public static class PhotoPageFragment extends Fragment {
        AppController controller;
        public final String pageKey = "page";
        private int pageIndex;

        private ViewPagerActivity hostActivity;

        public PhotoPageFragment() {
            controller = AppController.getInstance();
        }

        /**
         * Called on a throwaway instance by the adapter. Returns a new fragment whose page number
         * sits in its arguments, which survive re-creation, and whose host is set in a plain
         * field, which does not.
         */
        public PhotoPageFragment newInstance(ViewPagerActivity activity, int pageNo) {
            setHostActivity(activity);
            PhotoPageFragment instance = new PhotoPageFragment();
            Bundle arguments = new Bundle();
            arguments.putInt(pageKey, pageNo);
            instance.setArguments(arguments);
            instance.setHostActivity(activity);
            return instance;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The arguments must hold the page key, which only newInstance sets; a fragment
            // created without arguments throws here.
            pageIndex = getArguments().getInt(pageKey);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.list_viewpager, container, false);
            // loadPhoto runs before the root view gets its index tag, so lookups by tag during
            // this call don't find this page.
            getHostActivity().loadPhoto(rootView, pageIndex);
            rootView.setTag(pageIndex);

            return rootView;
        }

        public ViewPagerActivity getHostActivity() {
            return hostActivity != null ? hostActivity : (ViewPagerActivity) getActivity();
        }

        public void setHostActivity(ViewPagerActivity hostActivity) {
            this.hostActivity = hostActivity;
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only for positions that have no fragment in the manager
     * yet; the page count follows urls.
     */
    private class PhotoPagerAdapter extends FragmentPagerAdapter {
        ViewPagerActivity activity;

        public PhotoPagerAdapter(ViewPagerActivity activity, FragmentManager fragmentManager) {
            super(fragmentManager);
            this.activity = activity;
        }

        @Override
        public Fragment getItem(int position) {
            return new PhotoPageFragment().newInstance(activity, position);
        }

        @Override
        public int getCount() {
            return urls.size();
        }
    }

    /**
     * Adds the saved file to the MediaStore; the scan result is ignored.
     */
    private void notifyMediaScanner(final String filePath) {
        MediaScannerConnection.scanFile(this, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
            }
        });
    }
}
