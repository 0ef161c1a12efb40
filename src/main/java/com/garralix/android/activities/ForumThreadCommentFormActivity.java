/*
 * Presents a form for writing a new reply in a forum thread or editing an existing one, with a
 * text message, an emoji popup and attached camera images. Static launchers put the thread id,
 * parent id, title and camera flag into an intent, or a cached comment for edits, and onCreate
 * reads them back. Captured images go through uploadMedia, which shows a thumbnail with progress
 * and uploads on the shared single executor; finishUpload then keeps the item only if the server
 * returned data for it. Submitting posts the message and collected media ids on that same
 * executor, then returns the resulting comment through setResult and broadcasts a create or update
 * event. The camera and media previews share one ModalContainerView, and the toolbar's right icon
 * deletes an edited comment.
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
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.AvatarItem;
import com.garralix.android.views.callbacks.ImageLoadCallback;
import com.garralix.android.views.callbacks.LoadFailureCallback;
import com.garralix.android.views.callbacks.ValueCallback;
import com.garralix.android.views.components.AddMediaButton;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ModalContainerView;
import com.karumi.dexter.MultiplePermissionsReport;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumThreadCommentFormActivity extends BaseActivity {
    private View submitButton;
    /**
     * The comment being edited, or null for a new one; whether it is null picks the request
     * fields, the broadcast type and whether the delete icon is shown.
     */
    private JSONObject comment;
    /**
     * Stays -1 when the intent lacks it; onCreate then closes the screen unless a comment is being
     * edited.
     */
    private long forumThreadId;
    /**
     * Defaults to 0; for a new comment 0 is sent to the server as null, while an edit always sends
     * the raw value.
     */
    private long parentId;
    /**
     * Read with optLong, so a comment without an "id" gives 0.
     */
    private long commentId;
    private TextInputEditText messageInput;
    private TextInputLayout messageContainer;
    private String requiredFieldError;
    private View mainLayout;
    private IconTextView smileButton;
    private ModalContainerView modalContainer;
    private CustomCameraView cameraView;
    private LinearLayout imageListContainer;
    private AddMediaButton addMediaButton;
    /**
     * Right margin placed after each thumbnail in the media row.
     */
    private int mediaSpacing;
    /**
     * Thumbnail size, used both for row layout params and as the size override when loading
     * images.
     */
    private UiHelper.Size mediaSize;
    /**
     * Content area inside the modal's padding; its height sizes the camera preview and it is
     * passed to loadMediaObject for media previews.
     */
    private UiHelper.Size cameraPreviewSize;
    private LoadingOverlay loadingIndicator;

    // Changed on the UI thread and read on the single executor, after any upload queued before it.
    private List<AvatarItem> mediaList = new CopyOnWriteArrayList<>();
    /**
     * Non-null only while an automatic camera open is still pending; the task clears it itself
     * when it runs, so onRestart does not post it again.
     */
    private Runnable openCameraTask;

    /**
     * Opens a blank form with the default toolbar title and without opening the camera.
     */
    public static void startNewComment(Fragment parentRef, long threadId, long parentId) {
    	startNewCommentWithTitle(parentRef, threadId, parentId, null);
    }

    public static void startNewCommentWithTitle(Fragment parentRef, long threadId, long parentId, String title) {
        startNewCommentWithCamera(parentRef, threadId, parentId, title, false);
    }

    /**
     * Returns silently when the host fragment is detached or its activity is finishing. Request
     * code 1010 marks a new comment, while the edit launchers use 1011, so the caller's
     * onActivityResult can tell them apart.
     */
    public static void startNewCommentWithCamera(Fragment parentRef, long threadId, long parentId, String title, boolean openCamera) {
        if (parentRef.getActivity() == null || parentRef.getActivity().isFinishing()) {
            return;
        }
        Intent startingIntent = new Intent(parentRef.getContext(), ForumThreadCommentFormActivity.class);
        startingIntent.putExtra("forumThreadId", threadId);
        startingIntent.putExtra("parentId", parentId);
        startingIntent.putExtra("title", title);
        startingIntent.putExtra("openCamera", openCamera);
        parentRef.startActivityForResult(startingIntent, 1010);
    }

    public static void startEditComment(Fragment parentRef, JSONObject comment, long threadId, long parentId) {
        startEditCommentWithTitle(parentRef, comment, threadId, parentId, null);
    }

    /**
     * The comment travels through IntentCache rather than as a plain extra, and no openCamera
     * extra is set, so the camera never opens by itself when editing.
     */
    public static void startEditCommentWithTitle(Fragment parentRef, JSONObject comment, long threadId, long parentId, String title) {
        if (parentRef.getActivity() == null || parentRef.getActivity().isFinishing()) {
            return;
        }
        Intent startingIntent = new Intent(parentRef.getContext(), ForumThreadCommentFormActivity.class);
        IntentCache.attachForumThreadComment(startingIntent, comment);
        startingIntent.putExtra("forumThreadId", threadId);
        startingIntent.putExtra("parentId", parentId);
        startingIntent.putExtra("title", title);
        parentRef.startActivityForResult(startingIntent, 1011);
    }

    /**
     * Stores ids only when they are positive and the comment only when present; any exception is
     * logged and reported, and super still runs so the rest of the state is saved. onCreate takes
     * the ids from the intent again, and the saved comment is read by
     * IntentCache.getForumThreadComment together with this bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            if (forumThreadId > 0) {
                outState.putLong("forumThreadId", forumThreadId);
            }

            if (parentId > 0) {
                outState.putLong("parentId", parentId);
            }

            if (comment != null) {
                outState.putLong("forumThreadCommentId", commentId);
                outState.putString("forumThreadComment", comment.toString());
            }

        } catch (Exception ex) {
            Log.e("craft", "error saving instance", ex);
            CrashReporter.logException(ex);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_thread_comment_form);

        String title = getIntent() != null ? getIntent().getStringExtra("title") : null;
        // A missing or empty title falls back to the string resource.
        if(TextUtils.isEmpty(title)) {
            setupToolbarWithTitleRes((Toolbar)findViewById(R.id.toolbar), R.string.add_new_discussion, false);
        } else {
            setupToolbarWithTitle((Toolbar)findViewById(R.id.toolbar), title, false);
        }

        // The right toolbar icon deletes the comment; this screen makes it visible only in the
        // edit branch below.
        submitButton = findViewById(R.id.toolbar_icon_right);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteComment();
            }
        });

        mainLayout = findViewById(R.id.main_layout);
        loadingIndicator = new LoadingOverlay(this);
        messageInput = (TextInputEditText)findViewById(R.id.edit_text_message);
        smileButton = (IconTextView)findViewById(R.id.smile_button);

        // Must run after smileButton and messageInput are assigned, since the emoji popup is wired
        // to both.
        setupKeyboard(mainLayout);

        messageContainer = (TextInputLayout)findViewById(R.id.edit_text_message_container);

        imageListContainer = (LinearLayout)findViewById(R.id.image_list_container);

        modalContainer = (ModalContainerView)findViewById(R.id.modal_container_view);
        modalContainer.setToolbarHeight(UiHelper.getActionBarHeight(this));
        // The size depends on the modal's padding, so it is computed after the toolbar height is
        // set and before the camera preview is sized with it.
        cameraPreviewSize = UiHelper.createContentSize(this, modalContainer.getPadding());
        cameraView = new CustomCameraView(this);
        cameraView.setMaxImageSize(1024);
        modalContainer.setupModalCameraPreview(cameraPreviewSize.height);
        cameraView.setCustomCameraViewListener(cameraListener);

        mediaSpacing = AppResources.getDimensionPixelOffset(R.dimen.spacing_medium);
        addMediaButton = new AddMediaButton(this);
        // mediaSize has to exist before the button is added, because mediaLayoutParams reads it.
        mediaSize = UiHelper.createImageSize(this, AppResources.getDimensionPixelOffset(R.dimen.spacing_inset));
        // -1 adds the button without a right margin
        imageListContainer.addView(addMediaButton, mediaLayoutParams(-1));
        addMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during a modal animation are ignored. When the keyboard is up, the camera
                // opens only from hideKeyboard's callback, so it always follows the keyboard hide.
                if(modalContainer.isAnimating()) {
                    return;
                }

                if(isKeyboardVisible()) {
                    hideKeyboard(addMediaButton, false, new BooleanCallback() {
                        @Override
                        public void onResult(boolean result) {
                            openCameraModal();
                        }
                    });
                } else {
                    openCameraModal();
                }
            }
        });

        // Comes from the intent for a fresh launch or from the saved bundle after recreation; null
        // means a new comment.
        comment = IntentCache.getForumThreadComment(getIntent(), savedInstanceState);
        forumThreadId = getIntent() != null ? getIntent().getLongExtra("forumThreadId", -1) : -1;
        parentId = getIntent() != null ? getIntent().getLongExtra("parentId", 0) : 0;

        // An edit fills in the stored text and rebuilds the thumbnails of its media. A new comment
        // without a thread id (-1) calls finish, but the rest of onCreate still runs.
        if (comment != null) {
            submitButton.setVisibility(View.VISIBLE);
            commentId = comment.optLong("id");
            messageInput.setText(comment.optString("message"));

            JSONArray medias = comment.optJSONArray("medias");
            if(medias != null && medias.length() > 0) {
                loadExistingMedia(medias);
            }

        } else if (forumThreadId == -1) {
            finish();
        }

        requiredFieldError = StringResources.getString(R.string.validation_error_required_field);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        	    submitForm();
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        	    if(hasUnsavedContent()) {
                    confirmDiscard();
                } else {
                    discardAndFinish();
                }
            }
        });

        // Only startNewCommentWithCamera sets this extra, so edits and plain launches skip the
        // delayed camera open.
        boolean openCamera = getIntent() != null ? getIntent().getBooleanExtra("openCamera", false) : false;
        if(openCamera) {
            // Runs 400 ms after creation, or after a restart if it had not run yet. It first hides
            // the keyboard and moves focus to the main layout, then opens the camera.
            openCameraTask = new Runnable() {
                @Override
                public void run() {
                    openCameraTask = null;
                    KeyboardUtils.hideKeyboardFor(getActivity());
                    mainLayout.requestFocus();
                    openCameraModal();
                }
            };
            mainLayout.postDelayed(openCameraTask, 400);
        }
    }

    /**
     * The only check is non-empty text, so attached media alone cannot be submitted. A valid
     * message clears an earlier error, and the presence of comment decides between update and
     * create.
     */
    private void submitForm() {
	    boolean isValid = true;
	    String messageText = messageInput.getText().toString();
        if (TextUtils.isEmpty(messageText)) {
            messageContainer.setError(requiredFieldError);
            messageInput.requestFocus();
            isValid = false;
        } else {
            messageContainer.setError(null);
        }

        if(isValid) {
            if(comment != null) {
                updateComment(messageInput.getText().toString());
            } else {
                createComment(messageInput.getText().toString());
            }
        }
    }

    /**
     * Shows the overlay and, on success, closes the screen with the result.
     */
    private void updateComment(String messageText) {
        updateCommentRemote(messageText, true);
    }

    /**
     * With true, shows the overlay and passes true on as createCommentRemote's finishing flag.
     * Media removal calls it with false, so the changed comment is sent without closing the
     * screen, though the overlay dismissal is still posted at the end.
     */
    private void updateCommentRemote(String messageText, final boolean dismissLoading) {
        if (dismissLoading) {
            loadingIndicator.show();
        }

        createCommentRemote(messageText, dismissLoading);
    }

    private void createComment(String message) {
        loadingIndicator.show();
        createCommentRemote(message, true);
    }

    /**
     * Runs on the single executor, so it starts only after every upload queued before it has
     * finished. An edit sends threadId, commentId, the message, media ids and the raw parentId; a
     * new comment sends the same fields except commentId, with null in place of a parentId of 0.
     * mediaIds is an empty string when no media is attached, otherwise AvatarItem.collectIds over
     * the list.
     */
    private void createCommentRemote(String message, final boolean isFinishingActivity) {
        CraftApplication.singleExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final ApiResponse response = comment != null
                        ? ApiHelper.post("/api/secure/forum/thread/comment/create.json",
                            "threadId", forumThreadId,
                            "commentId", commentId,
                            "message", message,
                            "mediaIds", mediaList.size() > 0 ? AvatarItem.collectIds(mediaList): "",
                            "parentId", parentId).execute()
                        : ApiHelper.post("/api/secure/forum/thread/comment/create.json",
                            "threadId", forumThreadId,
                            "message", message,
                            "mediaIds", mediaList.size() > 0 ? AvatarItem.collectIds(mediaList): "",
                            "parentId", parentId > 0 ? parentId : null).execute();
                // On success, parentId is added to the returned JSON so finishWithResult and the
                // broadcast receivers get it. If the server returned no result, put throws on
                // null, the exception is caught and reported, and finishWithResult(null) later
                // shows the retry dialog.
                if(response.getFailure() == null) {
                    final JSONObject result = response.getResult();
                    try {
                        result.put("parentId", parentId);
                    } catch (Exception ex) {
                        CrashReporter.logException(ex);
                    }
                    // UI work is posted only while the activity is not finishing.
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // finish does not stop this runnable, so the remembered item and
                                // the create or update broadcast still go out after the screen has
                                // been asked to close.
                                if(isFinishingActivity) {
                                    finishWithComment(result);
                                }
                                SessionManager.rememberSubjectItem(response.getResult());
                                if (comment != null) {
                                    BroadcastManagerHelper.triggerCommentUpdate(getActivity(), forumThreadId, result);
                                } else {
                                    BroadcastManagerHelper.triggerCommentCreate(getActivity(), forumThreadId, result);
                                }
                            }
                        });
                    }
                } else {
                    // On failure the form stays open with its content and only an error dialog is
                    // shown.
                    if(!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showResponseError(ForumThreadCommentFormActivity.this, response.getFailure());
                            }
                        });
                    }
                }
                // Runs after both success and failure, so the overlay is dismissed in every
                // outcome that does not throw, provided the activity is still active.
                if(!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingIndicator.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the modal only when the permission report says every requested permission was granted;
     * a denial leaves the screen unchanged. The preview is anchored on addMediaButton. Its
     * onHidden hides the keyboard, moves focus to the main layout, clears the image preview and
     * pauses the camera, onHiddenWithImage resets the camera, and the close click goes through
     * hideCameraModal.
     */
    public void openCameraModal() {
        PermissionUtils.requestCameraPermission(getActivity(), new ValueCallback<MultiplePermissionsReport>() {
            @Override
            public void onResult(MultiplePermissionsReport value) {
                if(value.areAllPermissionsGranted()) {
                    modalContainer.setVisibility(View.VISIBLE);
                    modalContainer.showPreview(addMediaButton, cameraView, new ModalContainerView.PreviewListener() {
                        @Override
                        public void onHidden() {
                            KeyboardUtils.hideKeyboard(getActivity().getWindow().getCurrentFocus());
                            mainLayout.requestFocus();
                            cameraView.hideImagePreview();
                            cameraView.onPauseHook();
                        }

                        @Override
                        public void onHiddenWithImage(CustomImageView image) {
                            cameraView.resetCamera(true);
                        }
                    }, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideCameraModal();
                        }
                    });
                }
            }
        });
    }

    /**
     * Shared by the camera and media previews; the container is set to GONE only in
     * onHiddenWithImage, and onHidden does nothing here.
     */
    private void hideCameraModal() {
        modalContainer.hidePreview(new ModalContainerView.PreviewListener() {
            @Override
            public void onHidden() {}

            @Override
            public void onHiddenWithImage(CustomImageView image) {
                modalContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Used by the capture path: passes no bitmap, so the thumbnail loads from the uri, and always
     * uses rotation tag 2.
     */
    private void addMedia(File file, Uri uri, Bitmap bitmap) {
        uploadMedia(file, uri, bitmap, 2);
    }

    /**
     * Closes the modal first, then adds a thumbnail at 0% progress and puts its AvatarItem into
     * mediaList at once, so hasUnsavedContent already counts it while it uploads.
     */
    private void uploadMedia(final File file, Uri uri, final Bitmap bitmap, final int rotationTag) {
        hideCameraModal();

        final CustomImageView imageView = new CustomImageView(this);

        // Decides how progress is shown: with a bitmap each percent is applied at once; with a
        // uri-loaded image the updates are spaced out through the handler.
        final boolean hasBitmap = bitmap != null;
        if(bitmap != null) {
            imageView.setBitmap(bitmap);
        } else {
            imageView.loadUri(uri).setOverrideSize(mediaSize.width, mediaSize.height).loadWithoutCallback();
        }

        final AvatarItem avatarItem = new AvatarItem(imageView);
        mediaList.add(avatarItem);

        imageView.showProgress();
        imageView.setProgress(0);
        // Main-looper handler for the delayed progress updates; finishUpload clears every message
        // on it once the upload ends.
        final Handler handler = new Handler(Looper.getMainLooper());

        addMediaView(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing until the upload has stored server data on the item; afterwards
                // the tap opens the same preview as an existing media item, with the delete action
                // attached.
                if(avatarItem.json == null) {
                    return;
                }

                final View.OnClickListener onClickListener = createMediaClickListener(imageView, avatarItem);
                final boolean isVideo = avatarItem.json.optBoolean("isVideo");
                modalContainer.loadMediaObject(avatarItem.json, cameraPreviewSize, imageView.getDrawable());
                modalContainer.showPreview(imageView, null, new ModalContainerView.PreviewListener() {
                    @Override
                    public void onHidden() {
                        KeyboardUtils.hideKeyboard(getActivity().getWindow().getCurrentFocus());
                    }

                    @Override
                    public void onHiddenWithImage(CustomImageView image) {
                        if (isVideo) {
                            image.setVideoLoop(true);
                            image.play();
                        }
                    }
                }, onClickListener, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideCameraModal();
                    }
                });
            }
        });

        CraftApplication.singleExecutor.submit(() -> {
            try {
                final ApiResponse response = ApiHelper.uploadFile(file, rotationTag, new ProgressListenerAdapter() {
                    // Per-upload throttle state, read and written only inside runnables on the UI
                    // thread.
                    int count = 0;
                    long lastTime = 0;
                    @Override
                    public void onPercent(final int percent) {
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Example: first callback, count 0, maxDelay 0, delayedTime 0.
                                    // The next arrives 10 ms later with count 1, so maxDelay 50
                                    // and delayedTime 50 - 10 = 40 ms. If it came 80 ms later
                                    // instead, 50 - 80 = -30 is negative and is reset to 0. The
                                    // first callback also gets 0, since lastTime starts at 0 and
                                    // the elapsed time is huge.
                                    long nowTime = System.currentTimeMillis();
                                    // queued updates are spaced 50 ms apart
                                    int maxDelay = count++ * 50;
                                    long delayedTime = maxDelay - (nowTime - lastTime);
                                    if(delayedTime > maxDelay || delayedTime < 0) {
                                        delayedTime = 0;
                                    }
                                    lastTime = nowTime;
                                    if(hasBitmap) {
                                        imageView.setProgress(percent);
                                    } else {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                imageView.setProgress(percent);
                                                // Each delayed update lowers count when it runs; the
                                                // bitmap path never raises the delay, as its updates
                                                // are not posted.
                                                count --;
                                            }
                                        }, delayedTime);
                                    }
                                }
                            });
                        }
                    }
                }).execute();

                // setData stores the server JSON on the item, which the tap handler, collectIds
                // and finishUpload's keep check all read. The thumbnail is then reloaded from that
                // JSON: videos without a size override, images at thumbnail size.
                if(response.getFailure() == null) {
                    final JSONObject json = response.getResult();
                    if(json != null) {
                        avatarItem.setData(json);

                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(json.optBoolean("isVideo", false)) {
                                        imageView.loadJson(json).loadWithoutCallback();
                                    } else {
                                        imageView.loadJson(json, mediaSize.width, mediaSize.height).loadWithoutCallback();
                                    }
                                }
                            });
                        }
                    }
                } else {
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showResponseError(getActivity(), response.getFailure());
                            }
                        });
                    }
                }

                // Called after success, failure and exception alike, so progress is always hidden
                // and an item without data never stays in the row.
                finishUpload(handler, imageView, avatarItem);

            } catch (final Exception ex) {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showCharSequenceMessage(getActivity(), ex.getLocalizedMessage());
                        }
                    });
                }
                finishUpload(handler, imageView, avatarItem);
            }
        });
    }

    /**
     * Cancels any delayed progress update still pending, then hides the progress. An item that
     * never got server data is dropped from both mediaList and the row, so the submitted ids and
     * the visible thumbnails stay in step.
     */
    private void finishUpload(final Handler handler, final CustomImageView imageView, final AvatarItem avatarItem) {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handler.removeCallbacksAndMessages(null);
                    imageView.hideProgress();
                    if(avatarItem.json == null) {
                        mediaList.remove(avatarItem);
                        imageListContainer.removeView(imageView);
                    }
                }
            });
        }
    }

    /**
     * Inserts at childCount - 1 so the add button stays last; with the button and two thumbnails,
     * childCount is 3 and the new view goes to index 2.
     */
    private void addMediaView(final CustomImageView imageView) {
        imageView.setLayoutParams(mediaLayoutParams(mediaSpacing));
        imageListContainer.addView(imageView, imageListContainer.getChildCount() - 1);
    }

    /**
     * Every item gets the thumbnail size; a spacing of -1 means no right margin.
     */
    private LinearLayout.LayoutParams mediaLayoutParams(int spacing) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                mediaSize.width, mediaSize.height);
        if(spacing != -1) {
            layoutParams.setMargins(0, 0, spacing, 0);
        }
        return layoutParams;
    }

    /**
     * Delete action shown in a media preview: it hides the preview, asks for confirmation,
     * detaches the thumbnail's tap handler, starts the server-side delete by the item's id and
     * shrinks the thumbnail to zero width before removing it.
     */
    private View.OnClickListener createMediaClickListener(final CustomImageView imageView, final AvatarItem item) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modalContainer.hidePreview(new ModalContainerView.PreviewListener() {
                    @Override
                    public void onHidden() {

                    }

                    @Override
                    public void onHiddenWithImage(CustomImageView image) {
                        DialogHelper.showConfirmResource(getActivity(),
                                R.string.delete_media_confirm_message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                imageView.setOnClickListener(null);
                                ApiService.startDeleteMedia(getActivity(), item.id);
                                ViewAnimations.animateWidth(imageView, imageView.getWidth(), 0, new AnimatorListenerAdapter() {
                                    // Both onAnimationCancel and onAnimationEnd call removeMedia;
                                    // the flag makes the removal and the resend happen once.
                                    private boolean removed;

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                        removeMedia();
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        removeMedia();
                                    }

                                    private void removeMedia() {
                                        if(removed) {
                                            return;
                                        }
                                        removed = true;
                                        mediaList.remove(item);
                                        imageListContainer.removeView(imageView);
                                        // When editing, the comment is sent again without the
                                        // removed media and without closing the screen.
                                        if(comment != null) {
                                            updateCommentRemote(messageInput.getText().toString(), false);
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        };
    }

    @Override
    protected void onPause() {
        // Stops the camera preview only while the modal is open; otherwise there is nothing to
        // stop.
        if(modalContainer.isOpen()) {
            cameraView.stopPreviewInternal(true);
            cameraView.onPauseView();
        }
        super.onPause();
    }

    @Override
    public void onFileReceived(File file) {
        // A received file goes to the crop view only while the modal is open; otherwise it is
        // ignored.
        if(modalContainer.isOpen()) {
            modalContainer.loadCropImage(file);
        }
    }

    @Override
    public void onFilePickCancelled() {
        if(modalContainer.isOpen()) {
            cameraView.resetCamera(true);
        }
    }

    /**
     * Capture and confirm reach uploadMedia by different routes: a capture waits for the saved
     * file and adds it through addMedia with a uri thumbnail and rotation tag 2, while a confirmed
     * image passes its bitmap and rotation straight to uploadMedia.
     */
    private CustomCameraView.CustomCameraViewListener cameraListener =
            new CustomCameraView.CustomCameraViewListener() {
        @Override
        public void onCancelled() {
            hideCameraModal();
        }

        @Override
        public void onCaptureHandle(CustomCameraView.PictureCaptureCallback pictureCallback) {
            pictureCallback.addCallback(new LoadFailureCallback() {
                @Override
                public void onLoadFailed(CustomCameraView.ImageSaveTask saveTask, CustomCameraView.PictureBitmapTask bitmapTask, Throwable error) {
                    // Only when this callback is given a null error does it wait on the save task,
                    // and then the saved file is uploaded.
                    if(error == null) {
                        saveTask.addListener(new ImageLoadCallback() {
                            @Override
                            public void onImageLoaded(File imageFile, Uri imageUri, Bitmap bitmap, boolean hasCrop, Exception error, long time) {
                                addMedia(imageFile, imageUri, null);
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void onImageConfirmed(File imageFile, Uri imageUri, Bitmap bitmap, int x, int y, int rotation) {
            uploadMedia(imageFile, imageUri, bitmap, rotation);
        }

        @Override
        public void onCameraError(Exception error) {
        }
    };

    @Override
    public void onBackPressed() {
        // Back closes an open modal first, then asks before discarding content, and only otherwise
        // leaves normally.
        if(modalContainer.isOpen()) {
            hideCameraModal();
        } else if (hasUnsavedContent()) {
            confirmDiscard();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Counts media still uploading and media loaded from an edited comment, so backing out of an
     * edit with text or media always asks first.
     */
    private boolean hasUnsavedContent() {
        return !TextUtils.isEmpty(messageInput.getText()) || mediaList.size() > 0;
    }

    private void confirmDiscard() {
        DialogHelper.showConfirmResource(this, R.string.are_you_sure,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ForumThreadCommentFormActivity.this.discardAndFinish();
                    }
                });
    }

    private void discardAndFinish() {
        // Returns RESULT_CANCELED with no data, so the caller sees no change.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Existing media are built with their JSON, so taps work at once and no upload runs. A
     * thumbnail is created for every array entry and added to the row in array order, before the
     * add button.
     */
    private void loadExistingMedia(final JSONArray medias) {
        final int mediaCount = medias.length();
        for(int i = 0; i < mediaCount; ++i) {
            final JSONObject json = medias.optJSONObject(i);
            final CustomImageView imageView = new CustomImageView(this);
            imageView.loadJson(json, mediaSize.width, mediaSize.height).loadWithoutCallback();

            final AvatarItem avatarItem = new AvatarItem(imageView, json);
            mediaList.add(avatarItem);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final View.OnClickListener onClickListener = createMediaClickListener(imageView, avatarItem);
                    final boolean isVideo = avatarItem.json.optBoolean("isVideo");
                    modalContainer.loadMediaObject(avatarItem.json, cameraPreviewSize, imageView.getDrawable());
                    modalContainer.showPreview(imageView, null, new ModalContainerView.PreviewListener() {
                        @Override
                        public void onHidden() {
                            KeyboardUtils.hideKeyboard(getActivity().getWindow().getCurrentFocus());
                        }

                        @Override
                        public void onHiddenWithImage(CustomImageView image) {
                            if (isVideo) {
                                image.setVideoLoop(true);
                                image.play();
                            }
                        }
                    }, onClickListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideCameraModal();
                        }
                    });
                }
            });
            addMediaView(imageView);
        }
    }

    /**
     * When editing, posts the commentId after confirmation; success finishes with isDeleted true
     * and broadcasts the deletion, while a failure or exception goes through showError, which also
     * dismisses the overlay. For a new comment it acts like cancel.
     */
    private void deleteComment() {
        if (comment != null) {
            DialogHelper.showConfirmResource(this,
                    R.string.are_you_sure_you_want_to_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadingIndicator.show();
                            CraftApplication.singleExecutor.submit(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ApiResponse response = ApiHelper.post("/api/admin/forum/thread/comment/delete.json",
                                                "commentId", commentId).execute();
                                        if (response.getFailure() != null) {
                                            showError(response.getFailure().message);
                                        } else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    loadingIndicator.dismiss();
                                                    finishWithResult(comment, true);
                                                    BroadcastManagerHelper.triggerCommentDelete(getActivity(), forumThreadId, comment);
                                                }
                                            });
                                        }
                                    } catch (Exception ex) {
                                        showError(ex.getLocalizedMessage());
                                    }
                                }
                            });
                        }
                    });
        } else {
            discardAndFinish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Opens the camera again once every requested permission has been granted.
        if(PermissionUtils.allGranted(grantResults)) {
            openCameraModal();
        }
    }

    private void finishWithComment(JSONObject comment) {
        finishWithResult(comment, false);
    }

    /**
     * Returns the comment and the thread and parent ids, with isDeleted, as RESULT_OK data. A null
     * comment keeps the screen open and offers a retry dialog that submits the form again.
     */
    private void finishWithResult(JSONObject comment, boolean isDeleted) {
        if (comment != null) {
            Intent intent = new Intent();
            IntentCache.attachForumThreadComment(intent, comment);
            intent.putExtra("forumThreadId", forumThreadId);
            intent.putExtra("parentId", parentId);
            intent.putExtra("isDeleted", isDeleted);

            setResult(RESULT_OK, intent);

            finish();
        } else {
            DialogHelper.showResourceRetryDialog(this, R.string.unknown_api_error,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submitForm();
                        }
                    });
        }
    }

    /**
     * Can be called from the executor; it posts to the UI thread and skips the dialog once the
     * activity is finishing.
     */
    private void showError(final String message) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingIndicator.dismiss();
                    DialogHelper.showCharSequenceMessage(getActivity(), message);
                }
            });
        }
    }

    private void setupKeyboard(View mainLayout) {
        UiHelper.setupEmojiPopup(getActivity(), mainLayout, smileButton, messageInput);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A camera open that was still pending when the activity stopped is scheduled again 400 ms
        // after the restart.
        if(openCameraTask != null) {
            mainLayout.postDelayed(openCameraTask, 400);
        }
    }

    @Override
    protected void onStop() {
        // Cancels a pending camera open so it cannot run while stopped; the field keeps its value
        // so onRestart can post it again.
        mainLayout.removeCallbacks(openCameraTask);
        super.onStop();
    }
}
