package com.app.service;

public class TopPageActivity extends BaseActivity {
}
