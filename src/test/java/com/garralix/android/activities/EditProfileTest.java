/*
 * Drives the profile editor and avatar and language pickers against the stub server, then checks
 * the server's store and the session for what was saved. Each screen is built with Robolectric
 * from the intent the screen before it started, so a test walks the same path a member's taps
 * would. Requests run in the background, so every check that depends on a server answer polls with
 * waitFor rather than asserting at once. The avatar test also hands activity results back by hand,
 * because separately built activities don't pass results to each other.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.fragments.ProfileEditFragment;
import com.garralix.android.util.SessionManager;
import com.garralix.stubserver.Model;
import com.lyft.android.scissors.CraftCropView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Map;

import static com.garralix.android.activities.SeeProfileTest.openProfile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Edit the profile: on her own profile the member opens the editor from the settings
 * button, changes her name and about text and saves (secure/user/profile/update); the profile
 * then shows them and the server has them.
 */
public class EditProfileTest extends AppTestBase {

    @Test
    public void editedProfileIsSavedAndShown() throws Exception {
        signIn("maria");
        // a link she keeps as it is
        server.getStore().findUser("maria").personalLink = "https://maria.example";
        UserProfileActivity profile = openProfile(server, "maria");
        // The profile loads asynchronously, so the settings button is only used after her existing
        // about text is on screen.
        assertTrue(waitFor(() -> texts(profile).contains("I bake on weekends.")));

        profile.findViewById(R.id.btn_settings).performClick();
        assertTrue(waitFor(() -> profile.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ProfileEditFragment));
        // The editor fragment arrives in a pending transaction; running it first makes its edit
        // fields findable, otherwise findViewById would return null for them.
        profile.getSupportFragmentManager().executePendingTransactions();
        ((TextView) profile.findViewById(R.id.edit_text_name)).setText("Maria L. Lopes");
        ((TextView) profile.findViewById(R.id.edit_text_about)).setText("  Tarts and soups. ");
        ((TextView) profile.findViewById(R.id.edit_text_instagram)).setText("https://instagram.com/maria");
        // The right toolbar icon is the editor's save, which sends the update and returns to the
        // profile.
        profile.findViewById(R.id.toolbar_icon_right).performClick();

        assertTrue(waitFor(() -> texts(profile).contains("Tarts and soups.") && texts(profile).contains("Maria L. Lopes")));
        Model.User maria = server.getStore().findUser("maria");
        assertEquals("Maria L. Lopes", maria.name);
        // The about text was typed with spaces at both ends, so this checks that the save trims
        // them: "  Tarts and soups. " is stored as "Tarts and soups.".
        assertEquals("Tarts and soups.", maria.about);
        assertEquals("https://instagram.com/maria", maria.instagramLink);
        // The YouTube field was left untouched and is stored as an empty string, while the
        // personal link seeded above survives the save.
        assertEquals("", maria.youtubeLink);
        assertEquals("https://maria.example", maria.personalLink);
    }

    /**
     * A new avatar from the gallery, as the profile picture's tap opens it: the picked image is
     * cropped in ImageCropActivity, uploaded and set as the avatar (secure/user/profile/update-avatar),
 * and the old picture deleted (secure/media/delete).
     */
    @Test
    public void avatarFromGalleryIsCroppedAndUploaded() throws Exception {
        // The flag added to her user JSON makes the editor open its picture source dialog as soon
        // as it starts, which is why the test only waits for a dialog and never taps the picture.
        JSONObject user = signIn("maria").getJSONObject("user").put("userEditChangeAvatar", true);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        UserProfileEditActivity.start(from, user);
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        UserProfileEditActivity edit = Robolectric.buildActivity(UserProfileEditActivity.class, app.getNextStartedActivity()).setup().get();

        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 1 is checked to be Gallery before it is clicked, so a reordered list fails here
        // rather than opening the camera.
        assertEquals("Gallery", sources.getAdapter().getItem(1));
        sources.performItemClick(null, 1, 1);
        Intent picker = Shadows.shadowOf(edit).getNextStartedActivity();
        File picked = new File(edit.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A real 60 by 40 PNG is written so the crop view has a decodable image to load from
            // the returned file URI.
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Shadows.shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().setDataAndType(Uri.fromFile(picked), "image/png"));

        // Receiving the picker's result makes the editor start the crop screen, whose intent is
        // taken next.
        Intent cropIntent = Shadows.shadowOf(edit).getNextStartedActivity();
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, cropIntent).setup().visible().get();
        // the picture, which the crop view loads in the background, shows before she confirms
        assertTrue(waitFor(() -> ((CraftCropView) crop.findViewById(R.id.crop_view)).getCroppedBitmap() != null));
        crop.findViewById(R.id.confirm_icon).performClick();
        assertTrue(waitFor(crop::isFinishing));
        // The crop screen's result is delivered to the editor by hand, and only then does the
        // upload start.
        Shadows.shadowOf(edit).receiveResult(cropIntent, Activity.RESULT_OK, null);

