package com.garralix.android.activities;

public class BaseActivity extends android.support.v7.app.AppCompatActivity {
}
