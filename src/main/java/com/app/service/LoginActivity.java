package com.app.service;

public class LoginActivity extends BaseActivity {
}
