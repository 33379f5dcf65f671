package com.app.service;

public class TagFriendActivity extends BaseActivity {
}
