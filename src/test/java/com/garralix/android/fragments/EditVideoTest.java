package com.garralix.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.util.IntentCache;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 23, edit a video: VideoEditorFragment fetches a craft's automations
 * (video/editor/create-automations), offers its themes as filter previews, and hands the theme and
 * sound track picked back to its host, and closes with it. Nothing in the app hosts the fragment, so a plain
 * BaseActivity does; GL draws nothing under Robolectric, so the previews are blank.
 */
public class EditVideoTest extends AppTestBase {

    @Test
    public void pickedThemeIsHandedBack() throws Exception {
        signIn("maria");
        JSONObject craft = api("/api/item/get.json", "id", "1013").getJSONObject("result");
        ActivityController<BaseActivity> hosting = Robolectric.buildActivity(BaseActivity.class).setup();
        BaseActivity host = hosting.get();
        VideoEditorFragment editor = new VideoEditorFragment();
        Bundle args = new Bundle();
        IntentCache.putCraftItemInBundle(args, craft);
        editor.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, editor).commitNow();

        ViewGroup filters = editor.getView().findViewById(R.id.toolbar_video_filters_linear_layout);
        assertTrue(waitFor(() -> texts(filters).contains("Bright")));
        assertTrue(texts(editor.getView()).contains("Lemon tart"));
        filters.getChildAt(1).performClick();
        waitFor(() -> true);
        editor.getView().findViewById(R.id.btn_done).performClick();

        assertTrue(host.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(host).getResultCode());
        Intent data = Shadows.shadowOf(host).getResultIntent();
        JSONObject config = new JSONObject(data.getStringExtra("videoConfig"));
        assertEquals("bright", config.getString("themeId"));
        String firstTrack = api("/api/video/editor/create-automations.json", "craftItemId", "1013")
                .getJSONObject("result").getJSONArray("audioTracks").getJSONObject(0).getString("id");
        assertEquals(firstTrack, config.getString("audioTrackId"));
        // the finished host goes, and the editor with it
        hosting.pause().stop().destroy();
    }
}
