/*
 * Lists saved photos in a grid through PhotoGridAdapter, which is built on the download folder,
 * and shows their count in the title. The adapter is refreshed and a banner added on every resume.
 */
package com.app.service;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.adapter.PhotoGridAdapter;
import com.app.config.AppConfig;
import com.fb.photo.pro.R;

import java.io.File;

/**
 * The photos saved below the download folder, newest first.
 */
public class DownloadedActivity extends BaseActivity {
    TextView titleView;
    PhotoGridAdapter adapter;
    LinearLayout adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloaded);
        appController = AppController.getInstance();
        adContainer = (LinearLayout) findViewById(R.id.layad);
        titleView = (TextView) findViewById(R.id.title);
        findViewById(R.id.avatar).setVisibility(View.GONE);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Needs AppConfig.downloadPath to be set already, since new File(null) throws
        // NullPointerException.
        adapter = new PhotoGridAdapter(this, new File(AppConfig.downloadPath));
        ((GridView) findViewById(R.id.grid)).setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        appController.addBannerTo(adContainer);
        // files may have been saved or removed while another screen was shown
        adapter.notifyDataSetChanged();
    }

    /**
     * Puts the count in parentheses after the title text; for example, 5 gives the
     * downloaded_photos text followed by " (5)".
     */
    public void setTitleCount(int count) {
        titleView.setText(getString(R.string.downloaded_photos) + " (" + count + ")");
    }
}
