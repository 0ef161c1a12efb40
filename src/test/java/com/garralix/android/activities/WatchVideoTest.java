/*
 * Drives the video player screen end to end for a signed-in user. It launches the screen through
 * its start helper, and fires the player's end callback by hand to bring up the share overlay. It
 * then picks a sound track through a menu dialog and the picker's rows, and polls the server until
 * the craft's saved experience names that track.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.util.media.MediaPlayer2;
import com.garralix.android.views.components.CustomImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Watch a craft's video: VideoPlayerActivity opens with a craft's video, offers the sound
 * tracks of video/editor/create-automations-simple and saves the one picked to the server (as an
 * offline item, through SaveCraftJob), and shows the share overlay with the author at the end.
 * Robolectric decodes no media, so the end of playback is the player's own end callback, called
 * as ExoVideoPlayer does when the stream ends.
 */
public class WatchVideoTest extends AppTestBase {

    @Test
    public void pickedSoundTrackIsSavedAndTheEndShowsTheShareOverlay() throws Exception {
        signIn("maria");
        JSONObject craft = api("/api/item/get.json", "id", "1013").getJSONObject("result");
        // A bare activity is only the context that start() launches from; the Intent it records is
        // what builds the player screen.
        Activity base = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayerActivity.start(base, craft, null);
        VideoPlayerActivity screen = Robolectric.buildActivity(VideoPlayerActivity.class,
                Shadows.shadowOf(base).getNextStartedActivity()).setup().visible().get();

        CustomImageView video = screen.findViewById(R.id.image_view);
        // The listener is a private field of MediaPlayer2, so reflection reads it off the view's
        // player and calls onEnd directly.
        java.lang.reflect.Field listener = MediaPlayer2.class.getDeclaredField("stateListener");
        listener.setAccessible(true);
        ((MediaPlayer2.PlaybackCallback) listener.get(video.getPlayer())).onEnd();
        waitFor(() -> true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.share_container).getVisibility());
        assertTrue(texts(screen.findViewById(R.id.share_container)).contains("By Maria Lopes"));

        ViewGroup picker = screen.findViewById(R.id.music_picker_view_container);
        assertTrue(waitFor(() -> picker.getChildCount() > 0));
        Shadows.shadowOf(screen).clickMenuItem(3);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 picks the second entry of the dialog's list.
        choice.getListView().performItemClick(null, 1, 1);
        assertTrue(waitFor(() -> texts(picker).contains("Evening")));
        RecyclerView rows = findRows(picker);
        // The second row is tapped, and the expected id is read from the second audioTracks entry,
        // so the check holds only while the rows keep the server's order.
        rows.getChildAt(1).performClick();
        String evening = api("/api/video/editor/create-automations-simple.json", "craftItemId", "1013")
                .getJSONObject("result").getJSONArray("audioTracks").getJSONObject(1).getString("id");
        // A missing experience counts as not yet saved, and the poll keeps going until both the
        // track and the classic theme appear.
        assertTrue(waitFor(() -> {
            JSONObject saved = api("/api/item/get.json", "id", "1013").getJSONObject("result").optJSONObject("experience");
            return saved != null && evening.equals(saved.optString("audioTrackId")) && "classic".equals(saved.optString("themeId"));
        }));
    }

    /**
     * Searches depth-first in child order and returns the first RecyclerView found, or null when
     * the tree holds none.
     */
    private static RecyclerView findRows(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RecyclerView) {
                return (RecyclerView) child;
            }
            if (child instanceof ViewGroup && findRows((ViewGroup) child) != null) {
                return findRows((ViewGroup) child);
            }
        }
        return null;
    }
}
