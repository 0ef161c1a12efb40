/*
 * Lists the craft items of one section in an ItemListFragment. start passes the title, language
 * tag, next URL and section type as intent extras, and onSaveInstanceState keeps them across
 * recreation. onCreate reads them from the intent when there is one, otherwise from saved state
 * with empty-string defaults, then places a new fragment built from them.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garralix.android.R;
import com.garralix.android.fragments.ItemListFragment;
import com.garralix.android.util.CrashReporter;

public class CraftItemListActivity extends BaseActivity {
	
	private ItemListFragment listFragment;
    String nextUrl;
    String title;
    String languageTag;
    String sectionType;

    public static void start(Activity activity, String title, String languageTag, String nextUrl, String sectionType) {
        Intent intent = new Intent(activity, CraftItemListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("languageTag", languageTag);
        intent.putExtra("nextUrl", nextUrl);
        intent.putExtra("sectionType", sectionType);
        activity.startActivity(intent);
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_craft_item_list);

        //get args from intent and pass to fragment

        if (getIntent() != null || savedInstanceState != null) {
        	if (getIntent() != null) {
        		Intent intent = getIntent();
        		nextUrl = intent.getStringExtra("nextUrl");
        		title = intent.getStringExtra("title");
        		languageTag = intent.getStringExtra("languageTag");
                sectionType = intent.getStringExtra("sectionType");
        	} else if (savedInstanceState != null) {
        		nextUrl = savedInstanceState.getString("nextUrl", "");
        		title = savedInstanceState.getString("title", "");
        		languageTag = savedInstanceState.getString("languageTag", "");
                sectionType = savedInstanceState.getString("sectionType", "");
        	}

            // A new fragment replaces any existing one on every onCreate, including after
            // recreation.
            listFragment = ItemListFragment.newInstance(title, languageTag, nextUrl, sectionType);
	        getSupportFragmentManager().beginTransaction()
	                	.replace(R.id.fragment_container, listFragment)
	                	.commitAllowingStateLoss();
        }
    }
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        // Fields that were never set are stored as null; if saving fails, the error is logged and
        // super still runs.
        try {
            outState.putString("title", title);
            outState.putString("languageTag", languageTag);
            outState.putString("nextUrl", nextUrl);
            outState.putString("sectionType", sectionType);
		} catch (Exception e) {
            Log.e("craft", "error saving instance", e);
            CrashReporter.logException(e);
		}
        
        super.onSaveInstanceState(outState);
    }
}
