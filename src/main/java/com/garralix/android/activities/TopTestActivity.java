/*
 * Shows the base list layout with no further setup.
 */
package com.garralix.android.activities;

import android.os.Bundle;

import com.garralix.android.R;

public class TopTestActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_list);
    }

}
