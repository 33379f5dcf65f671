/*
 * Lets the user choose friends to tag, starting from the selection it was given, and hands the
 * final list back as the activity result. One selected list feeds the adapter, the title count and
 * the result, so all three show the same state, while the filter box only narrows what the adapter
 * lists.
 */
package com.app.service;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.adapter.FriendTagAdapter;
import com.app.model.User;
import com.app.utils.Utils;
import com.fb.photo.pro.R;

import java.util.ArrayList;

/**
 * Picks friends to tag in an upload. Starts from the "users_with" it is given and returns the
 * chosen users as "users_with" JSON.
 */
public class TagFriendActivity extends BaseActivity {
    ArrayList<User> selected;
    FriendTagAdapter adapter;
    TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_friend);
        String given = getIntent().getStringExtra("users_with");
        // A missing extra starts with nobody selected.
        selected = Utils.fromJsonArray(given == null ? "[]" : given, User[].class);
        titleView = (TextView) findViewById(R.id.title);
        findViewById(R.id.avatar).setVisibility(View.GONE);
        updateTitle();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The adapter gets the very list that done serialises; a toggle here only refreshes the
        // count in the title.
        adapter = new FriendTagAdapter(this, selected, new FriendTagAdapter.FriendSelectListener() {
            @Override
            public void onFriendToggled(User friend, boolean status) {
                updateTitle();
            }
        });
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        final EditText filterInput = (EditText) findViewById(R.id.filter);
        onTextChange(filterInput, new Runnable() {
            @Override
            public void run() {
                adapter.filter(filterInput.getText().toString());
            }
        });
        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only done sets a result; leaving by back keeps the default cancelled result,
                // with no users_with.
                setResult(RESULT_OK, new Intent().putExtra("users_with", Utils.toJson(selected)));
                finish();
            }
        });
    }

    private void updateTitle() {
        // E.g. three chosen friends show the tag title followed by (3).
        titleView.setText(getString(R.string.tag_friends) + " (" + selected.size() + ")");
    }
}
