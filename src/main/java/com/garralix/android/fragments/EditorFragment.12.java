package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.LifecycleHelperHolder;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.TimingTracker;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.views.adapters.CollectionAdapter;
import com.garralix.android.views.callbacks.BitmapCallback;
import com.garralix.android.views.callbacks.ImageLoadCallback;
import com.garralix.android.views.callbacks.ImageProcessCallback;
import com.garralix.android.views.callbacks.LoadFailureCallback;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.popups.AttachmentSearchPopup;
import com.garralix.android.views.popups.ItemPicker;
import com.garralix.android.views.videotrimmer.K4LVideoTrimmer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class EditorFragment extends BaseFragment implements SensorEventListener, LifecycleHelperHolder.ActivityCallbacks, ItemPicker.ItemBinder<JSONObject> {
    boolean hasCropped;
    boolean cropRequested;
    float dragStartY;
    float dragStartX, dragScale;
    private boolean dragActive;
    private TextView addMaterialsText;
    private TextView recordStepText;
    private TextView materialsHeaderText;
    private TextView stepsHeaderText;
    private TextView headlineText;
    private TextView secondHeadlineText;
    private TextView addMaterialText;
    boolean hideMenuButton;
    int galleryMode, itemIndex, containerWidth;
    private String boardTitle;
    private int listPadding;
    private View overlayView;
    private TextView videoEditorTitle;
    private String boardName;
    private TextView addDirectionText;
    private TextView selectBoardText;
    private TextView syncOnWifiText;
    private TextView editPhotoLocationText;
    private TextView allPhotosText;
    private Button nextButton;
    private Button cancelButton;
    private TextView latestPhotosText;
    private TextView allPhotosTabText;
    private TextView createCollectionText;
    private TextView publishSuccessTitle;
    private TextView publishSuccessDescription;
    private TextView writeStepText;
    private boolean inflated;
    private TextView takePhotoText;
    private TextView boardTitleView;
    private ModalContainerView modalContainer;
    private CustomCameraView cameraView;
    JSONObject craftJson;
    private EditText titleEdit;
    private EditText bodyEdit;
    private EditText descriptionField;
    CollectionAdapter collectionAdapter;
    private EditText newBoardEdit;
    private int bodyHeight;
    private GalleryStrip activeCallback;
    boolean isDirty;
    int playingPosition;
    AttachmentSearchPopup editorPresenter;
    CraftLocale localizer;
    K4LVideoTrimmer videoTrimmer;
    private boolean isAutoScroll = true;
    private View anchorView = null;
    JSONObject pendingJson = null;
    private List<MaterialRow> materialRows = new ArrayList<MaterialRow>();
    List<GalleryStrip> activeCallbacks = new ArrayList<>();
    private boolean coverAnimationDone = false;
    boolean isMoving = false;
    Handler handler3 = new Handler(), delayHandler = new Handler();
    String titleLabelText = StringResources.getString(R.string.title, new Object[0]);
    String materialsHeader = StringResources.getString(R.string.header_materials, new Object[0]);
    String stepsHeader = StringResources.getString(R.string.header_steps, new Object[0]);
    boolean isEditMode = false;

    class MaterialRow extends VisibilityController {
        View addMaterialButton;
        Long id;
        boolean isGroup;

        MaterialRow(EditText materialEditText, View addMaterialButton, Long materialId, boolean isGroupButton, View addMaterialGroupButton) {
            this.editText = materialEditText;
            this.addMaterialButton = addMaterialButton;
            this.id = materialId;
            this.isGroup = isGroupButton;
        }

        /**
         * Empty on purpose for material rows: setAllVisibility has no effect on them.
         */
        @Override
        public void setAllVisibility(boolean visible, boolean isLeftShown) {

        }
    }

    public interface DismissListener {
        void onRefresh();
    }

    private interface Action {
        void invoke();
    }

    private interface Condition {
        boolean canDismiss();
    }

    abstract class EmptyStateWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Only lengths 0 and 1 report. A jump from empty straight to two or more characters (a
            // paste) reports nothing, and deleting back down to one character reports false again.
            if (editable != null) {
                String text = editable.toString();
                if (text.length() == 0) {
                    onEmptyStateChanged(true);
                } else if (text.length() == 1) {
                    onEmptyStateChanged(false);
                }
            }
        }

        public abstract void onEmptyStateChanged(boolean emptyState);
    }

    /**
     * The locale is stored first because loadLabels and every lookup below read it. When
     * needsUpdate is false, titleLabelText and the two headers keep their earlier values. Views
     * used without a null check must already be inflated; only the publish texts and
     * editorPresenter may be null here.
     */
    public void applyLocale(CraftLocale localizer2, boolean needsUpdate) {
        localizer = localizer2;
        if (needsUpdate) {
            loadLabels();
        }
        if (null != collectionAdapter) {
            collectionAdapter.setLocale(this.localizer);
        }
        videoEditorTitle.setText(R.string.video_editor);
        boardTitleView.setText(boardTitle);

        updatePublishState(craftJson);

        titleEdit.setHint(titleLabelText);
        bodyEdit.setHint(StringResources.getString(localizer, R.string.subtitle, new Object[0]));
        descriptionField.setHint(StringResources.getString(localizer, R.string.story_behind, new Object[0]));
        addMaterialsText.setText(StringResources.getString(localizer, R.string.add_materials, new Object[0]));
        recordStepText.setText(StringResources.getString(localizer, R.string.record_step, new Object[0]));
        writeStepText.setText(StringResources.getString(localizer, R.string.write_step, new Object[0]));
        takePhotoText.setText(StringResources.getString(localizer, R.string.take_photo_or_video, new Object[0]));

        stepsHeaderText.setText(stepsHeader);
        materialsHeaderText.setText(materialsHeader);

        String headline = StringResources.getString(localizer, R.string.headline, new Object[0]);
        headlineText.setText(headline);
        secondHeadlineText.setText(headline);

        addMaterialText.setText(StringResources.getString(localizer, R.string.add_material, new Object[0]));
        addDirectionText.setText(StringResources.getString(localizer, R.string.add_direction, new Object[0]));

        updateTitleText();

        selectBoardText.setText(StringResources.getString(localizer, R.string.select_a_board, new Object[0]));
        syncOnWifiText.setText(StringResources.getString(localizer, R.string.sync_on_wifi_only_message, new Object[0]));
        editPhotoLocationText.setText(StringResources.getString(localizer, R.string.edit_photo_location, new Object[0]));

        updateSourceLabels();

        createCollectionText.setText(StringResources.getString(localizer, R.string.create_new_collection, new Object[0]));
        newBoardEdit.setHint(StringResources.getString(localizer, R.string.new_board_hint,
                new Object[]{CraftApplication.getInstance().getPrefs().getUserName()}));

        if (publishSuccessTitle != null) {
            publishSuccessTitle.setText(StringResources.getString(localizer, R.string.success_publish, new Object[0]));
        }

        if (publishSuccessDescription != null) {
            publishSuccessDescription.setText(StringResources.getString(localizer, R.string.success_publish_desc, new Object[0]));
        }

        if (editorPresenter != null) {
            editorPresenter.localize(localizer);
        }

        String directionHint = StringResources.getString(localizer, R.string.direction_field_placeholder, new Object[0]);
        String materialHint = StringResources.getString(localizer, R.string.material_field_placeholder, new Object[0]);

        if (activeCallbacks != null) {
            for (GalleryStrip activeCallback2 : activeCallbacks) {
                activeCallback2.editText.setHint(directionHint);
            }
        }

        if (materialRows != null) {
            for (MaterialRow materialRow : materialRows) {
                materialRow.editText.setHint(materialHint);
            }
        }

        applyStrings(localizer);
        // Runs last so the crop state is shown with the new strings in place.
        updateCropState(hasCropped);
    }

    private void updateSourceLabels() {
        if (allPhotosText != null) {
            allPhotosText.setText(StringResources.getString(localizer, R.string.all_photos, new Object[0]));
        }

        if (nextButton != null) {
            nextButton.setText(StringResources.getString(localizer, R.string.next_continue, new Object[0]));
        }

        if (cancelButton != null) {
            cancelButton.setText(StringResources.getString(localizer, R.string.cancel, new Object[0]));
        }

        if (allPhotosTabText != null) {
            allPhotosTabText.setText(StringResources.getString(localizer, R.string.all_photos, new Object[0]));
        }

        if (latestPhotosText != null) {
            latestPhotosText.setText(StringResources.getString(localizer, R.string.latest_photos, new Object[0]));
        }
    }

    public void closeWhenReady() {
        if (!inflated) {
            // Waits up to 15 * 80 ms for the views to be inflated before dismissing
            new Thread(() -> {
                try {
                    int count = 0;
                    while (!inflated && count != 15) {
                        Thread.sleep(80);
                        count++;
                    }
                    // The activity may have finished during the wait, so it is checked again
                    // before posting; if the views are still not inflated after the last try
                    // (about 1200 ms), nothing is dismissed.
                    if (inflated && getActivity() != null && !getActivity().isFinishing()) {
                        runOnUiThread(() -> {
                            // Checked once more on the UI thread, since the activity can stop
                            // between posting the task and running it.
                            if (isActivityActive()) {
                                dismissAnimated(false);
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    CrashReporter.logException(e);
                }
            }).start();
        } else {
            dismissAnimated(false);
        }
    }

    public void dismissAnimated(final boolean animated) {
        try {
            // The animated path returns once the animation has started; the direction row is added
            // only in onAnimationEnd, and only while the activity is active.
            if (animated) {
                addSectionRow(false, false);
                animateModal(true, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (isActivityActive()) {
                            addDirectionRow(true, true, animated);
                        }

                    }
                });
                return;
            }
            addDirectionRow(true, true, animated);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }
	/**
	 * Tracking is off whenever the menu button is hidden.
	 */
	@Override
	public boolean shouldTrack() {
		return !hideMenuButton;
	}
    /**
     * Does nothing while a modal is shown. Video capture is switched off here, so this flow takes
     * only photos.
     */
    public void beginCaptureForEntry(GalleryStrip galleryCallback, View focusView, boolean z) {
        if (!modalContainer.isModalShown()) {
            focusView.requestFocus();
            hideKeyboard();
            dismissMediaModal();
            cameraView.setVideoCaptureListener(null);
            cameraView.setCustomCameraViewListener(new CustomCameraView.CustomCameraViewListener() {
                @Override
                public void onCaptureClosed() {
                    cameraView.hideVideoPreview();
                    dismissModal(true);
                }

                @Override
                public void onPictureCaptured(CustomCameraView.PictureCaptureCallback pictureCaptureCallback) {
                    pictureCaptureCallback.addListener(new LoadFailureCallback() {
                        @Override
                        public void onLoadFailed(CustomCameraView.ImageSaveTask imageSaveTask, CustomCameraView.PictureBitmapTask pictureBitmapTask, Throwable th) {
                            if (th != null) {
                                ToastUtils.show(getContext(), R.string.error_message_favorite);
                            } else {
                                pictureBitmapTask.loadBitmap(new BitmapCallback() {
                                    @Override
                                    public void onBitmap(Bitmap bitmapScaled) {
                                        // A null scaled bitmap gives a null preview drawable; the
                                        // item is still added.
                                        Drawable drawable;
                                        if (bitmapScaled != null) {
                                            drawable = new BitmapDrawable(bitmapScaled);
                                        } else {
                                            drawable = null;
                                        }
                                        Drawable previewDrawable = drawable;
                                        addMediaWithDrawable(galleryCallback, null, null, previewDrawable, true, false, new MediaClickListener() {
                                            @Override
                                            public void onMediaClick(CardView mediaContainer, CustomImageView mediaView, MediaItem mediaItem, JSONObject mediaJson) {
                                                // The preview drawable is shown at once; the saved
                                                // file's uri replaces it after the camera closes and
                                                // the image is saved.
                                                mediaView.loadDrawable(previewDrawable);
                                                dismissCamera(new Callback() {
                                                    @Override
                                                    public void onDone() {

                                                        imageSaveTask.save(new ImageLoadCallback() {
                                                            @Override
                                                            public void onImageLoaded(File imageFile, Uri imageUri, Bitmap bitmap, boolean cacheComplete, Exception error, long id) {
                                                                mediaItem.uri = imageUri;
                                                                // A failed put is logged and the rest still runs, so
                                                                // the item is rebound and registered without the
                                                                // "url" key.
                                                                try {
                                                                    mediaJson.put("url", imageUri.toString());
                                                                } catch (Exception e) {
                                                                    CrashReporter.logException(e);
                                                                }
                                                                galleryCallback.refreshVisibility();

                                                                bindMedia(mediaView, mediaItem, previewDrawable);
                                                                mediaView.loadWithoutCallback();
                                                                registerMedia(mediaJson, imageFile, cacheComplete);
                                                                IntentLauncher.scanMediaFile(getContext(), imageFile);
                                                            }
                                                        });
                                                    }
                                                }, false);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                }

                @Override
                public void onImageReady(File imagePath, Uri processedUri, Bitmap resultBitmap, int width, int height, int orientation) {
                    dismissMediaModal();
                    addMediaFull(galleryCallback, processedUri, imagePath, resultBitmap, width, height, null, false, orientation, false, true, null);
                    galleryCallback.refreshVisibility();
                    IntentLauncher.scanMediaFile(getContext(), imagePath);
                }

                @Override
                public void onCaptureError(Exception ex) {
                    ToastUtils.show(getActivity(), ex.getLocalizedMessage());
                }
            });

            this.isAutoScroll = false;
            this.anchorView = focusView;
            String formatStepTitle = formatStepTitle(galleryCallback.stepNumberView.getText());
            if (DeviceUtils.hasCamera()) {
                // Set before capture or picking starts, because the result is delivered later to
                // this strip.
                this.activeCallback = galleryCallback;
                requestCapture(focusView, false, z, formatStepTitle);
            } else {
                this.activeCallback = galleryCallback;
                // Without a camera the user chooses: the first button still asks for capture, the
                // second picks from the gallery.
                DialogHelper.showPicturePickerDefault(getContext(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestCapture(focusView, false, z, formatStepTitle);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        coverAnimationDone = true;
                        pickFromGallery(galleryCallback);
                    }
                });
            }
        }
    }


    public void resetCapture() {
        dismissMediaModal();
    }

    public void openRecordMode(View focusView, boolean z) {
        if (!modalContainer.isModalShown()) {
            // Zero means not yet set; the dimension is read once and kept on later calls.
            if (galleryMode == 0) {
                galleryMode = AppResources.getDimensionPixelSize(R.dimen.modal_horizontal_list_width);
            }

            if (itemIndex == 0) {
                itemIndex = AppResources.getDimensionPixelSize(R.dimen.modal_horizontal_list_height);
            }

            focusView.requestFocus();
            hideKeyboard();
            dismissMediaModal();
            resetCapture();
            cameraView.setCustomCameraViewListener(new CustomCameraView.CustomCameraViewListener() {
                @Override
                public void onCaptureClosed() {
                    // Collects the modal's media into the editor before the modal is dismissed.
                    addCapturedMedia();
                    cameraView.hideVideoPreview();
                    dismissModal(true);
                }

                @Override
                public void onPictureCaptured(CustomCameraView.PictureCaptureCallback pictureCaptureCallback) {
                    pictureCaptureCallback.addListener(new LoadFailureCallback() {
                        @Override
                        public void onLoadFailed(CustomCameraView.ImageSaveTask imageSaveTask, CustomCameraView.PictureBitmapTask pictureBitmapTask, Throwable th) {
                            if (th != null) {
                                ToastUtils.show(getContext(), R.string.error_capturing_media);
                            } else {
                                pictureBitmapTask.loadBitmap(new BitmapCallback() {
                                    @Override
                                    public void onBitmap(Bitmap bitmapScaled) {
                                        BitmapDrawable previewDrawable = bitmapScaled != null ? new BitmapDrawable(bitmapScaled) : null;
                                        // With skipPreview no placeholder is added now; the item
                                        // is added later, with its file and uri, once saving ends.
                                        ModalContainerView.ModalMedia mediaItem = !imageSaveTask.skipPreview ? modalContainer.addMediaWithCallback(imageSaveTask, null, null, null, null, -1, -1, previewDrawable, false) : null;
                                        imageSaveTask.save(new ImageLoadCallback() {
                                            @Override
                                            public void onImageLoaded(File imageFile, Uri imageUri, Bitmap bitmap, boolean cacheComplete, Exception error, long id) {
                                                JSONObject mediaJson = buildMediaJson(imageUri, false, galleryMode, bodyHeight, 2);
                                                notifyMediaCreated(imageFile, mediaJson);
                                                if (mediaItem != null) {
                                                    mediaItem.isLoaded = cacheComplete;
                                                    mediaItem.json = mediaJson;
                                                } else {

                                                    // This runs only when no placeholder was made, so
                                                    // each capture is added to the modal once.
                                                    modalContainer.addMediaWithCallback(imageSaveTask, mediaJson, imageFile, imageUri, bitmap, -1, -1, null, false);
                                                }
                                                IntentLauncher.scanMediaFile(getContext(), imageFile);
                                            }
                                        });
                                    }
                                });
                            }
                            // Runs as soon as the failure check is done, before the bitmap load or
                            // save finishes, so the camera is ready for the next shot.
                            cameraView.resetCapture();
                        }
                    });
                }

                @Override
                public void onCaptureError(Exception ex) {
                    ToastUtils.show(getActivity(), ex.getLocalizedMessage());
                }

                @Override
                public void onImageReady(File imagePath, Uri processedUri, Bitmap resultBitmap, int width, int height, int orientation) {
                }
            });
            cameraView.setVideoCaptureListener(new CustomCameraView.VideoCaptureListener() {
                @Override
                public void onVideoCaptured(CustomCameraView.VideoEncodeTask videoTask) {
                    // Same pattern as photos: a placeholder only when a preview is wanted;
                    // otherwise the item is added after encoding.
                    ModalContainerView.ModalMedia mediaItem = !videoTask.noPreview ? modalContainer.addMedia(null, videoTask, null, null, null, null, -1, -1, null, true) : null;
                    videoTask.encode(new ImageProcessCallback() {
                        @Override
                        public void onImageProcessed(File outputFile, Uri resultUri, Bitmap thumbnail, int width, int height, int orientation, boolean failed) {
                            // A failed encode shows a toast and adds no media.
                            if (failed) {
                                ToastUtils.show(getContext(), R.string.error_capturing_media);
                            } else {
                                JSONObject mediaJson = buildMediaJson(resultUri, true, galleryMode, bodyHeight, orientation);

                                notifyMediaCreated(outputFile, mediaJson);

                                if (mediaItem != null) {
                                    mediaItem.json = mediaJson;
                                    mediaItem.refreshMedia();
                                } else {
                                    modalContainer.addMedia(null, videoTask, mediaJson, outputFile, resultUri, null, -1, -1, null, true);
                                }
                                IntentLauncher.scanMediaFile(getContext(), outputFile);
                            }
                            IntentLauncher.scanMediaFile(getContext(), outputFile);
                        }
                    });
                }
            });

            // These are set even when there is no camera, in which case no capture is started.
            this.isAutoScroll = false;
            this.anchorView = focusView;
            // Defaults only when unset; a name set earlier is kept.
            if (this.boardName == null) {
                this.boardName = StringResources.getString(R.string.record_mode_title, new Object[0]);
            }

            if (DeviceUtils.hasCamera()) {
                requestCaptureWithPermissions(focusView, false, z, this.boardName, true);
            }
        }
    }

    class MediaItem {
        Uri uri;
        String url;
        JSONObject json;
        Long id;
        int position;
        boolean isLibrary, isVideo;


        MediaItem(JSONObject value) {
            loadFromJson(value);
        }

        /**
         * Missing keys fall back to defaults: false for the flags, 0 for "id" and "p" (so id is
         * never null here), and an empty string for "url". The uri is cleared so that one set
         * earlier does not outlive a reload.
         */
        public void loadFromJson(JSONObject value) {
            this.json = value;
            this.isLibrary = value.optBoolean("lib", false);
            this.id = value.optLong("id");
            this.url = value.optString("url");
            this.position = value.optInt("p");
            this.isVideo = value.optBoolean("isVideo", false);
            this.uri = null;

        }

        MediaItem(Uri processedUri) {
            this.uri = processedUri;
        }
    }

    private void addCapturedMedia() {
        ArrayList<ModalContainerView.ModalMedia> medias = modalContainer.getMedias();
        // A null or empty media list loads nothing.
        if (medias != null && medias.size() > 0) {
            loadModalItems(medias);
        }
    }

    /**
     * Empty or null text gives null. Otherwise the localized step label, a space, then the text,
     * e.g. "3" gives "<step label> 3".
     */
    public String formatStepTitle(CharSequence charSequence) {
        return TextUtils.isEmpty(charSequence) ? null
                : StringResources.getString(localizer, R.string.step, new Object[0]) + " " + charSequence;
    }

    /**
     * Open means a drag is active.
     */
    public boolean isOpen() {
        return dragActive;
    }

    public void closeIfOpen() {
        if (isOpen()) {
            addRowAndFocus(false);
            animateModal(false, (Animator.AnimatorListener) null);
            closeModal2();
        }
    }
    private class CharCounterWatcher implements TextWatcher {

        TextView counterView;
        int maxLength;

        public CharCounterWatcher(TextView counterView, int maxLength) {
            this.counterView = counterView;
            this.maxLength = maxLength;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // For a max length of 140 and 12 characters this shows "12 / 140"; a null editable
            // shows "0 / 140". The count is only shown, not limited.
            if (editable != null) {
                counterView.setText(editable.length() + " / " + maxLength);
            } else {
                counterView.setText("0 / " + maxLength);
            }
        }
    }

    public interface MediaClickListener {
        void onMediaClick(CardView mediaContainer, CustomImageView mediaView, MediaItem mediaItem, JSONObject mediaJson);
    }

    public interface ActivityItemProvider {
        TimingTracker getBoardTitleRes();
    }

    public interface Callback {
        void onDone();
    }

    private class ItemHolder {
        JSONObject json;
        View view;
    }

    public void setColumns(int columns) {
    }

    private void notifyMediaCreated(File outputFile, JSONObject mediaJson) {
    }

    class VisibilityController {
        EditText editText;
        View attachmentView, secondaryView, bottomView, primaryView, bottomView2;

        private VisibilityController() {
        }

        /**
         * The second flag is passed on as the animate argument of setViewVisible.
         */
        public void setAllVisibility(boolean visible, boolean isLeftShown) {
            setViewVisible(bottomView2, visible, isLeftShown);
        }

        public void setVisible2(boolean visible) {
            setPrimaryVisible(visible, true);
        }

        public void setPrimaryVisible(boolean visible, boolean animate) {
            setViewVisible(primaryView, visible, animate);
        }

        /**
         * Cancels any running animation and forces full alpha, so a fade in progress cannot leave
         * a shown view transparent. Hidden views are GONE and take no layout space. A null view is
         * ignored.
         */
        public void setViewVisible(View view, boolean isVisible, boolean animate) {
            if (view != null) {
                if (isVisible) {
                    view.animate().cancel();
                    view.setAlpha(1f);
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    public void closeModal2() {
        if (modalContainer != null) {
            modalContainer.show();
        }

    }

}
