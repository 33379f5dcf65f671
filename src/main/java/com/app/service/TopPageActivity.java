/*
 * Asks the service for the top pages, then shows them in a grid narrowed by category and by typed
 * name. Loading puts up a cover. The 10004 reply builds the category list and the adapter and
 * removes the cover, while an error reply replaces the cover with a retry that asks again. Until
 * the reply arrives adapter is null, so the filter and category listeners do nothing.
 */
package com.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.adapter.TopPageAdapter;
import com.app.model.User;
import com.app.utils.Utils;
import com.fb.photo.pro.R;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The site's top pages (4), narrowed by a category choice and a name filter. A tapped page opens
 * its albums in MainActivity.
 */
public class TopPageActivity extends BaseActivity {
    TopPageAdapter adapter;
    Spinner sortChoice;
    EditText filterInput;
    GridView grid;
    LinearLayout adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_page);
        appController = AppController.getInstance();
        adContainer = (LinearLayout) findViewById(R.id.layad);
        sortChoice = (Spinner) findViewById(R.id.sort);
        filterInput = (EditText) findViewById(R.id.filter);
        grid = (GridView) findViewById(R.id.grid);
        findViewById(R.id.avatar).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.title)).setText(R.string.top_pages);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        onTextChange(filterInput, new Runnable() {
            @Override
            public void run() {
                filter();
            }
        });
        sortChoice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                filter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        loadPages();
    }

    @Override
    protected void onResume() {
        super.onResume();
        appController.addBannerTo(adContainer);
        // The command receiver is registered on every resume, through the controller.
        appController.registerBroadcast(this, commandReceiver);
    }

    private void loadPages() {
        showLoadingStatus();
        // Sent with no value or id; the reply is recognised by its type alone.
        Intent intent = new Intent("communicate");
        intent.putExtra("type_of_cmd", 4);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void filter() {
        if (adapter != null) {
            // Position 0 is the all-categories entry and filters nothing, so it is sent as an
            // empty category.
            String sort = sortChoice.getSelectedItemPosition() > 0 ? (String) sortChoice.getSelectedItem() : "";
            adapter.filterPages(sort, filterInput.getText().toString());
        }
    }

    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("type_of_cmd", -1);
            if (type == 10004) {
                try {
                    ArrayList<User> pages = Utils.fromJsonArray(
                            new JSONObject(intent.getStringExtra("value_of_cmd")).getString("data"), User[].class);
                    ArrayList<String> sorts = new ArrayList<>();
                    // Categories follow the all-categories label in first-seen order: pages in
                    // Music, Sport, Music give the label, Music, Sport.
                    sorts.add(getString(R.string.all_categories));
                    for (User page : pages) {
                        if (!sorts.contains(page.getSort())) {
                            sorts.add(page.getSort());
                        }
                    }
                    sortChoice.setAdapter(new ArrayAdapter<>(TopPageActivity.this, android.R.layout.simple_spinner_item, sorts));
                    adapter = new TopPageAdapter(TopPageActivity.this, pages);
                    grid.setAdapter(adapter);
                    // Applies any filter text or category chosen before the pages came.
                    filter();
                    hideStatusCover();
                } catch (Exception ex) {
                    // A reply that does not parse is only logged, so the loading cover stays up.
                    Utils.log("top pages: " + ex.getMessage());
                }
            } else if (type == 10015 || type == 10025) {
                // Any 10015 or 10025 heard here, whichever command it answers, offers a reload of
                // the page list.
                showRetryStatus(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadPages();
                    }
                });
            }
        }
    };
}
