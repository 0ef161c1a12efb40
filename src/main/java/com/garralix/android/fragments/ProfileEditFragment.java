/*
 * Edits a user's profile. It fills text fields from a user JSON object, lets the user replace the
 * avatar by camera or gallery followed by a crop step, uploads the cropped image, and posts the
 * edited text fields to the profile update endpoint. The picture flow is a chain of activity
 * results: camera (1001) or picker, then resize, then crop (1002), then upload. pictureType,
 * cameraFile, cameraUri and cropUri carry the flow across these steps and are kept in saved state.
 * Avatar and background media ids are tracked so each upload sends the latest known id. A host
 * implementing ProfileUpdateListener is told when a save succeeds.
 */
package com.garralix.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.FileProvider;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.ImageCropActivity;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.languages.LanguageDialogs;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.ExperienceLauncher;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.Logger;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.PrefixTextWatcher;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StorageUtils;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.UserAvatarUtils;
import com.garralix.android.views.FeedAdapter;
import com.garralix.android.views.callbacks.ValueCallback;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.TextIconDrawable;
import com.karumi.dexter.MultiplePermissionsReport;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditFragment extends BaseFragment {

    /**
     * Implemented by the host activity to receive the user object returned by a successful save.
     * It is picked up in onAttach.
     */
    public interface ProfileUpdateListener {
        void onProfileUpdated(JSONObject user);
    }

    /**
     * Set in onAttach only when the context implements the interface, and cleared in onDetach, so
     * it may be null when a save completes.
     */
    private ProfileUpdateListener listener;
    private LoadingOverlay loadingIndicator;
    private TextView versionText;
    private TextInputEditText nameField;
    private TextInputEditText locationField;
    private TextInputEditText aboutField;
    private TextInputEditText instagramField;
    private TextInputEditText youtubeField;
    private TextInputEditText personalLinkField;
    private Toolbar toolbar;

    /**
     * User JSON being edited. It is loaded in onCreate and also carries the one-shot flags that
     * onCreateView reads.
     */
    private JSONObject user;
    private Long userId;
    /**
     * Fixed URL prefixes that each link field starts with. getValueOrEmpty uses them to tell an
     * untouched field from a real link.
     */
    private String instagramPrefix;
    private String youtubePrefix;
    private String personalLinkPrefix;
    /**
     * Capture target used only when a FileProvider uri is needed. Otherwise the media-store uri in
     * cameraUri is resolved back to a file after capture.
     */
    private File cameraFile;
    private Uri cameraUri;
    private String errorMessage;
    private int pictureSize;
    private CustomImageView profilePicture;
    /**
     * Which picture is being replaced. 1 crops square and uploads to the avatar endpoint; 2 crops
     * at 16:9 and uploads to the background endpoint. showPictureSourceDialog sets it to 1.
     */
    private int pictureType;
    private int screenWidth;
    private int coverHeight;
    /**
     * File uri of the resized image handed to the crop activity. It is resolved back to a file
     * when request 1002 returns.
     */
    private Uri cropUri;
    /**
     * -1 means no media id is known. uploadPicture sends the id for its picture type and replaces
     * it with the id returned by the upload callback.
     */
    private long backgroundMediaId = -1;
    private long avatarMediaId = -1;
    /**
     * Keeps the current upload listener reachable, since the upload only holds it weakly.
     */
    private CraftApplication.ProfileUpdateListener uploadListener;

    /**
     * Without a user no arguments are set, so onCreate skips the user lookup and closeWithoutUser
     * never runs.
     */
    public static ProfileEditFragment newInstance(JSONObject user) {
        ProfileEditFragment fragment = new ProfileEditFragment();
        if (user != null) {
            Bundle args = new Bundle();
            IntentCache.putUserInBundle(args, user);
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The user is read only when arguments exist. The saved state, whose one-shot flags are
        // cleared, is tried first, and closeWithoutUser runs when neither yields one.
        if (getArguments() != null) {
            user = IntentCache.getUserFromBundle(savedInstanceState);
            if (user == null) {
                // fall back to the arguments
                user = IntentCache.getUserFromBundle(getArguments());
            }

            if (user == null) {
                closeWithoutUser();
            } else {
                // optLong gives 0 when the user object has no id.
                userId = user.optLong("id");
            }
        }
        // Picture-flow state is restored whether or not arguments exist, so a camera or crop
        // result arriving after recreation can still find its file and uris.
        if (savedInstanceState != null) {
            pictureType = savedInstanceState.getInt("pictureType");
            cameraFile = (File) savedInstanceState.getSerializable("cameraFile");
            cameraUri = savedInstanceState.getParcelable("cameraUri");
            cropUri = savedInstanceState.getParcelable("cropUri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Any failure while writing the bundle is reported rather than thrown, and super still
        // runs afterwards.
        try {
            if (user != null) {
                // userId is unboxed here. This branch is only reached when a user was loaded, and
                // onCreate sets userId together with the user.
                outState.putString("user", user.toString());
                outState.putLong("userId", userId);
            }
            outState.putInt("pictureType", pictureType);
            outState.putSerializable("cameraFile", cameraFile);
            outState.putParcelable("cameraUri", cameraUri);
            outState.putParcelable("cropUri", cropUri);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        super.onSaveInstanceState(outState);
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_profile_edit, container, false);

        try {
            versionText = (TextView) view.findViewById(R.id.text_view_version);
            versionText.setText("1.0.1.587");
        } catch (Exception e) {
            versionText.setText("");
            CrashReporter.logException(e);
        }

        // inflate the newsletter checkbox into its area
        FeedAdapter.FollowCheckboxView.getOrCreate((FrameLayout) view.findViewById(R.id.newsletter_layout_area), R.layout.list_item_home_header_checkbox);

        // Shown by onFileResult when no file comes back.
        errorMessage = StringResources.getString(R.string.gallery_image_select_error);
        loadingIndicator = new LoadingOverlay(getContext());
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        View iconSave = view.findViewById(R.id.toolbar_icon_right);
        iconSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        int insetSmall = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_quarter);

        // Three accent-colored icons of one size that sit at the start edge of the link fields.
        TextIconDrawable iconDrawableInstagram = new TextIconDrawable(getActivity(), R.string.icon_instagram)
                .setSizeRes(R.dimen.user_profile_edit_social_icon_size)
                .setColorRes(R.color.accent);
        TextIconDrawable iconDrawableYoutube = new TextIconDrawable(getActivity(), R.string.icon_youtube_play)
                .setSizeRes(R.dimen.user_profile_edit_social_icon_size)
                .setColorRes(R.color.accent);
        TextIconDrawable iconDrawableLink = new TextIconDrawable(getActivity(), R.string.icon_globe)
                .setSizeRes(R.dimen.user_profile_edit_social_icon_size)
                .setColorRes(R.color.accent);

        instagramField = (TextInputEditText) view.findViewById(R.id.edit_text_instagram);
        UiHelper.setCompoundDrawablesRtl(isLocaleRtl(), instagramField, iconDrawableInstagram, null, null, null);
        instagramField.setCompoundDrawablePadding(insetSmall);
        // Each link field starts out holding only its prefix. populateFields runs later and
        // replaces the prefix with a stored link when one exists, so this order must stay.
        instagramPrefix = "https://instagram.com/";
        instagramField.setText(instagramPrefix);
        instagramField.addTextChangedListener(new PrefixTextWatcher(instagramPrefix, instagramField));

        youtubeField = (TextInputEditText) view.findViewById(R.id.edit_text_youtube);
        UiHelper.setCompoundDrawablesRtl(isLocaleRtl(), youtubeField, iconDrawableYoutube, null, null, null);
        youtubeField.setCompoundDrawablePadding(insetSmall);
        youtubePrefix = "https://youtube.com/";
        youtubeField.setText(youtubePrefix);
        youtubeField.addTextChangedListener(new PrefixTextWatcher(youtubePrefix, youtubeField));

        personalLinkField = (TextInputEditText) view.findViewById(R.id.edit_text_personal_link);
        UiHelper.setCompoundDrawablesRtl(isLocaleRtl(), personalLinkField, iconDrawableLink, null, null, null);
        personalLinkField.setCompoundDrawablePadding(insetSmall);
        personalLinkPrefix = "http://";
        personalLinkField.setText(personalLinkPrefix);
        personalLinkField.addTextChangedListener(new PrefixTextWatcher(personalLinkPrefix, personalLinkField));

        nameField = (TextInputEditText) view.findViewById(R.id.edit_text_name);
        locationField = (TextInputEditText) view.findViewById(R.id.edit_text_location);
        aboutField = (TextInputEditText) view.findViewById(R.id.edit_text_about);

        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(getContext());
        screenWidth = metrics.widthPixels;
        coverHeight = Math.round((float) screenWidth / (16f / 9));

        // Square pixel size used both for the loaded avatar and for the local preview shown during
        // an upload.
        pictureSize = AppResources.getDimensionPixelSize(R.dimen.user_profile_page_picture_size);

        profilePicture = (CustomImageView) view.findViewById(R.id.profile_picture);
        profilePicture.setBadgeEnabled(false);
        profilePicture.setBackgroundDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.user_picture_placeholder_circular));
        profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showPictureSourceDialog();
            }
        });

        StringResources.getString(R.string.new_background_picture);

        final TextView languageButton = (TextView)view.findViewById(R.id.btn_change_language);
        // The button starts with the session's locales and is rewritten from the dialog's
        // selection.
        setLanguageText(languageButton, SessionManager.getInstance().getLocales());
        languageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanguageDialogs.showSpokenLanguagesDialog(getActivity(), new LanguageDialogs.LanguageSelectionListener() {
                    @Override
                    public void onLanguagesSelected(Set<CraftLocale> selectedLocales, boolean selectionChanged) {
                        setLanguageText(languageButton, selectedLocales);
                        // Other screens learn that the language list changed, together with
                        // whether the selection actually differs, and home is asked to refresh.
                        BroadcastManagerHelper.triggerLanguageListUpdate(getActivity(), selectionChanged);
                        BroadcastManagerHelper.triggerHomeShouldRefresh(getActivity());
                    }
                });
            }
        });

        view.findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).showLogoutConfirmation();
            }
        });

        view.findViewById(R.id.btn_invite_friends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading overlay is shared so the invite flow can show progress.
                ExperienceLauncher.inviteFriends(getActivity(), loadingIndicator, null);
                AnalyticsHelper.logEvent("Invite Friends Menu");
            }
        });

        view.findViewById(R.id.btn_debug).setVisibility(View.GONE);

        // Must run after every field and prefix is set up, because it overwrites prefix text and
        // loads the avatar into profilePicture.
        populateFields();

        final View root = view.findViewById(R.id.main_content);

        // The about flag wins over the avatar flag. For the avatar, the source dialog is posted to
        // the root view so it opens after onCreateView returns. The flags are then set to false on
        // the same object that onSaveInstanceState writes out, so a recreated screen does not
        // repeat this.
        if (user != null) {
            try {
                // focus the about field
                if (user.optBoolean("userEditChangeAbout", false)) {
                    aboutField.requestFocus();
                } else {
                    if (user.optBoolean("userEditChangeAvatar", false)) {
                        root.post(new Runnable() {
                            @Override
                            public void run() {
                                showPictureSourceDialog();
                            }
                        });
                    }

                    root.requestFocus();
                    KeyboardUtils.hideKeyboardFor(getActivity());
                }

                // clear the one-shot flags
                user.put("userEditChangeAvatar", false);
                user.put("userEditChangeAbout", false);

            } catch (JSONException e) {
                CrashReporter.logException(e);
            }
        }

        return view;
    }

    /**
     * Only the avatar is chosen here, so pictureType becomes 1 before either source runs. One
     * listener leads to the camera; the other opens the gallery picker with request code 1000.
     */
    private void showPictureSourceDialog() {
        String pictureMessage = StringResources.getString(R.string.new_avatar_picture);

        pictureType = 1;
        DialogHelper.showPictureSourceDialog(getActivity(), pictureMessage, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestCameraPermission();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IntentLauncher.startImagePickerForResult(ProfileEditFragment.this, 1000, true);
            }
        }, null);
    }

    /**
     * Once every permission in the report is granted, this starts the capture with request code
     * 1001. The capture uri is created only while cameraUri is null, then reused: a FileProvider
     * uri over a DCIM file where DeviceUtils requires one, otherwise a new media-store image uri.
     * Failures are logged, and a toast is shown only while the activity is still active.
     */
    public void requestCameraPermission() {
        PermissionUtils.requestCameraPermission(getActivity(), new ValueCallback<MultiplePermissionsReport>() {
            @Override
            public void onResult(MultiplePermissionsReport value) {
                if (value.areAllPermissionsGranted()) {
                    try {
                        if (cameraUri == null) {
                            if (DeviceUtils.requiresFileProvider()) {
                                cameraFile = StorageUtils.getDcimFile("t_profile_pic.jpg");
                                // The authority must match a FileProvider declared by the app, or
                                // getUriForFile throws and the catch below handles it.
                                cameraUri = FileProvider.getUriForFile(getActivity(),
                                        "com.craftlog.android.cooking.provider",
                                        cameraFile);

                            } else {
                                cameraUri = StorageUtils.insertImageUri(getActivity());
                            }
                        }

                        IntentLauncher.startCamera(ProfileEditFragment.this, 1001, cameraUri);
                    } catch (Exception e) {
                        CrashReporter.logException(e);
                        if (isActivityActive()) {
                            ToastUtils.showToast(getActivity(), e.getLocalizedMessage());
                        }
                    }
                }
            }
        });
    }

    /**
     * Name, location and about are copied directly. Each link replaces the prefix only when the
     * stored link is non-empty, so a missing link leaves the prefix in place. The avatar media id
     * is taken only when an avatar URL exists; otherwise it stays -1.
     */
    public void populateFields() {
        if (user != null) {
            nameField.setText(user.optString("name"));
            locationField.setText(user.optString("location"));
            aboutField.setText(user.optString("about"));

            String instagramLink = user.optString("instagramLink", "");
            if (!TextUtils.isEmpty(instagramLink)) {
                instagramField.setText(instagramLink);
            }

            String youtubeLink = user.optString("youtubeLink", "");
            if (!TextUtils.isEmpty(youtubeLink)) {
                youtubeField.setText(youtubeLink);
            }

            String personalLink = user.optString("personalLink", "");
            if (!TextUtils.isEmpty(personalLink)) {
                personalLinkField.setText(personalLink);
            }

            UserAvatarUtils.loadAvatar(profilePicture, user, pictureSize, pictureSize, true);
            if (!TextUtils.isEmpty(user.optString("avatarUrl"))) {
                avatarMediaId = user.optLong("avatarMediaId", -1);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Toolbar setup needs a BaseActivity; other hosts get none.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setupToolbarWithTitleRes(toolbar, R.string.settings, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera result is resized before cropping.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // With a FileProvider the file is already known; otherwise the media-store uri is
            // resolved to a file.
            File capturedFile = DeviceUtils.requiresFileProvider() ? cameraFile : StorageUtils.resolveUriToFile(getActivity(), cameraUri);
            startCrop(StorageUtils.resizeImageFile(getActivity(), capturedFile));

        } else if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            // The file behind cropUri is uploaded as the pictureType chosen before the flow
            // started.
            uploadPicture(pictureType, StorageUtils.resolveUriToFile(getContext(), cropUri));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFileResult(Uri uri, File file, boolean portrait) {
        if (file != null) {
            startCrop(StorageUtils.resizeImageFile(getContext(), file));
        } else {
            DialogHelper.showCharSequenceMessage(getActivity(), errorMessage);
        }
    }

    /**
     * The aspect ratio follows pictureType: 1 for the square avatar, otherwise 16/9 (about 1.78),
     * which fits, for example, a 1920 by 1080 area.
     */
    private void startCrop(File file) {
        if (file != null) {
            float aspectRatio = 16f / 9;
            if (pictureType == 1) {
                aspectRatio = 1;
            }

            // onActivityResult reads the file back from this uri when request 1002 returns.
            cropUri = Uri.fromFile(file);
            ImageCropActivity.startForResult(this, 1002, cropUri, aspectRatio);
        } else {
            // A null file from resizing ends the flow with a toast.
            ToastUtils.showToastResource(getAppContext(), R.string.item_not_found);
        }
    }

    /**
     * Without a profile to edit the screen cannot work: the user is told and it closes.
     */
    private void closeWithoutUser() {
        ToastUtils.showToastResource(getAppContext(), R.string.item_not_found);
        finishActivity();
    }

    /**
     * Shows the local file at once as a preview, then uploads it through the application object.
     * The type picks both the endpoint and the media id sent: 2 is the background and 1 the
     * avatar. Any other value leaves the endpoint null and the id -1. The callback stores the
     * returned media id for its type. For the avatar it also loads the server URL and hides the
     * progress on the picture.
     */
    private void uploadPicture(final int type, File file) {
        if (file != null) {
            UserAvatarUtils.loadImage(profilePicture, "file://" + file.getAbsolutePath(), pictureSize, pictureSize, true, false);
        }

        String endpoint = null;
        if (type == 2) {
            endpoint = "/api/secure/user/profile/update-background.json";
        } else if (type == 1) {
            endpoint = "/api/secure/user/profile/update-avatar.json";
        }

        long mediaId = -1;
        if (2 == type) {
            mediaId = backgroundMediaId;
        } else if (1 == type) {
            mediaId = avatarMediaId;
        }

        // Each new upload replaces the stored listener, so only the latest upload's callback is
        // still held by this field.
        CraftApplication.getInstance().uploadProfilePicture(endpoint, mediaId, file, new WeakReference<CraftApplication.ProfileUpdateListener>(uploadListener = new CraftApplication.ProfileUpdateListener() {
            @Override
            public void onProfileUpdated(JSONObject media, long mediaId) {
                if (type == 2) {
                    backgroundMediaId = mediaId;
                } else if (type == 1) {
                    UserAvatarUtils.loadImage(profilePicture, media.optString("url"), pictureSize, pictureSize, true, false);
                    avatarMediaId = mediaId;
                    profilePicture.hideProgress();
                }
            }
        }));
    }

    private String getValueOrEmpty(String prefix, EditText editText) {
        String value = editText.getText().toString().trim();
        // && binds tighter than ||, so the null check and both startsWith tests form a single
        // case.
        if (TextUtils.isEmpty(value) || prefix.equals(value) || value != null && !value.startsWith(prefix)
                && !value.startsWith(prefix.replace("http://", "https://"))) {
            return "";
        }

        return value;
    }

    /**
     * Shows the overlay and posts every text field trimmed, with the link fields passed through
     * getValueOrEmpty. On success, the returned user is stored in the session, a user-update
     * broadcast is sent, and the listener, if any, receives the user. A null result does none of
     * these. Errors show the failure message when one exists.
     */
    private void saveProfile() {
        loadingIndicator.show();
        ApiHelper.post("/api/secure/user/profile/update.json",
                "name", nameField.getText().toString().trim(),
                "location", locationField.getText().toString().trim(),
                "about", aboutField.getText().toString().trim(),
                "instagramLink", getValueOrEmpty(instagramPrefix, instagramField),
                "youtubeLink", getValueOrEmpty(youtubePrefix, youtubeField),
                "personalLink", getValueOrEmpty(personalLinkPrefix, personalLinkField))
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        Logger.log("save - onSuccess - "+response.getText());
                        JSONObject saveUser = response.getResult();
                        if (saveUser != null) {
                            SessionManager.getInstance().saveUser(saveUser);

                            BroadcastManagerHelper.triggerUserUpdate(getActivity());
                            if (listener != null) {
                                listener.onProfileUpdated(saveUser);
                            }
                        }
                    }

                    @Override
                    public void onError(ApiResponse response) {
                        if (response.getFailure() != null) {
                            ToastUtils.showToast(getActivity(), response.getFailure().message);
                        }
                    }

                    @Override
                    public void onStart(ApiRequest request) {
                        loadingIndicator.dismiss();
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that do not implement the interface get no save notification.
        if (context instanceof ProfileUpdateListener) {
            listener = (ProfileUpdateListener) context;
        }
    }

    @Override
    public void onDetach() {
        // Cleared before detaching so a save that finishes later does not call into the old host.
        listener = null;
        KeyboardUtils.hideKeyboardFor(getActivity());
        super.onDetach();
    }

    @Override
    public String getTrackingName() {
        return "Edit Profile View";
    }

    @Override
    public Object[] getTrackingArgs() {
        // Tracking arguments are alternating label and value pairs.
        return new Object[] { "User ID", userId, "Username", user.optString("username") };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When every permission is granted, the camera flow is retried from the start.
        if (PermissionUtils.allGranted(grantResults)) {
            requestCameraPermission();
        }
    }

    /**
     * Joins the display country of each locale, written in that locale's own language, using ", ".
     * Null entries are skipped. For example, German-Germany and French-France give "Deutschland,
     * France". A null or empty set shows the change_language string instead.
     */
    public void setLanguageText(TextView languageButton, Set<CraftLocale> locales) {
        StringBuilder builder = new StringBuilder();
        if (locales != null && locales.size() > 0) {
            int i = 0;
            for (CraftLocale loc : locales) {
                if (loc != null) {
                    Locale l = loc.getLocale();
                    if (l != null) {
                        if (i > 0) {
                            builder.append(", ");
                        }

                        builder.append(l.getDisplayCountry(l));
                    }
                }

                i++;
            }

            languageButton.setText(builder.toString());
        } else {
            languageButton.setText(R.string.change_language);
        }
    }
}
