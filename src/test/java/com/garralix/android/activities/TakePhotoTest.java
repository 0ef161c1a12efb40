package com.garralix.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.views.components.CustomCameraView;

import com.garralix.stubserver.Model;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Taking a photo: the comment form opens its camera, a tap on the shutter takes a photo,
 * and the photo confirmed is uploaded and posted with the comment.
 */
@Config(shadows = TakePhotoTest.BackCamera.class)
public class TakePhotoTest extends AppTestBase {

    /** The phone's back camera. Robolectric's hands over no bytes; this one a JPEG of one colour. */
    @Implements(Camera.class)
    public static class BackCamera extends ShadowCamera {
        /** Whether the JPEG carries the EXIF block; some cameras write none. */
        static boolean exif = true;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.rgb(200, 120, 60));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            byte[] image = out.toByteArray();
            // a camera's JPEG starts with its EXIF block, here orientation 1 (upright) alone
            byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'I', 'I', 42, 0, 8, 0, 0, 0,
                    1, 0, 0x12, 0x01, 3, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0};
            ByteArrayOutputStream taken = new ByteArrayOutputStream();
            taken.write(image, 0, 2);
            taken.write(exif, 0, BackCamera.exif ? exif.length : 0);
            taken.write(image, 2, image.length - 2);
            jpeg.onPictureTaken(taken.toByteArray(), null);
        }
    }

    /** A finger's tap, to the view that takes the touches, on the middle of the view shown. */
    static void touch(View taking, View shown) {
        int[] at = new int[2];
        shown.getLocationOnScreen(at);
        float x = at[0] + shown.getWidth() / 2f, y = at[1] + shown.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        taking.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        taking.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void photoTakenInTheCommentFormIsPostedWithTheComment() throws Exception {
        signIn("maria");
        // the phone has a back camera, plays the shutter's sound and gives the app the permissions it asks for
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String threadId = api("/api/forum/thread/list.json", "forumId", api("/api/forum/list.json")
                .getJSONObject("result").getJSONArray("list").getJSONObject(0).getString("id"))
                .getJSONObject("result").getJSONArray("list").getJSONObject(0).getString("id");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumThreadCommentFormActivity.class)
                .putExtra("forumThreadId", Long.parseLong(threadId));
        Activity form = Robolectric.buildActivity(ForumThreadCommentFormActivity.class, intent).setup().visible().get();
        CustomCameraView camera = ReflectionHelpers.getField(form, "cameraView");
        ((View) ReflectionHelpers.getField(form, "addMediaButton")).performClick();
        assertTrue(waitFor(camera::isShown));
        // the phone hands the preview its surface once the view is on screen
        TextureView preview = ReflectionHelpers.getField(camera, "cameraTextureView");
        SurfaceTexture surface = new SurfaceTexture(0);
        preview.setSurfaceTexture(surface);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 480);
        Map<Long, Model.Media> media = ReflectionHelpers.getField(server.getStore(), "media");
        int before = media.size();
        touch(camera.findViewById(R.id.dummy_touch_container), camera.findViewById(R.id.camera_icon));
        View confirm = camera.findViewById(R.id.select_icon);
        assertTrue(waitFor(confirm::isShown));
        touch(confirm, confirm);

        // the photo is uploaded as the member's, and goes with the comment
        assertTrue(waitFor(() -> media.size() > before));
        assertEquals(server.getStore().findUser("maria").id, media.get(Collections.max(media.keySet())).userId);
        ((TextView) form.findViewById(R.id.edit_text_message)).setText("Mine, out of the oven.");
        form.findViewById(R.id.btn_ok).performClick();
        assertTrue(waitFor(form::isFinishing));
        JSONArray comments = api("/api/forum/thread/comment/list.json", "threadId", threadId).getJSONObject("result").getJSONArray("list");
        JSONObject comment = comments.getJSONObject(comments.length() - 1);
        assertEquals("Mine, out of the oven.", comment.getString("message"));
        assertEquals(1, comment.getJSONArray("medias").length());
    }

    /** A camera that writes no EXIF block: its photo, taken as upright, is posted all the same. */
    @Test
    public void photoWithoutExifIsPostedWithTheComment() throws Exception {
        BackCamera.exif = false;
        try {
            photoTakenInTheCommentFormIsPostedWithTheComment();
        } finally {
            BackCamera.exif = true;
        }
    }
}
