/*
 * Lets the user edit name, location, about text, three social links and avatar, and also holds
 * language, logout and invite actions. The user JSON comes in through the arguments, bindUserData
 * writes it into the inputs, and saveProfile posts the trimmed fields, stores the returned user in
 * SessionManager and hands it to the host through OnProfileSavedListener. An avatar change runs
 * camera or gallery, then ImageCropActivity, then upload; request code 1001 marks the camera
 * result and 1002 the crop result in onActivityResult. imageTarget, photoUri, cropUri and
 * photoFile are kept in saved state so this chain survives recreation of the fragment.
 */
package com.garralix.android.fragments;

import android.Manifest;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.canelmas.let.AskPermission;
import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.network.api.ApiCallback;
import com.garralix.android.network.api.ApiError;
import com.garralix.android.network.api.ApiRequest;
import com.garralix.android.network.api.ApiResponse;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.ImageCropActivity;
import com.garralix.android.dialogs.LanguagePicker;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.Language;
import com.garralix.android.util.ActivityHelper;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastHelper;
import com.garralix.android.util.BundleUtils;
import com.garralix.android.util.DebugLog;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.FileUtils;
import com.garralix.android.util.InviteHelper;
import com.garralix.android.util.ItemNavigator;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.AvatarLoader;
import com.garralix.android.util.LayoutUtils;
import com.garralix.android.util.PermissionHelper;
import com.garralix.android.util.PrefixTextWatcher;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.VersionUtils;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconDrawable;
import com.garralix.android.views.FeedAdapter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileEditFragment extends BaseFragment {

    // 1 = avatar, 2 = background picture
    private int imageTarget;
    /**
     * Screen width divided by 1.777777777 and rounded; a 1080-pixel-wide screen gives 1080 /
     * 1.777777777 = 607.5, rounded to 608.
     */
    private int pictureHeight;
    private int screenWidth;
    /**
     * Square size in pixels from a dimension resource, used for both width and height whenever the
     * avatar image is loaded.
     */
    private int pictureSize;
    /**
     * Read from the user JSON's id in onCreate; optLong gives 0 when the key is missing. Reported
     * in the analytics params and written to saved state.
     */
    private Long userId;

    private OnProfileSavedListener profileSavedListener;
    private JSONObject user;
    private Uri photoUri;
    private Uri cropUri;
    /**
     * Camera target file, created only on Nougat and later, where the URI is built from it with
     * FileProvider; on older versions the file is resolved from photoUri after capture.
     */
    private File photoFile;

    private Toolbar toolbar;
    private CustomImageView profilePicture;
    private TextInputEditText nameInput;
    private TextInputEditText locationInput;
    private TextInputEditText aboutInput;
    private TextInputEditText instagramInput;
    /**
     * Initial text of the Instagram field and the prefix its PrefixTextWatcher is bound to;
     * getChangedValue treats text equal to it as no link.
     */
    private String instagramBaseUrl;
    private TextInputEditText youtubeInput;
    private String youtubeBaseUrl;
    private TextInputEditText personalLinkInput;
    private String personalLinkBaseUrl;

    private String galleryErrorMessage;
    /**
     * -1 means no media id is known yet; a finished upload for that target replaces it with the
     * returned id, which is sent along with the next upload of the same target.
     */
    private long backgroundMediaId = -1L;
    private long avatarMediaId = -1L;
    /**
     * Shown when saveProfile starts and dismissed in its onFinished callback; also passed to the
     * invite flow.
     */
    private ActivityHelper progressDialog;
    /**
     * Kept in a field because uploadMedia gets the callback only through a WeakReference; this
     * strong reference keeps it reachable for as long as the fragment is.
     */
    private CraftApplication.UploadCallback uploadCallback;

    private TextView versionText;

    /**
     * Creates new instance of {@link UserProfileEditFragment}
     */
    public static UserProfileEditFragment newInstance(JSONObject user) {
        // A null user sets no arguments, so onCreate loads no user and userId stays null.
        UserProfileEditFragment fragment = new UserProfileEditFragment();
        if (user != null) {
            Bundle bundle = new Bundle();
            BundleUtils.putUser(bundle, user);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user comes from saved state first, then from the arguments; with neither, the host
        // activity is finished.
        if (getArguments() != null) {
            user = BundleUtils.getUser(savedInstanceState);
            if (user == null) {
                user = BundleUtils.getUser(getArguments());
            }
            if (user == null) {
                finishActivity();
            } else {
                userId = user.optLong("id");
            }
        }
        // Restores the image-pick chain so that a camera or crop result arriving after recreation
        // still finds its target, URIs and file.
        if (savedInstanceState != null) {
            imageTarget = savedInstanceState.getInt("imageTarget");
            photoUri = savedInstanceState.getParcelable("photoUri");
            cropUri = savedInstanceState.getParcelable("cropUri");
            photoFile = (File) savedInstanceState.getSerializable("photoFile");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Any failure while writing state is logged and swallowed, so super.onSaveInstanceState
        // still runs.
        try {
            if (user != null) {
                // The user goes in as its JSON text, together with its id.
                outState.putString("user", user.toString());
                outState.putLong("userId", userId);
            }
            outState.putInt("imageTarget", imageTarget);
            outState.putParcelable("photoUri", photoUri);
            outState.putParcelable("cropUri", cropUri);
            outState.putSerializable("photoFile", photoFile);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        super.onSaveInstanceState(outState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_user_profile_edit, container, false);

        try {
            versionText = (TextView) v.findViewById(R.id.text_view_version);
            versionText.setText("1.0.1.526");
        } catch (Exception e) {
            versionText.setText("");
            ErrorLogger.log(e);
        }

        FeedAdapter.CheckboxViewFactory.inflate((FrameLayout) v.findViewById(R.id.newsletter_layout_area), R.layout.list_item_home_header_checkbox);
        galleryErrorMessage = StringResources.getString(R.string.gallery_image_select_error);
        progressDialog = new ActivityHelper(getContext());
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        // The toolbar's right icon is the save action.
        v.findViewById(R.id.toolbar_icon_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        // Each of the three social inputs gets an accent icon as its first compound drawable with
        // the same padding, its base URL as initial text, and a PrefixTextWatcher bound to that
        // base URL; bindUserData later replaces the text only when the user has a stored link.
        int socialIconPadding = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_quarter);
        IconDrawable instagramDrawable = new IconDrawable(getActivity(), R.string.icon_instagram)
                .sizeRes(R.dimen.user_profile_edit_social_icon_size)
                .colorRes(R.color.accent);
        IconDrawable youtubeDrawable = new IconDrawable(getActivity(), R.string.icon_youtube_play)
                .sizeRes(R.dimen.user_profile_edit_social_icon_size)
                .colorRes(R.color.accent);
        IconDrawable globeDrawable = new IconDrawable(getActivity(), R.string.icon_globe)
                .sizeRes(R.dimen.user_profile_edit_social_icon_size)
                .colorRes(R.color.accent);
        instagramInput = (TextInputEditText) v.findViewById(R.id.edit_text_instagram);
        LayoutUtils.setCompoundDrawables(isTabletLayout(), instagramInput, instagramDrawable, null, null, null);
        instagramInput.setCompoundDrawablePadding(socialIconPadding);
        instagramBaseUrl = "https://instagram.com/";
        instagramInput.setText(instagramBaseUrl);
        instagramInput.addTextChangedListener(new PrefixTextWatcher(instagramBaseUrl, instagramInput));

        youtubeInput = (TextInputEditText) v.findViewById(R.id.edit_text_youtube);
        LayoutUtils.setCompoundDrawables(isTabletLayout(), youtubeInput, youtubeDrawable, null, null, null);
        youtubeInput.setCompoundDrawablePadding(socialIconPadding);
        youtubeBaseUrl = "https://youtube.com/";
        youtubeInput.setText(youtubeBaseUrl);
        youtubeInput.addTextChangedListener(new PrefixTextWatcher(youtubeBaseUrl, youtubeInput));

        personalLinkInput = (TextInputEditText) v.findViewById(R.id.edit_text_personal_link);
        LayoutUtils.setCompoundDrawables(isTabletLayout(), personalLinkInput, globeDrawable, null, null, null);
        personalLinkInput.setCompoundDrawablePadding(socialIconPadding);
        personalLinkBaseUrl = "http://";
        personalLinkInput.setText(personalLinkBaseUrl);
        personalLinkInput.addTextChangedListener(new PrefixTextWatcher(personalLinkBaseUrl, personalLinkInput));

        nameInput = (TextInputEditText) v.findViewById(R.id.edit_text_name);
        locationInput = (TextInputEditText) v.findViewById(R.id.edit_text_location);
        aboutInput = (TextInputEditText) v.findViewById(R.id.edit_text_about);
        screenWidth = DisplayUtils.getDisplayMetrics(getContext()).widthPixels;
        pictureHeight = Math.round(screenWidth / 1.777777777f);
        pictureSize = ResourceUtils.getDimensionPixelSize(R.dimen.user_profile_page_picture_size);

        profilePicture = (CustomImageView) v.findViewById(R.id.profile_picture);
        profilePicture.setFadeEnabled(false);
        profilePicture.setBackgroundDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.user_picture_placeholder_circular));
        profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarPicker();
            }
        });

        final String changeBackgroundPictureLabel = StringResources.getString(R.string.new_background_picture);
        final TextView languageLabel = (TextView) v.findViewById(R.id.btn_change_language);
        // The label starts from the languages in SessionManager and is rewritten with whatever set
        // the picker returns; each pick broadcasts the language change, with its hasChanged flag,
        // plus a feed refresh request.
        setLanguageLabel(languageLabel, SessionManager.getInstance().getLanguages());
        languageLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanguagePicker.show(getActivity(), new LanguagePicker.LanguagePickerCallback() {
                    @Override
                    public void onLanguagesSelected(Set<Language> set, boolean hasChanged) {
                        setLanguageLabel(languageLabel, set);
                        BroadcastHelper.notifyLanguagesChanged(getActivity(), hasChanged);
                        BroadcastHelper.notifyFeedRefresh(getActivity());
                    }
                });
            }
        });

        v.findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).logout();
            }
        });
        v.findViewById(R.id.btn_invite_friends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InviteHelper.inviteFriends(getActivity(), progressDialog, null);
                AnalyticsHelper.trackEvent("Invite Friends Menu");
            }
        });

        v.findViewById(R.id.btn_debug).setVisibility(View.GONE);

        // Has to run after all inputs and profilePicture have been looked up, because it writes
        // into them.
        bindUserData();

        final View focusContent = v.findViewById(R.id.main_content);

        // One-shot flags on the user JSON choose the first focus. userEditChangeAbout focuses the
        // about field; otherwise the main content takes focus and the keyboard is hidden, and
        // userEditChangeAvatar also posts the avatar picker to run later on the view's queue. Both
        // flags are then reset to false, so a later onCreateView with the same user object does
        // not repeat the action.
        if (user != null) {
            try {
                if (user.optBoolean("userEditChangeAbout", false)) {
                    aboutInput.requestFocus();
                } else {
                    if (user.optBoolean("userEditChangeAvatar", false)) {
                        focusContent.post(new Runnable() {
                            @Override
                            public void run() {
                                showAvatarPicker();
                            }
                        });
                    }
                    focusContent.requestFocus();
                    KeyboardUtils.hideKeyboard(getActivity());
                }
                user.put("userEditChangeAvatar", false);
                user.put("userEditChangeAbout", false);
            } catch (JSONException e) {
                ErrorLogger.log(e);
            }
        }
        return v;
    }

    /**
     * Sets imageTarget to 1 before asking for a source, so the crop ratio and upload URL chosen
     * later from it are the avatar's. The first listener launches the camera; the second opens the
     * gallery picker with request code 1000.
     */
    private void showAvatarPicker() {
        String changeProfilePictureLabel = StringResources.getString(R.string.new_avatar_picture);
        imageTarget = 1;
        DialogHelper.showImageSourceDialog(getActivity(), changeProfilePictureLabel, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                launchCamera();
            }
        },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ItemNavigator.pickImageFromGallery(UserProfileEditFragment.this, 1000, true);
                    }
                }, null);
    }

    /**
     * Launches camera for image capture
     */
    @AskPermission({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void launchCamera() {
        try {
            // The capture URI is made once, reused on later calls and restored from saved state,
            // so a retried capture writes to the same target. On Nougat and later a file is
            // created first and exposed through FileProvider; older versions get a URI straight
            // from FileUtils.
            if (photoUri == null) {
                if (VersionUtils.isAtLeastNougat()) {
                    photoFile = FileUtils.createImageFile("t_profile_pic.jpg");
                    photoUri = FileProvider.getUriForFile(getActivity(), "com.craftlog.android.cooking.provider", photoFile);
                } else {
                    photoUri = FileUtils.createImageUri(getActivity());
                }
            }

            ItemNavigator.captureImage(this, 1001, photoUri);
        } catch (Exception e) {
            ErrorLogger.log(e);
            if (isActive()) {
                ToastUtils.show(getActivity(), e.getLocalizedMessage());
            }
        }
    }

    /**
     * Name, location and about are always overwritten, with empty text for missing keys; each link
     * replaces its base-URL placeholder only when it is non-empty. avatarMediaId is read only when
     * the user has an avatar URL, and it falls back to -1 when no id is stored.
     */
    public void bindUserData() {
        if (user != null) {
            nameInput.setText(user.optString("name"));
            locationInput.setText(user.optString("location"));
            aboutInput.setText(user.optString("about"));

            String instagramLink = user.optString("instagramLink", "");
            if (!TextUtils.isEmpty(instagramLink)) {
                instagramInput.setText(instagramLink);
            }

            String youtubeLink = user.optString("youtubeLink", "");
            if (!TextUtils.isEmpty(youtubeLink)) {
                youtubeInput.setText(youtubeLink);
            }

            String personalLink = user.optString("personalLink", "");
            if (!TextUtils.isEmpty(personalLink)) {
                personalLinkInput.setText(personalLink);
            }

            AvatarLoader.loadAvatar(profilePicture, user, pictureSize, pictureSize, true);
            if (!TextUtils.isEmpty(user.optString("avatarUrl"))) {
                avatarMediaId = user.optLong("avatarMediaId", -1);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The toolbar is set up, titled with the settings string, only when the host is a
        // BaseActivity.
        if (getActivity() instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            baseActivity.setupToolbar(toolbar, R.string.settings, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both branches act only on RESULT_OK. After a capture the file comes from photoFile on
        // Nougat and later, otherwise from photoUri, and is prepared before cropping. After a
        // crop, the file behind cropUri is uploaded for the current imageTarget.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                File photoFile = VersionUtils.isAtLeastNougat() ? this.photoFile : FileUtils.getFileFromUri(getActivity(), photoUri);
                startImageCrop(FileUtils.prepareImageFile(getActivity(), photoFile));
            }
        } else if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                uploadImage(imageTarget, FileUtils.getFileFromUri(getContext(), cropUri));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onMediaResult(@Nullable Uri intentUri, @Nullable File file, boolean sameWidthAndHeight) {
        // A gallery pick with no file shows the gallery error message instead of starting the
        // crop.
        if (file != null) {
            startImageCrop(FileUtils.prepareImageFile(getContext(), file));
        } else {
            DialogHelper.showMessage(getActivity(), galleryErrorMessage);
        }
    }

    private void startImageCrop(File imageFile) {
        if (imageFile != null) {
            // The avatar (target 1) is cropped at ratio 1 and any other target at 1.777777777.
            // cropUri points at the prepared file and is also what onActivityResult reads back for
            // upload once the crop returns.
            float aspectRatio = imageTarget == 1 ? 1f : 1.777777777f;
            cropUri = Uri.fromFile(imageFile);
            ImageCropActivity.start(UserProfileEditFragment.this, 1002, cropUri, aspectRatio);
        } else {
            // A null file means the image could not be prepared, and the user sees an
            // item-not-found toast instead.
            ToastUtils.showRes(getSafeContext(), R.string.item_not_found);
        }
    }

    private void uploadImage(final int target, File photoFile) {
        if (photoFile != null) {
            // The local file is shown in profilePicture right away, before the upload, whatever
            // the target.
            AvatarLoader.loadImage(profilePicture, "file://" + photoFile.getAbsolutePath(), pictureSize, pictureSize, true, false);
        }
        // Target 2 uploads to the background endpoint and target 1 to the avatar endpoint; any
        // other value leaves the URL null and the media id at -1.
        String uploadUrl = null;
        if (target == 2) {
            uploadUrl = "/api/secure/user/profile/update-background.json";
        } else if (target == 1) {
            uploadUrl = "/api/secure/user/profile/update-avatar.json";
        }

        long mediaId = -1;
        if (2 == target) {
            mediaId = backgroundMediaId;
        } else if (1 == target) {
            mediaId = avatarMediaId;
        }

        uploadCallback = new CraftApplication.UploadCallback() {
            @Override
            public void onUploaded(JSONObject response, long mediaId) {
                if (target == 2) {
                    backgroundMediaId = mediaId;
                } else if (target == 1) {
                    AvatarLoader.loadImage(profilePicture, response.optString("url"), pictureSize, pictureSize, true, false);
                    avatarMediaId = mediaId;
                    profilePicture.refreshImage();
                }
            }
        };
        CraftApplication.getInstance().uploadMedia(uploadUrl, mediaId, photoFile, new WeakReference<CraftApplication.UploadCallback>(uploadCallback));
    }

    private String getChangedValue(String baseUrl, EditText editText) {
        String value = editText.getText().toString().trim();
        return TextUtils.isEmpty(value) || baseUrl.equals(value) || (value != null && !value.startsWith(baseUrl)
                && !value.startsWith(baseUrl.replace("http://", "https://"))) ? "" : value;
    }

    /**
     * Sends name, location and about trimmed, and the three links filtered through
     * getChangedValue, so a link field left at its base URL is sent as empty.
     */
    private void saveProfile() {
        progressDialog.show();
        ApiRequest.post("/api/secure/user/profile/update.json",
                "name", nameInput.getText().toString().trim(),
                "location", locationInput.getText().toString().trim(),
                "about", aboutInput.getText().toString().trim(),
                "instagramLink", getChangedValue(instagramBaseUrl, instagramInput),
                "youtubeLink", getChangedValue(youtubeBaseUrl, youtubeInput),
                "personalLink", getChangedValue(personalLinkBaseUrl, personalLinkInput)
        ).enqueue(new ApiCallback() {
                                    @Override
                                    public void onSuccess(ApiResponse response) {
                                        DebugLog.log("save - onSuccess - " + response.getBody());
                                        // Only a non-null user in the response updates the
                                        // session, broadcasts the profile change and reaches the
                                        // listener; otherwise the only visible effect is the
                                        // dialog closing.
                                        JSONObject responseUser = response.getJsonData();
                                        if (responseUser != null) {
                                            SessionManager.getInstance().setUser(responseUser);
                                            BroadcastHelper.notifyProfileUpdated(getActivity());
                                            if (profileSavedListener != null) {
                                                profileSavedListener.onProfileSaved(responseUser);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(ApiResponse response) {
                                        // A failed response without an error object shows no
                                        // message.
                                        if (response.getError() != null) {
                                            ToastUtils.show(getActivity(), response.getError().message);
                                        }
                                    }

                                    @Override
                                    public void onFinished(ApiError error) {
                                        progressDialog.dismiss();
                                    }
                                }
        );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host becomes the save listener only if it implements OnProfileSavedListener;
        // onDetach clears the field again.
        if (context instanceof OnProfileSavedListener) {
            profileSavedListener = (OnProfileSavedListener) context;
        }
    }

    @Override
    public void onDetach() {
        profileSavedListener = null;
        KeyboardUtils.hideKeyboard(getActivity());
        super.onDetach();
    }

    @Override
    public String getAnalyticsScreenName() {
        return "Edit Profile View";
    }

    @Override
    public Object[] getAnalyticsParams() {
        // The username falls back to an empty string when there is no user.
        return new Object[]{"User ID", userId, "Username", user != null ? user.optString("username") : ""};
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When PermissionHelper.allGranted accepts the results, the camera launch is tried again.
        if (PermissionHelper.allGranted(grantResults)) {
            launchCamera();
        }
    }

    /**
     * Joins the country name of each language, shown in that language's own locale, with commas,
     * and skips null languages and null locales. A null or empty set shows the default
     * change-language text instead.
     */
    public void setLanguageLabel(TextView languageLabel, Set<Language> languageSet) {
        StringBuilder languageBuilder = new StringBuilder();
        if (languageSet != null && languageSet.size() > 0) {
            int i = 0;
            for (Language language : languageSet) {
                if (language != null) {
                    Locale languageLocale = language.getLocale();
                    if (languageLocale != null) {
                        if (i > 0) {
                            languageBuilder.append(", ");
                        }
                        languageBuilder.append(languageLocale.getDisplayCountry(languageLocale));
                    }
                }
                i++;
            }
            languageLabel.setText(languageBuilder.toString());
        } else {
            languageLabel.setText(R.string.change_language);
        }
    }

    /**
     * Implemented by the host activity to receive the user JSON returned by a successful save.
     */
    public interface OnProfileSavedListener {
        void onProfileSaved(JSONObject user);
    }
}
