package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.stubserver.Model;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Writing a craft: the home screen opens a new editor, the user types a title and a text
 * and saves; the save job sends the craft to the server in the background, and it comes back
 * from item/get. Publishing asks for what a craft still lacks, and once complete it is published
 * by the same job; deleting from the editor's menu takes the craft off the server.
 */
public class WriteCraftTest extends AppTestBase {

    /** Opens the editor as the home screen does: on a new craft (null) from its bottom bar, else on the given one. */
    private Activity openEditor(JSONObject craft) throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        if (craft == null) {
            IntentLauncher.openNewEditor(home, "bottombar");
        } else {
            IntentLauncher.openCraftItem(home, craft);
        }
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(NewEditorActivity.class.getName(), next.getComponent().getClassName());
        Activity editor = Robolectric.buildActivity(NewEditorActivity.class, next).setup().get();
        assertTrue(waitFor(() -> editor.findViewById(R.id.tf_title) != null && editor.findViewById(R.id.tf_title).isShown()));
        return editor;
    }

    /** The texts of the dialog on top. */
    private static List<String> dialogTexts() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The crafts of the signed-in user the server holds, drafts included, with the given title. */
    private JSONObject ownCraft(String title) {
        JSONArray crafts = ApiHelper.get("/api/secure/item/list-for-offline.json").loadResponse().getResultArray();
        for (int i = 0; crafts != null && i < crafts.length(); i++) {
            if (title.equals(crafts.optJSONObject(i).optString("title"))) {
                return crafts.optJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void savedCraftReachesTheServer() throws Exception {
        signIn("maria");
        Activity editor = openEditor(null);
        ((EditText) editor.findViewById(R.id.tf_title)).setText("Pickled plums");
        ((EditText) editor.findViewById(R.id.tf_subtitle)).setText("Salty and sour, ready in a month");
        editor.findViewById(R.id.toolbar_icon_save).performClick();

        assertTrue(waitFor(() -> ownCraft("Pickled plums") != null));
        long id = ownCraft("Pickled plums").getLong("id");
        JSONObject craft = ApiHelper.getUnsecured("/api/item/get.json", "id", id).loadResponse().getResult();
        assertEquals("Pickled plums", craft.getString("title"));
        assertEquals("Salty and sour, ready in a month", craft.getString("subtitle"));
    }

    /** A material cleared from its row comes back with the undo the editor offers. */
    @Test
    public void clearedMaterialComesBackWithUndo() throws Exception {
        signIn("maria");
        Activity editor = openEditor(null);
        editor.findViewById(R.id.btn_add_material).performClick();
        ViewGroup materials = editor.findViewById(R.id.materials_container);
        int rows = materials.getChildCount();
        View row = materials.getChildAt(rows - 1);
        ((EditText) row.findViewById(R.id.edit_text_description)).setText("4 lemons");
        row.findViewById(R.id.btn_clear).performClick();
        assertEquals(rows - 1, materials.getChildCount());
        assertTrue(waitFor(() -> editor.findViewById(R.id.snackbar_action) != null && editor.findViewById(R.id.snackbar_action).isShown()));
        editor.findViewById(R.id.snackbar_action).performClick();
        assertTrue(waitFor(() -> texts(materials).contains("4 lemons")));
    }

    /** The cards of a size that hold a picture, under a view. */
    private static int photoCards(View view) {
        int count = view instanceof CardView && view.getLayoutParams().width > 0 && ((CardView) view).getChildAt(0) instanceof CustomImageView ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += photoCards(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    /**
     * A published craft with steps and a video set-up, opened in the editor from its page, shows
     * its steps with their photos, and keeps its video when a step is changed and saved.
     */
    @Test
    public void editedCraftKeepsItsVideo() throws Exception {
        signIn("maria");
        Map<Long, Model.Craft> crafts = ReflectionHelpers.getField(server.getStore(), "crafts");
        for (Model.Craft craft : crafts.values()) {
            if ("Lemon tart".equals(craft.title)) {
                craft.experience = new JSONObject().put("themeId", "evening");
            }
        }
        Activity base = Robolectric.buildActivity(Activity.class).setup().get();
        CraftItemTabActivity.start(base, ownCraft("Lemon tart"), true);
        Activity page = Robolectric.buildActivity(CraftItemTabActivity.class, Shadows.shadowOf(base).getNextStartedActivity()).setup().get();
        assertTrue(waitFor(() -> page.findViewById(R.id.toolbar_icon_right) != null && page.findViewById(R.id.toolbar_icon_right).isShown()));
        page.findViewById(R.id.toolbar_icon_right).performClick();
        Activity editor = Robolectric.buildActivity(NewEditorActivity.class, Shadows.shadowOf(page).getNextStartedActivity()).setup().get();
        assertTrue(waitFor(() -> editor.findViewById(R.id.tf_title) != null && editor.findViewById(R.id.tf_title).isShown()));
        ViewGroup steps = editor.findViewById(R.id.directions_container);
        assertTrue(steps.isShown() && editor.findViewById(R.id.btn_publish).isShown());
        // its first two steps have their photos, in cards of a size
        assertEquals(2, photoCards(steps));
        // it is published: the button saves it, not a draft, in a colour that shows
        TextView save = editor.findViewById(R.id.toolbar_icon_save);
        assertEquals(editor.getString(R.string.save), save.getText().toString());
        assertNotEquals(0, save.getCurrentTextColor());
        ((EditText) steps.getChildAt(2).findViewById(R.id.edit_text_description)).setText("Top with meringue and chill.");
        editor.findViewById(R.id.toolbar_icon_save).performClick();
        assertTrue(waitFor(() -> ownCraft("Lemon tart").getJSONObject("verticalDetail").toString().contains("Top with meringue and chill.")));
        assertEquals("evening", ownCraft("Lemon tart").getJSONObject("experience").getString("themeId"));
    }

    /** Taps a picture (a CustomImageView), whose tap goes to the view over it. */
    private static void tapPicture(View picture) {
        ViewGroup views = (ViewGroup) picture;
        for (int i = 0; i < views.getChildCount(); i++) {
            if (views.getChildAt(i).hasOnClickListeners()) {
                views.getChildAt(i).performClick();
            }
        }
    }

    /** A saved craft's cover is tapped and deleted; on a phone with no camera the empty cover offers the gallery. */
    @Test
    public void savedCoverIsDeletedAndTheGalleryOffered() throws Exception {
        signIn("maria");
        long cover = ownCraft("Lemon tart").getJSONObject("coverMedia").getLong("id");
        Activity editor = openEditor(ownCraft("Lemon tart"));
        tapPicture(editor.findViewById(R.id.cover_photo));
        // its trash, shown in the editor's modal, and the confirmation
        assertTrue(waitFor(() -> editor.findViewById(R.id.picture_preview_trash_icon).isShown()));
        editor.findViewById(R.id.picture_preview_trash_icon).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Map<Long, Model.Media> media = ReflectionHelpers.getField(server.getStore(), "media");
        assertTrue(waitFor(() -> !media.containsKey(cover)));

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        editor.findViewById(R.id.cover_photo_icons_container_touch_feedback).performClick();
        ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Gallery", sources.getAdapter().getItem(1));
        sources.performItemClick(null, 1, 1);
        assertTrue(waitFor(() -> Shadows.shadowOf(editor).peekNextStartedActivity() != null));
        assertEquals(Intent.ACTION_CHOOSER, Shadows.shadowOf(editor).getNextStartedActivity().getAction());
    }

    @Test
    public void incompleteCraftIsNotPublished() throws Exception {
        signIn("maria");
        Activity editor = openEditor(null);
        ((EditText) editor.findViewById(R.id.tf_title)).setText("Pickled plums");
        editor.findViewById(R.id.btn_publish).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // the editor names what is missing, and asks for no confirmation
        String message = String.join("\n", dialogTexts());
        assertTrue(message, message.contains("Cover photo") && message.contains("Materials") && message.contains("Steps"));
        assertFalse(message.contains("Title"));
    }

    @Test
    public void draftIsPublished() throws Exception {
        signIn("maria");
        JSONObject tart = ownCraft("Lemon tart");
        // she has taken her tart back to the drafts
        ApiHelper.getUnsecured("/api/secure/item/publish.json", "itemId", tart.getLong("id"), "publish", "false").loadResponse();
        Activity editor = openEditor(ownCraft("Lemon tart"));
        // it lacks its materials: she adds one, and publishes
        editor.findViewById(R.id.btn_add_material).performClick();
        ViewGroup materials = editor.findViewById(R.id.materials_container);
        ((EditText) materials.getChildAt(materials.getChildCount() - 1).findViewById(R.id.edit_text_description)).setText("4 lemons");
        editor.findViewById(R.id.btn_publish).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogTexts().contains("Publish this project now?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(waitFor(() -> ownCraft("Lemon tart").optLong("published") > 0));
        assertTrue(ownCraft("Lemon tart").getJSONObject("verticalDetail").toString().contains("4 lemons"));
    }

    @Test
    public void deletedCraftLeavesTheServer() throws Exception {
        signIn("maria");
        Activity editor = openEditor(ownCraft("Tomato soup"));
        editor.findViewById(R.id.toolbar_icon_menu).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ListView menu = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == R.id.action_remove_item) {
                menu.performItemClick(null, i, i);
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(waitFor(editor::isFinishing));
        assertNull(ownCraft("Tomato soup"));
    }

    /** On a phone with a camera, a new step's photo is taken in the editor and kept with the step on save. */
    @Test
    @Config(shadows = TakePhotoTest.BackCamera.class)
    public void stepPhotoIsTakenAndKept() throws Exception {
        signIn("maria");
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Activity editor = openEditor(ownCraft("Tomato soup"));
        editor.findViewById(R.id.btn_add_direction_picture).performClick();
        View modal = editor.findViewById(R.id.modal_camera_view);
        assertTrue(waitFor(modal::isShown));
        // the camera stays open once its gallery row shows
        assertFalse(waitFor(() -> !modal.isShown(), 2));
        View camera = modal.findViewById(R.id.camera_icon);
        while (!(camera instanceof CustomCameraView)) {
            camera = (View) camera.getParent();
        }
        TextureView preview = ReflectionHelpers.getField(camera, "cameraTextureView");
        SurfaceTexture surface = new SurfaceTexture(0);
        preview.setSurfaceTexture(surface);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 480);
        TakePhotoTest.touch(camera.findViewById(R.id.dummy_touch_container), camera.findViewById(R.id.camera_icon));
        View confirm = camera.findViewById(R.id.select_icon);
        assertTrue(waitFor(confirm::isShown));
        TakePhotoTest.touch(confirm, confirm);
        View step = ((ViewGroup) editor.findViewById(R.id.directions_container)).getChildAt(2);
        assertTrue(waitFor(() -> !modal.isShown() && photoCards(step) == 1));

        editor.findViewById(R.id.toolbar_icon_save).performClick();
        JSONObject[] saved = new JSONObject[1];
        assertTrue(waitFor(() -> (saved[0] = ownCraft("Tomato soup").getJSONObject("verticalDetail").getJSONObject("directionGroups")
                .getJSONArray("list").getJSONObject(0).getJSONArray("directions").optJSONObject(2)) != null
                && saved[0].optJSONArray("medias") != null && saved[0].getJSONArray("medias").length() == 1));
    }
}
