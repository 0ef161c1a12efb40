package com.garralix.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.activities.EditorActivity;
import com.garralix.android.activities.VideoEditorActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Edit a video: the editor, started on a craft that asks for the video editor, opens
 * VideoEditorActivity; VideoEditorFragment fetches the craft's automations
 * (video/editor/create-automations), offers its themes as filter previews, and hands the theme
 * and sound track picked back to the editor, whose save sends them to the server; opened again,
 * it starts at the saved theme. GL draws
 * nothing under Robolectric, so the previews are blank. Nothing in the app starts EditorActivity
 * or sets "openVideoEditor", so the test starts it on a craft with the flag that EditorActivity
 * reads.
 */
public class EditVideoTest extends AppTestBase {

    @Test
    public void pickedThemeIsHandedBackAndSaved() throws Exception {
        signIn("maria");
        JSONObject craft = api("/api/item/get.json", "id", "1013").getJSONObject("result").put("openVideoEditor", true);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class).putExtra("craftItem", craft.toString());
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, start).setup().get();
        assertTrue(waitFor(() -> Shadows.shadowOf(editor).peekNextStartedActivityForResult() != null));
        Intent opened = Shadows.shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(VideoEditorActivity.class.getName(), opened.getComponent().getClassName());

        ActivityController<VideoEditorActivity> hosting = Robolectric.buildActivity(VideoEditorActivity.class, opened).setup();
        VideoEditorActivity host = hosting.get();
        ViewGroup filters = host.findViewById(R.id.toolbar_video_filters_linear_layout);
        assertTrue(waitFor(() -> texts(filters).contains("Bright")));
        assertTrue(texts(host).contains("Lemon tart"));
        filters.getChildAt(1).performClick();
        waitFor(() -> true);
        host.findViewById(R.id.btn_done).performClick();

        assertTrue(host.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(host).getResultCode());
        Intent data = Shadows.shadowOf(host).getResultIntent();
        // the finished host goes, and the video editor with it
        hosting.pause().stop().destroy();
        Shadows.shadowOf(editor).receiveResult(opened, Activity.RESULT_OK, data);
        editor.findViewById(R.id.toolbar_icon_save).performClick();

        String firstTrack = api("/api/video/editor/create-automations.json", "craftItemId", "1013")
                .getJSONObject("result").getJSONArray("audioTracks").getJSONObject(0).getString("id");
        assertTrue(waitFor(() -> {
            JSONObject saved = api("/api/item/get.json", "id", "1013").getJSONObject("result").optJSONObject("experience");
            return saved != null && "bright".equals(saved.optString("themeId")) && firstTrack.equals(saved.optString("audioTrackId"));
        }));

        // opened again, the video editor starts at the saved theme
        EditorActivity again = Robolectric.buildActivity(EditorActivity.class, start).setup().get();
        assertTrue(waitFor(() -> Shadows.shadowOf(again).peekNextStartedActivityForResult() != null));
        VideoEditorActivity reopened = Robolectric.buildActivity(VideoEditorActivity.class,
                Shadows.shadowOf(again).getNextStartedActivityForResult().intent).setup().get();
        ViewGroup themes = reopened.findViewById(R.id.toolbar_video_filters_linear_layout);
        assertTrue(waitFor(() -> texts(themes).contains("Bright")));
        assertEquals(reopened.getResources().getColor(R.color.accent), label(themes, 1).getCurrentTextColor());
        assertNotEquals(reopened.getResources().getColor(R.color.accent), label(themes, 0).getCurrentTextColor());
    }

    private static TextView label(ViewGroup themes, int index) {
        return themes.getChildAt(index).findViewById(R.id.view_filter_placeholder_text_view);
    }
}
