/*
 * Runs the screen for creating a forum thread or editing one: a title, a message and a horizontal
 * strip of media thumbnails. Create mode starts from a forum id extra. Edit mode starts from a
 * thread JSON read through IntentCache, and its title, message and media fill the form. Images
 * captured or picked in the camera modal each add an AvatarItem to mediaViews and are uploaded on
 * CraftApplication.singleExecutor. Saving is queued on that same executor, so it posts the ids of
 * whatever items the list holds when the task runs. Cancel, back and media deletion pass through
 * modal hiding and confirmation dialogs.
 */
package com.garralix.android.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.StringResources;
import com.garralix.android.http.ProgressListenerAdapter;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.AvatarItem;
import com.garralix.android.views.callbacks.ImageLoadCallback;
import com.garralix.android.views.callbacks.LoadFailureCallback;
import com.garralix.android.views.callbacks.ValueCallback;
import com.garralix.android.views.components.AddMediaButton;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ModalContainerView;
import com.karumi.dexter.MultiplePermissionsReport;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumThreadEditActivity extends BaseActivity {

    /**
     * Forum that owns the thread. In edit mode it comes from the thread JSON. In create mode it
     * comes from the intent extra, where -1 means the extra was missing and the activity finishes.
     */
    private long forumId;
    /**
     * Thread being edited, or null when creating. Its presence selects edit mode in onCreate and
     * decides whether onSaveInstanceState writes thread data.
     */
    private JSONObject forumThread;
    /**
     * Stays 0 in create mode, so saveThread sends an empty threadId and skips the update
     * broadcast.
     */
    private long threadId;
    private TextInputEditText titleInput;
    private TextInputLayout titleContainer;
    private TextInputEditText messageInput;
    private TextInputLayout messageContainer;
    private LoadingOverlay progressHelper;
    private View mainLayout;
    private LinearLayout imageListContainer;
    private AddMediaButton addMediaButton;
    private ModalContainerView modalContainerView;
    private CustomCameraView cameraView;
    /**
     * cameraPreviewSize is the modal content area less its padding and sizes camera and media
     * previews. mediaSize is the width and height of each thumbnail in the strip.
     */
    private UiHelper.Size cameraPreviewSize, mediaSize;
    /**
     * Right margin placed after each media thumbnail.
     */
    private int spacing;

    // Changed on the UI thread and read on the single executor, after any upload queued before it.
    private List<AvatarItem> mediaViews = new CopyOnWriteArrayList<>();

    /**
     * Writes forumId only when positive, and the thread id and JSON only in edit mode. Any
     * exception is logged and reported, so super.onSaveInstanceState always runs.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            if (forumId > 0) {
                outState.putLong("forumId", forumId);
            }
            if (forumThread != null) {
                outState.putLong("forumThreadId", threadId);
                outState.putString("forumThread", forumThread.toString());
            }
        } catch (Exception ex) {
            Log.e("craft", "error saving instance", ex);
            CrashReporter.logException(ex);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Opens the screen in create mode with only the forum id. The result goes to the fragment's
     * onActivityResult under requestCode.
     */
    public static void startForCreate(Fragment fragment, int requestCode, long forumId) {
        Intent intent = new Intent(fragment.getContext(), ForumThreadEditActivity.class);
        intent.putExtra("forumId", forumId);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the screen in edit mode. The thread travels through IntentCache and onCreate reads it
     * back with IntentCache.getForumThread.
     */
    public static void startForResult(Fragment fragment, int requestCode, JSONObject forumThread) {
        Intent intent = new Intent(fragment.getContext(), ForumThreadEditActivity.class);
        IntentCache.attachForumThread(intent, forumThread);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Builds the form, then picks the mode. The add-media button is added first with no margin,
     * and insertMediaView always inserts thumbnails before it, so the button stays last in the
     * strip.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_thread_edit);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar(toolbar, false);
        mainLayout = findViewById(R.id.main_layout);
        progressHelper = new LoadingOverlay(this);

        titleInput = (TextInputEditText) findViewById(R.id.edit_text_title);
        titleContainer = (TextInputLayout) findViewById(R.id.edit_text_title_container);

        messageInput = (TextInputEditText) findViewById(R.id.edit_text_message);
        messageContainer = (TextInputLayout) findViewById(R.id.edit_text_message_container);
        imageListContainer = (LinearLayout) findViewById(R.id.image_list_container);

        modalContainerView = (ModalContainerView) findViewById(R.id.modal_container_view);
        modalContainerView.setToolbarHeight(UiHelper.getActionBarHeight(this));

        cameraPreviewSize = UiHelper.createContentSize(this, modalContainerView.getPadding());
        // One camera view is created here and reused each time the modal opens.
        cameraView = new CustomCameraView(this);
        modalContainerView.setupModalCameraPreview(cameraPreviewSize);

        cameraView.setCustomCameraViewListener(cameraListener);
        spacing = AppResources.getDimensionPixelOffset(R.dimen.spacing_medium);
        addMediaButton = new AddMediaButton(this);
        mediaSize = UiHelper.createImageSize(this, AppResources.getDimensionPixelOffset(R.dimen.spacing_inset));
        // Passing -1 tells createMediaLayoutParams to leave the button without a right margin.
        imageListContainer.addView(addMediaButton, createMediaLayoutParams(-1));
        addMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during a modal animation are ignored, so the preview is not started again
                // while it is still moving.
                if (modalContainerView.isAnimating()) {
                    return;
                }
                // When the keyboard is up, the camera opens from the hide callback, after the
                // keyboard is gone.
                if (isKeyboardVisible()) {
                    hideKeyboard(addMediaButton, false, new BooleanCallback() {
                        @Override
                        public void onResult(boolean result) {
                            openCamera();
                        }
                    });
                } else {
                    openCamera();
                }
            }
        });

        // Edit mode applies when a thread JSON is found in the intent or the saved state.
        forumThread = IntentCache.getForumThread(getIntent(), savedInstanceState);
        if (forumThread != null) {
            threadId = forumThread.optLong("id");
            forumId = forumThread.optLong("forumId");
            String text = forumThread.optString("title");
            if (!TextUtils.isEmpty(text)) {
                titleInput.setText(text);
                titleInput.requestFocus();
            }
            text = forumThread.optString("message");
            if (!TextUtils.isEmpty(text)) {
                messageInput.setText(text);
            }

            // Each entry of "medias" becomes a thumbnail in array order. An entry that is not an
            // object yields null from optJSONObject, and addMediaItem then adds an item with no id
            // or JSON.
            JSONArray media = forumThread.optJSONArray("medias");
            if (media != null) {
                int count = media.length();
                if (count > 0) {
                    JSONObject object;
                    for (int i = 0; i < count; i++) {
                        object = media.optJSONObject(i);
                        addMediaItem(object);
                    }
                }
            }
        } else {
            // A missing intent or extra gives -1 and finishes the activity. The listeners below
            // are still wired, because onCreate does not return early.
            Intent intent = getIntent();
            forumId = intent != null ? intent.getLongExtra("forumId", -1) : -1;
            if (forumId == -1) {
                finish();
            }
        }

        final String requiredMessage = StringResources.getString(R.string.validation_error_required_field);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are checked on every tap, so both errors can show at once. Focus
                // goes to the first empty field, with title before message.
                boolean valid = true;
                String title = titleInput.getText().toString();
                String message = messageInput.getText().toString();
                if (TextUtils.isEmpty(title)) {
                    titleContainer.setError(requiredMessage);
                    titleInput.requestFocus();
                    valid = false;
                } else {
                    titleContainer.setError(null);
                }

                if (TextUtils.isEmpty(message)) {
                    messageContainer.setError(requiredMessage);
                    // Message takes focus only when the title passed, so the title keeps focus
                    // when both are empty.
                    if (valid) {
                        messageInput.requestFocus();
                    }
                    valid = false;
                } else {
                    messageContainer.setError(null);
                }

                if (valid) {
                    saveThread(titleInput.getText().toString(), messageInput.getText().toString());
                }
            }
        });

        // Confirmation is asked only when there is text or at least one media item. Otherwise the
        // activity closes with RESULT_CANCELED at once.
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasUnsavedContent()) {
                    confirmDiscard();
                } else {
                    cancelAndFinish();
                }
            }
        });
    }

    /**
     * Shows the overlay and queues the post on the single executor. The arguments, including
     * mediaIds, are built inside run(), so they reflect mediaViews when the task runs, not when
     * Save was tapped.
     */
    private void saveThread(final String title, final String message) {
        progressHelper.show();

        CraftApplication.singleExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // One endpoint serves both modes. A positive threadId targets an existing thread
                // and an empty string creates one. mediaIds is an empty string when the strip has
                // no items.
                ApiHelper
                    .post("/api/secure/forum/thread/create.json",
                        "threadId", threadId > 0 ? threadId : "",
                        "forumId", forumId,
                        "title", title,
                        "message", message,
                        "mediaIds", mediaViews.size() > 0 ? AvatarItem.collectIds(mediaViews) : ""
                    )
                    .enqueue(new ApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            // On success in edit mode, the update is broadcast with the response
                            // JSON, then RESULT_OK is set and the screen closes. A response
                            // carrying a failure shows the generic error with its code and keeps
                            // the form open.
                            if (response.getFailure() == null) {
                                if (threadId > 0) {
                                    BroadcastManagerHelper.triggerForumThreadUpdate(getActivity(),
                                            threadId, response.getJson());
                                }
                                setResult(RESULT_OK);
                                ForumThreadEditActivity.this.finish();
                            } else {
                                DialogHelper.showMessage(ForumThreadEditActivity.this,
                                    StringResources.getString(R.string.generic_error_message,
                                            response.getFailure().code));
                            }
                        }

                        @Override
                        public void onError(ApiResponse response) {
                            // onError shows a dialog only when a failure object exists. Otherwise
                            // nothing is shown.
                            if (response.getFailure() != null) {
                                DialogHelper.showMessage(ForumThreadEditActivity.this,
                                    StringResources.getString(R.string.generic_error_message,
                                            response.getFailure().code));
                            }
                        }

                        @Override
                        public void onStart(ApiRequest request) {
                            // The overlay is dismissed when the request starts, so it covers the
                            // time the task waits in the executor queue.
                            progressHelper.dismiss();
                        }

                    });
            }
        });
    }

    /**
     * Asks for camera permission and stops silently unless all permissions are granted. Otherwise
     * the modal opens from the add button with the camera view as content. Its close button calls
     * hideModal. onHidden clears the keyboard and focus, hides any image preview and pauses the
     * camera. onHiddenWithImage resets the camera.
     */
    public void openCamera() {
        PermissionUtils.requestCameraPermission(getActivity(), new ValueCallback<MultiplePermissionsReport>() {
            @Override
            public void onResult(MultiplePermissionsReport value) {
                if (!value.areAllPermissionsGranted()) {
                    return;
                }

                modalContainerView.setVisibility(View.VISIBLE);
                modalContainerView.showPreview(addMediaButton, cameraView, new ModalContainerView.PreviewListener() {
                    @Override
                    public void onHidden() {
                        KeyboardUtils.hideKeyboard(getActivity().getWindow().getCurrentFocus());
                        mainLayout.requestFocus();
                        cameraView.hideImagePreview();
                        cameraView.onPauseHook();
                    }

                    @Override
                    public void onHiddenWithImage(CustomImageView imageView) {
                        cameraView.resetCamera(true);
                    }
                }, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideModal();
                    }
                });
            }
        });
    }

    /**
     * Closes the modal preview. Visibility is set to GONE only in the onHiddenWithImage callback,
     * and onHidden leaves it as it is.
     */
    private void hideModal() {
        modalContainerView.hidePreview(new ModalContainerView.PreviewListener() {
            @Override
            public void onHidden() {

            }

            @Override
            public void onHiddenWithImage(CustomImageView imageView) {
                modalContainerView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Receives camera view events. Both captured and confirmed images end in uploadMedia, and
     * camera errors are ignored.
     */
    private CustomCameraView.CustomCameraViewListener cameraListener = new CustomCameraView.CustomCameraViewListener() {
        @Override
        public void onCancelled() {
            ForumThreadEditActivity.this.hideModal();
        }

        @Override
        public void onCaptureHandle(final CustomCameraView.PictureCaptureCallback callback) {
            // Once a capture's save task reports no error, the saved file is uploaded with no
            // bitmap. The thumbnail then loads from the URI and the default source code of the
            // three-argument uploadMedia is used.
            callback.addCallback(new LoadFailureCallback() {
                @Override
                public void onLoadFailed(final CustomCameraView.ImageSaveTask task, CustomCameraView.PictureBitmapTask pictureBitmapTask, final Throwable e) {
                    if (e == null) {
                        task.addListener(new ImageLoadCallback() {
                            @Override
                            public void onImageLoaded(File imageFile, Uri imageUri, Bitmap bitmap, boolean isNew, Exception e, long requestTime) {
                                uploadMedia(imageFile, imageUri, null);
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void onImageConfirmed(File imageFile, Uri imageUri, Bitmap bitmap, int widthOut, int heightOut, int sourceCode) {
            // Confirmed images pass their bitmap and the camera view's source code straight to the
            // upload.
            uploadMedia(imageFile, imageUri, bitmap, sourceCode);
        }

        @Override
        public void onCameraError(Exception error) {

        }
    };

    /**
     * Adds a thumbnail with no id or JSON, which uploadMedia fills in after the upload.
     */
    private AvatarItem createEmptyMediaItem() {
        return addMediaItem(null);
    }

    /**
     * Creates the thumbnail view and its AvatarItem and adds the item to mediaViews before any
     * loading. When JSON is given, it takes the id and loads the image; videos load without the
     * thumbnail size override. The view is inserted into the strip in every case.
     */
    private AvatarItem addMediaItem(JSONObject json) {
        final CustomImageView imageView = new CustomImageView(this);
        final AvatarItem avatarItem = new AvatarItem(imageView);
        mediaViews.add(avatarItem);

        if (json != null) {
            avatarItem.id = json.optLong("id");
            avatarItem.json = json;
            if(json.optBoolean("isVideo", false)) {
                imageView.loadJson(json).loadWithoutCallback();
            } else {
                imageView.loadJson(json, mediaSize.width, mediaSize.height).loadWithoutCallback();
            }
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click reads avatarItem.json at tap time, so a tap only hides the keyboard
                // while the item has no JSON. Once JSON is present, the tap opens a preview with a
                // delete button.
                KeyboardUtils.hideKeyboardFor(getActivity());

                final View.OnClickListener deleteListener = createDeleteListener(imageView, avatarItem);

                if (avatarItem.json != null) {
                    final boolean isVideo = avatarItem.json.optBoolean("isVideo");
                    modalContainerView.loadMediaObject(avatarItem.json, cameraPreviewSize,
                            imageView.getDrawable());
                    modalContainerView.showPreview(imageView, null, new ModalContainerView.PreviewListener() {
                        @Override
                        public void onHidden() {

                        }

                        @Override
                        public void onHiddenWithImage(CustomImageView imageView) {
                            // A video preview is set to loop and starts playing in the
                            // onHiddenWithImage callback.
                            if (isVideo) {
                                imageView.setVideoLoop(true);
                                imageView.play();
                            }
                        }
                    }, deleteListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideModal();
                        }
                    });
                }
            }
        });

        insertMediaView(imageView);

        return avatarItem;
    }


    /**
     * Used for captured files and passes a fixed source code of 2 to the four-argument form.
     */
    private void uploadMedia(final File imageFile, final Uri imageUri, final Bitmap bitmap) {
        uploadMedia(imageFile, imageUri, bitmap, 2);
    }

    /**
     * Closes the modal and adds a placeholder thumbnail. The placeholder shows the bitmap directly
     * or loads the URI at thumbnail size, and progress starts at 0. The upload then runs on the
     * single executor. On success the item takes the server JSON and the thumbnail reloads from
     * it. A failure response or an exception shows an error and removes the item.
     */
    private void uploadMedia(final File imageFile, final Uri imageUri, final Bitmap bitmap, final int sourceCode) {
        hideModal();

        final AvatarItem avatarItem = createEmptyMediaItem();

        final CustomImageView view = avatarItem.avatarView;
        final boolean hasBitmap = bitmap != null;
        if (bitmap != null) {
            view.setBitmap(bitmap);
        } else {
            view.loadUri(imageUri)
                    .setOverrideSize(mediaSize.width, mediaSize.height)
                    .loadWithoutCallback();
        }
        view.showProgress();
        view.setProgress(0);

        // Main-looper handler that holds the delayed progress updates, so they can all be cleared
        // together once the upload returns.
        final Handler handler = new Handler(Looper.getMainLooper());

        CraftApplication.singleExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    ApiResponse response = ApiHelper.uploadFile(imageFile, sourceCode, new ProgressListenerAdapter() {

                        // updateCount is the number of delayed updates posted but not yet applied.
                        // lastUpdateTime is when the previous percent reached the UI thread. Both
                        // change only on the UI thread.
                        int updateCount;
                        long lastUpdateTime;

                        @Override
                        public void onPercent(final int percent) {
                            // Progress callbacks arriving after the activity is gone are dropped.
                            if (getActivity() ==  null) {
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Each pending update is delayed another 50 ms, minus the time since the last one
                                    long currentTime = System.currentTimeMillis();
                                    // Example: with 2 updates pending, step is 100 and the count
                                    // becomes 3. If the last update came 30 ms ago, the delay is
                                    // 70. If it came 150 ms ago, the delay is -50, which is
                                    // clamped to 0. The delay exceeds step only when the clock
                                    // moved backwards.
                                    int step = updateCount++ * 50;
                                    long delay = step - (currentTime - lastUpdateTime);
                                    if (delay > step || delay < 0) {
                                        delay = 0;
                                    }
                                    lastUpdateTime = currentTime;

                                    // Without a bitmap, percentages are spaced out through the
                                    // handler. With a bitmap, they are applied at once.
                                    if (!hasBitmap) {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                view.setProgress(percent);
                                                // Decrementing as each update is applied shortens
                                                // the delay given to later ones.
                                                updateCount--;
                                            }
                                        }, delay);
                                    } else {
                                        view.setProgress(percent);
                                    }
                                }
                            });
                        }

                    }).execute();
                    if (response.getFailure() == null) {
                        final JSONObject object = response.getJson();
                        if (object != null) {
                            // setData runs on the executor thread. Only the thumbnail reload is
                            // posted to the UI thread.
                            avatarItem.setData(object);
                            ForumThreadEditActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(object.optBoolean("isVideo", false)) {
                                        view.loadJson(object).loadWithoutCallback();
                                    } else {
                                        view.loadJson(object, mediaSize.width, mediaSize.height)
                                                .loadWithoutCallback();
                                    }
                                }
                            });
                        }
                    } else {
                        showError(response.getFailure().message);
                        discardMediaItem(avatarItem);
                    }
                    // Runs after both success and failure responses. It drops pending delayed
                    // percentages, so none land after the progress indicator is hidden.
                    ForumThreadEditActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.removeCallbacksAndMessages(null);
                            view.hideProgress();
                        }
                    });
                } catch (Exception ex) {
                    // Any exception from the upload or response handling shows its message and
                    // removes the placeholder item.
                    showError(ex.getLocalizedMessage());
                    discardMediaItem(avatarItem);
                }
            }
        });
    }

    /**
     * Posts to the UI thread so the executor can call it. Removing the item from mediaViews also
     * keeps its id out of a later save.
     */
    private void discardMediaItem(final AvatarItem item) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mediaViews.remove(item);
                imageListContainer.removeView(item.avatarView);
            }
        });
    }

    /**
     * Inserts just before the last child, which is the add button. For example, with two
     * thumbnails and the button there are 3 children, so the new view goes in at index 2.
     */
    private void insertMediaView(CustomImageView imageView) {
        imageView.setLayoutParams(createMediaLayoutParams(spacing));
        imageListContainer.addView(imageView, imageListContainer.getChildCount() - 1);
    }

    /**
     * A spacing of -1 means no right margin. Any other value becomes the right margin.
     */
    private LinearLayout.LayoutParams createMediaLayoutParams(int spacing) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mediaSize.width, mediaSize.height);
        if (spacing != -1) {
            layoutParams.setMargins(0, 0, spacing, 0);
        }
        return layoutParams;
    }

    /**
     * Hides the preview, then asks for confirmation. On confirm, the thumbnail's click is removed,
     * a delete for item.id is started through ApiService, and the width is animated to 0. The view
     * is removed from mediaViews and the strip whether the animation ends or is cancelled.
     */
    private View.OnClickListener createDeleteListener(final CustomImageView view, final AvatarItem item) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modalContainerView.hidePreview(new ModalContainerView.PreviewListener() {
                    @Override
                    public void onHidden() {
                    }

                    @Override
                    public void onHiddenWithImage(CustomImageView imageView) {
                        DialogHelper.showConfirmResource(getActivity(), R.string.delete_media_confirm_message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                view.setOnClickListener(null);
                                ApiService.startDeleteMedia(getActivity(), item.id);
                                ViewAnimations.animateWidth(view, view.getWidth(), 0, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        removeItem();
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                        removeItem();
                                    }

                                    private void removeItem() {
                                        mediaViews.remove(item);
                                        imageListContainer.removeView(view);
                                    }
                                });
                                // Called right after the collapse animation starts, before the
                                // item is removed.
                                onMediaDeleted();
                            }
                        });
                    }
                });
            }
        };
    }

    private void onMediaDeleted() {

    }

    /**
     * The camera preview is stopped and paused only while the modal is open.
     */
    @Override
    protected void onPause() {
        if(modalContainerView.isOpen()) {
            cameraView.stopPreviewInternal(true);
            cameraView.onPauseView();
        }

        super.onPause();
    }

    /**
     * A received file goes to the modal's crop view only while the modal is open. Otherwise it is
     * ignored.
     */
    @Override
    public void onFileReceived(File file) {
        if (modalContainerView.isOpen()) {
            modalContainerView.loadCropImage(file);
        }
    }

    /**
     * A cancelled pick resets the camera only while the modal is open.
     */
    @Override
    public void onFilePickCancelled() {
        if (modalContainerView.isOpen()) {
            cameraView.resetCamera(true);
        }
    }

    /**
     * Back closes an open modal first. Otherwise it asks before discarding any content, or leaves
     * normally.
     */
    @Override
    public void onBackPressed() {
        if(modalContainerView.isOpen()) {
            hideModal();
        } else if (hasUnsavedContent()) {
            confirmDiscard();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * In edit mode the prefilled title, message and media count as content, so leaving an
     * unchanged edit still asks for confirmation.
     */
    private boolean hasUnsavedContent() {
        return !TextUtils.isEmpty(messageInput.getText())
                || !TextUtils.isEmpty(titleInput.getText())
                || mediaViews.size() > 0;
    }

    private void confirmDiscard() {
        DialogHelper.showConfirmResource(this, R.string.are_you_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelAndFinish();
            }
        });
    }

    private void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Can be called from any thread. It does nothing once the activity is finishing, and otherwise
     * shows the message dialog on the UI thread.
     */
    private void showError(final String message) {
        if(isFinishing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper.showMessage(getActivity(), message);
            }
        });
    }
}