        Model.User maria = server.getStore().findUser("maria");
        // The old avatar id is read from the session's user JSON, so any change to the store's
        // value shows the upload replaced it.
        long before = user.getLong("avatarMediaId");
        assertTrue(waitFor(() -> maria.avatarMediaId != before));
        // the session keeps the member, with the new picture
        assertTrue(waitFor(() -> SessionManager.getInstance().getUser().optString("avatarUrl").endsWith("/" + maria.avatarMediaId)));
        assertEquals("maria", SessionManager.getInstance().getUser().optString("username"));
        // and the old picture is deleted from the server in the background
        Map<Long, Model.Media> media = ReflectionHelpers.getField(server.getStore(), "media");
        assertTrue(waitFor(() -> {
            // Started services are run on every poll, so the background delete of the old picture
            // can happen before the media entry is checked again.
            runStartedServices();
            return !media.containsKey(before);
        }));
    }

    /** The spoken languages the member picks in the editor are kept for the session and listed on the button. */
    @Test
    public void spokenLanguagesArePicked() throws Exception {
        JSONObject user = signIn("maria").getJSONObject("user");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        UserProfileEditActivity.start(from, user);
        UserProfileEditActivity edit = Robolectric.buildActivity(UserProfileEditActivity.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().visible().get();
        TextView button = edit.findViewById(R.id.btn_change_language);
        button.performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView languages = dialog.getListView();
        // The loop keeps the last row whose tag is pt-BR; if none matches the index stays at -1
        // and the click below fails.
        int portuguese = -1;
        for (int i = 0; i < languages.getCount(); i++) {
            portuguese = "pt-BR".equals(((CraftLocale) languages.getItemAtPosition(i)).getLanguageTag()) ? i : portuguese;
        }
        // The clicked row's view comes from the adapter, and the dialog's positive button then
        // confirms the choice.
        languages.performItemClick(languages.getAdapter().getView(portuguese, null, languages), portuguese, portuguese);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(SessionManager.getInstance().getLocales().contains(CraftLocale.forLanguageTag("pt-BR")));
        // The button lists the picked language by its display name, which for pt-BR contains
        // "Brasil".
        assertTrue(button.getText().toString().contains("Brasil"));
    }

    /** A language she already speaks is listed once, at the top, when she opens the dialog again. */
    @Test
    public void spokenLanguageIsListedOnce() throws Exception {
        JSONObject user = signIn("maria").getJSONObject("user");
        // Seeding the session with pt-BR before the editor opens makes it a language she already
        // speaks.
        SessionManager.getInstance().setLocales(Collections.singleton(CraftLocale.forLanguageTag("pt-BR")));
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        UserProfileEditActivity.start(from, user);
        UserProfileEditActivity edit = Robolectric.buildActivity(UserProfileEditActivity.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().visible().get();
        edit.findViewById(R.id.btn_change_language).performClick();

        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int portuguese = 0;
        for (int i = 0; i < languages.getCount(); i++) {
            // Every matching row adds one, so a duplicate entry would push the count to 2.
            portuguese += "pt-BR".equals(((CraftLocale) languages.getItemAtPosition(i)).getLanguageTag()) ? 1 : 0;
        }
        assertEquals(1, portuguese);
        // Besides appearing once, the known language must be the dialog's first row.
        assertEquals("pt-BR", ((CraftLocale) languages.getItemAtPosition(0)).getLanguageTag());
    }
}
