package com.garralix.android.fragments;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.util.Pair;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.LifecycleHelperHolder;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.StringResources;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.StorageUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.CustomDragLinearLayout;
import com.garralix.android.views.ObservableScrollView;
import com.garralix.android.views.callbacks.ValueCallback;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.popups.AttachmentSearchPopup;
import com.garralix.android.views.popups.ItemPicker;
import com.karumi.dexter.MultiplePermissionsReport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class EditorFragment extends BaseFragment implements SensorEventListener, LifecycleHelperHolder.ActivityCallbacks, ItemPicker.ItemBinder<JSONObject> {

    Uri cameraUri;
    File mediaFile;
    boolean flagR;
    private ObservableScrollView scrollView;
    private RelativeLayout rootLayout;
    int containerWidth;
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeMediaModal();
        }
    };
    private boolean coverShowing = false;
    private boolean flagB = false;
    boolean dragging = false;
    ItemPicker.ItemViewHolder cameraListener;
    String savedText;

    private boolean dragActive;
    private TextView captionText;
    private TextView headlineText;
    private TextView descriptionText;
    private TextView counterText;
    private TextView statusText;
    private CustomDragLinearLayout dragLayout;
    private CustomDragLinearLayout directionsContainer;
    private View directionsButtonsContainer;
    private FrameLayout coverContainer;
    private ModalContainerView modalContainer;
    private CustomCameraView cameraView;
    private int cornerRadius;
    private int cardMargin;

    private Snackbar undoSnackbar;
    private int cardWidth;
    private int cardHeight;
    private int coverWidth;
    private int coverHeight;
    private int bodyWidth;
    private int bodyHeight;
    private View undoBar;
    private GalleryStrip activeCallback;
    private int highlightColor;
    private IconTextView addButton;
    private View dragPlaceholder;
    AttachmentSearchPopup attachmentPopup;
    private List<MaterialRow> materialRows = new ArrayList<>();
    List<GalleryStrip> activeCallbacks = new ArrayList<>();
    Map<Long, CardView> cardViewById = new HashMap<>();
    Map<View, GalleryStrip> directionByView = new HashMap<>();
    Handler delayHandler = new Handler();
    public boolean busy = false;
    String completeBeforePublishLabel = StringResources.getString(R.string.please_complete_the_following_before_publishing, new Object[0]);
    /**
     * At most three tasks run at once; more wait in the queue.
     */
    ExecutorService executor = Executors.newFixedThreadPool(3);
    int orientationFlag = 1;

    // Updates a "current / max" character counter as the text changes.
    private class CharCountWatcher implements TextWatcher {
        TextView counterView;
        int maxLength;

        public CharCountWatcher(TextView counterView, int maxLength) {
            this.counterView = counterView;
            this.maxLength = maxLength;
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
            // A null editable shows zero. For example, 12 characters against maxHeadlineLength
            // gives "12 / 30". The count is only displayed; input is not limited.
            if (editable != null) {
                counterView.setText(editable.length() + " / " + maxLength);
            } else {
                counterView.setText("0 / " + maxLength);
            }
        }
    }

    private class ItemHolder {
        View view;
        JSONObject json;
    }

    private static class ImageDragShadowBuilder extends View.DragShadowBuilder {
        private Drawable shadowDrawable;
        private int shadowHeight;
        private int shadowWidth;

        public ImageDragShadowBuilder(CustomImageView thumbnailView, int cornerRadius) {
            super(thumbnailView);
            Drawable drawable = thumbnailView.getDrawable();
            // Only a BitmapDrawable can be rounded here. Any other drawable, or none, gives a flat
            // light gray shadow.
            if (drawable != null && drawable instanceof BitmapDrawable) {
                RoundedBitmapDrawable r = RoundedBitmapDrawableFactory.create(
                        thumbnailView.getContext().getResources(), ((BitmapDrawable) drawable).getBitmap());
                r.setCornerRadius(cornerRadius);
                shadowDrawable = r;
            } else {
                shadowDrawable = new ColorDrawable(Color.LTGRAY);
            }
        }

        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {
            // The shadow is twice the size of the original view
            shadowWidth = getView().getWidth() * 2;
            shadowHeight = getView().getHeight() * 2;

            // A Drawable draws nothing with its default empty bounds, so bounds are set before
            // onDrawShadow runs.
            shadowDrawable.setBounds(0, 0, shadowWidth, shadowHeight);

            size.set(shadowWidth, shadowHeight);

            // Sets the touch point's position to be in the middle of the drag shadow
            touch.set(shadowWidth / 2, shadowHeight / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            shadowDrawable.draw(canvas);
        }
    }

    /**
     * Parameter names are used as they stand: gallery is the EditText and editText is the strip.
     * Capture starts only in create mode. Scrolling happens now, after 400 ms, or after the
     * keyboard shows, depending on hint visibility and strip state.
     */
    final void updateDirectionState(boolean createOnly, boolean isRetake, EditText gallery, boolean isNewStrip, FrameLayout entryPoint, View anchor, GalleryStrip editText) {
        boolean needsReFocus = !createOnly;
        // Hint visibility is read once, before capture starts. Every branch then uses that value.
        boolean isShowingHint = isHintVisible();
        if (createOnly) {
            beginCaptureForEntry(editText, entryPoint, isRetake);
        }
        if (isShowingHint) {
            scrollToView(directionsButtonsContainer, isRetake, isShowingHint);
            if (!createOnly && !isNewStrip) {
                gallery.post(() -> gallery.requestFocus());
            }
        } else {
            if (createOnly) {
                scrollView.postDelayed(() -> scrollToView(directionsButtonsContainer, isRetake, isShowingHint), 400);
            } else {
                if (isNewStrip) {
                    scrollToView(directionsButtonsContainer, isRetake, isShowingHint);
                } else {
                    ((BaseActivity) getActivity()).showKeyboard(gallery, needsReFocus, shown -> {
                        gallery.post(() -> gallery.requestFocus());
                        scrollToView(directionsButtonsContainer, isRetake, isShowingHint);
                    });
                }
            }
        }
        // The tooltip shows for 3000 ms, only outside create mode and only when exactly one strip
        // exists.
        if (!createOnly && activeCallbacks.size() == 1) {
            showTooltip(entryPoint, R.string.take_photo_or_video, 3000L);
        }
    }


    /**
     * Always jumps to the view's bottom with scrollTo. The animated and hint flags do not change
     * the result.
     */
    private void scrollToView(View stripView, boolean animated, boolean hint) {
        final int bottom = getViewBottom(stripView);
        scrollView.scrollTo(0, bottom);
    }


    /**
     * Shifts the event's rounded local coordinates by the rect's origin. For example, event (10.6,
     * 4.2) with left 100 and top 50 gives (111, 54).
     */
    public static Point dragPoint(View v, DragEvent event, Rect finalRect) {
        int px1 = Math.round(event.getX());
        int py1 = Math.round(event.getY());
        return new Point(finalRect.left + px1, finalRect.top + py1);
    }


    private void hideDragPlaceholder() {
        removeDragPlaceholder(false);
    }

    /**
     * Does nothing when the placeholder has no parent. With isCall set, the parent's transition is
     * cleared and stays cleared, so the removal is not animated.
     */
    private void removeDragPlaceholder(boolean isCall) {
        if (dragPlaceholder.getParent() != null) {
            LinearLayout parent = ((LinearLayout) dragPlaceholder.getParent());
            if (isCall) {
                parent.setLayoutTransition(null);
            }
            parent.removeView(dragPlaceholder);
        }
    }


    /**
     * Reverses removeSectionWithUndo. section.first is used as the index both in the container and
     * in the list, so the two stay aligned. A null section only saves the draft.
     */
    private void restoreSection(Pair<Integer, Object> section) {
        if (section != null) {
            Object obj = section.second;
            if (obj instanceof GalleryStrip) {
                GalleryStrip strip = (GalleryStrip) obj;
                // add to the view
                View v = strip.rootView;
                // The height is set back to WRAP_CONTENT before re-adding, so the view measures to
                // its content. It then grows from scale 0 to 1 over 300 ms.
                v.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                v.requestLayout();
                // ViewGroup.addView and List.add both throw when the index is past the current
                // end. The saved index must still fit after any removals made since.
                directionsContainer.addView(v, section.first);
                v.setScaleY(0);
                v.animate().setInterpolator(new DecelerateInterpolator()).scaleY(1).setDuration(300).start();
                // restore local object
                activeCallbacks.add(section.first, strip);
                // Numbers depend on list position, so they are recomputed after reinsertion.
                renumberPhotos();
            } else if (obj instanceof MaterialRow) {
                MaterialRow materialRow = (MaterialRow) obj;
                View v = materialRow.attachmentView;
                v.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                v.requestLayout();
                v.setScaleY(0);
                v.animate().setInterpolator(new DecelerateInterpolator()).scaleY(1).setDuration(300).start();
                dragLayout.addView(v, section.first);
                // restore local object
                materialRows.add(section.first, materialRow);
            }

            updateHint();
        }
        saveDraft();
    }

    /**
     * Numbering restarts at 1 after every header. Headers and strips without a number view use no
     * number. For example, [header, A, B, header, C] gives A=1, B=2, C=1.
     */
    private void renumberPhotos() {
        int counter = 0;
        for (GalleryStrip p : activeCallbacks) {
            if (p.isHeader) {
                counter = 0;
            } else if (p.numberView != null) {
                p.numberView.setText(Integer.toString(counter + 1));
                counter++;
            }
        }
    }

    /**
     * These overloads all end in addMediaFull. They pass -1 for width and height and scale type 2.
     */
    private void addMedia(GalleryStrip parentView, Uri contentUri, File cropFile, boolean isLibrary, boolean isVideo) {
        addMediaSizedWithDrawable(parentView, contentUri, cropFile, null, -1, -1, null, isLibrary, isVideo, null);
    }

    private void addMediaWithDrawable(GalleryStrip parentView, Uri contentUri, File cropFile, Drawable drawable, boolean isLibrary, boolean isVideo, MediaClickListener listener) {
        addMediaSizedWithDrawable(parentView, contentUri, cropFile, null, -1, -1, drawable, isLibrary, isVideo, listener);
    }

    private void addMediaFromBitmap(GalleryStrip parentView, Uri contentUri, File cropFile, Bitmap bitmap, boolean isVideo) {
        addMediaSized(parentView, contentUri, cropFile, bitmap, -1, -1, false, isVideo);
    }

    /**
     * Always passes isLibrary false, with no placeholder and no listener.
     */
    private void addMediaSized(GalleryStrip parentView, Uri contentUri, File cropFile, Bitmap bitmap, int width, int height, boolean isMultiSelect, boolean isVideo) {
        addMediaFull(parentView, contentUri, cropFile, bitmap, width, height, null, false, 2, isMultiSelect, isVideo, null);
    }

    private void addMediaSizedWithDrawable(GalleryStrip parentView, Uri contentUri, File croppedFile, Bitmap thumbnailPreview, int width, int height, Drawable placeholder, boolean isLibrary, boolean isVideo, MediaClickListener listener) {
        addMediaFull(parentView, contentUri, croppedFile, thumbnailPreview, width, height, placeholder, isLibrary, 2, false, isVideo, listener);
    }

    private void addMediaFull(GalleryStrip parent, Uri contentUri, File file, Bitmap bitmap, int iW, int iH, Drawable placeholder, boolean isLibrary, int scaleType, boolean isMultiSelect, boolean isVideo, MediaClickListener listener) {
        MediaItem item = new MediaItem(contentUri);
        JSONObject mediaJson = buildMediaJson(contentUri, isVideo, iW, iH, scaleType);
        item.json = mediaJson;
        item.isVideo = isVideo;

        // isLibrary is passed as createCardView's isDirectUrl. When it is true the thumbnail is
        // not bound here.
        CardView cardView = createCardView(parent.mediaLayout, item, parent, placeholder, isLibrary);
        CustomImageView imageView = (CustomImageView) cardView.getChildAt(0);
        parent.mediaToView.put(cardView, item);
        parent.mediaOrder.add(cardView);
        // The key is offlineId. A JSON without it maps to 0, and a later card with an equal key
        // replaces the earlier entry.
        cardViewById.put(mediaJson.optLong("offlineId"), cardView);
        // The listener runs after the card is registered in all three maps, so it can look the
        // card up.
        if (listener != null) {
            listener.onMediaClick(cardView, imageView, item, mediaJson);
        }
        // Videos are always saved. Photos are saved only when not from the library.
        if (isVideo) {
            saveMediaFile(item.json, file, isMultiSelect);
        } else if (!isLibrary) {
            saveMediaFile(mediaJson, file, isMultiSelect);
        }
    }

    /**
     * Deletes the stored media of every card but leaves the views and the maps as they are. It is
     * only reached once undo is no longer possible.
     */
    private void removeSectionCards(GalleryStrip strip) {
        // delete the media of every card in the strip
        Map<CardView, MediaItem> temp = strip.mediaToView;
        for (Map.Entry<CardView, MediaItem> e : temp.entrySet()) {
            JSONObject json = e.getValue().json;
            deleteMedia(json);
        }
    }

    /**
     * create a card associated with the media item here.
     */
    private CardView createCard(LinearLayout insertAfter, MediaItem item, GalleryStrip strip) {
        return createCardView(insertAfter, item, strip, null, false);
    }

    private CardView createCardView(LinearLayout insertAfter, MediaItem item, GalleryStrip strip, Drawable placeholder, boolean isDirectUrl) {
        Context context = getActivity();
        final CustomImageView thumbnailView = new CustomImageView(context);
        thumbnailView.setVideoAutoPlayable(false);
        thumbnailView.setBackgroundResource(R.color.core_light);
        final CardView card = new CardView(getContext());
        card.setRadius(cornerRadius);

        card.setCardElevation(0);
        card.addView(thumbnailView);
        directionByView.put(card, strip);
        // Tags are the current time in milliseconds. Two cards made in the same millisecond get
        // equal tags.
        thumbnailView.setTag("" + System.currentTimeMillis());
        card.setTag("" + System.currentTimeMillis());
        // Dragging starts while the card is still visible, so the shadow is sized from the shown
        // thumbnail. Only then is the card hidden and replaced in place by the placeholder.
        thumbnailView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                KeyboardUtils.hideKeyboardFor(EditorFragment.this.getActivity());
                String dragUid = (String) card.getTag();
                ClipData.Item imageItem = new ClipData.Item(dragUid);
                String[] mimeTypes = new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN};
                // The card's tag is both the clip label and its text. The card itself travels as
                // the drag's local state.
                ClipData data = new ClipData(dragUid, mimeTypes, imageItem);
                ImageDragShadowBuilder shadow = new ImageDragShadowBuilder(thumbnailView, cornerRadius);
                showOverlay();
                card.startDrag(data, shadow, card, 0);
                dragging = true;
                card.setVisibility(View.INVISIBLE);
                if (dragPlaceholder.getParent() != null) {
                    LinearLayout parent = ((LinearLayout) dragPlaceholder.getParent());
                    // Layout transitions are cleared so the placeholder moves without animation.
                    parent.setLayoutTransition(null);
                }
                insertAfter.setLayoutTransition(null);
                // The placeholder is detached from any earlier parent first. A view with a parent
                // cannot be added again, and addView would throw IllegalStateException.
                hideDragPlaceholder();
                // put the placeholder where the dragged card was
                int pos = insertAfter.indexOfChild(card);
                insertAfter.addView(dragPlaceholder, pos);
                card.setVisibility(View.GONE);
                strip.rootView.setBackgroundColor(highlightColor);
                return false;
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cardWidth, cardHeight);
        // The gap is on the trailing side: a left margin in RTL and a right margin otherwise.
        if (isRtl()) {
            lp.setMargins(cardMargin, 0, 0, 0);
        } else {
            lp.setMargins(0, 0, cardMargin, 0);
        }

        card.setLayoutParams(lp);
        // Cards go before the last child so that child stays at the end. On an empty layout the
        // index is -1, which appends.
        insertAfter.addView(card, insertAfter.getChildCount() - 1);

        if (!isDirectUrl) {
            bindMedia(thumbnailView, item, placeholder);
            // Without a placeholder, loading is started here instead of waiting on one.
            if (placeholder == null) {
                thumbnailView.loadWithoutCallback();
            }
        }
        attachDeleteClick(card, thumbnailView, insertAfter, item, strip);
        // A strip with two or more cards collapses 300 ms after a card is added, if it is
        // expanded. Deleting expands it again once it has fewer than 3 cards.
        if (strip.mediaOrder.size() >= 2 && strip.expanded) {
            delayHandler.postDelayed(() -> strip.collapseStrip(), 300);
        }
        return card;
    }

    /**
     * Sources are checked in this order: JSON, then URL, then URI. A video flag in the JSON or a
     * video URL shows the play icon.
     */
    private void bindMedia(CustomImageView contentImage, MediaItem item, Drawable placeholder) {
        if (item.json != null) {
            boolean isVideo = item.json.optBoolean("isVideo");
            contentImage.setImageDrawableIfLoading(placeholder).loadJson(item.json, cardWidth, cardHeight, false);
            if (isVideo) {
                contentImage.getPlayIcon().setVisibility(View.VISIBLE);
            }
        } else if (item.url != null) {
            if (CustomImageView.isVideoUrl(item.url)) {
                contentImage.loadDrawable(placeholder).load(item.url, cardWidth, cardHeight, true).getPlayIcon().setVisibility(View.VISIBLE);
            } else {
                contentImage.setImageDrawableIfLoading(placeholder).load(item.url, cardWidth, cardHeight, true);
            }
        } else {
            contentImage.loadUri(item.uri).setImageDrawableIfLoading(placeholder).setOverrideSize(cardWidth, cardHeight);
        }
    }

    private void attachDeleteClick(CardView card, final CustomImageView contentImage, final LinearLayout insertAfter, final MediaItem item, GalleryStrip strip) {
        contentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View.OnClickListener deleteListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The modal is closed first. The confirmation dialog opens only from the
                        // after-close action.
                        closeModalWithAction(new Action() {
                            @Override
                            public void invoke() {
                                DialogHelper.showConfirmResource(getContext(), R.string.delete_media_confirm_message,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // The click listener is cleared first so the image
                                                // cannot open the modal again mid-deletion. The view
                                                // and both strip maps are updated before saving, so
                                                // the draft no longer holds the card.
                                                contentImage.setOnClickListener(null);
                                                deleteMedia(item.json);
                                                insertAfter.removeView(card);
                                                strip.mediaOrder.remove(card);
                                                strip.mediaToView.remove(card);
                                                refreshMedia(false);
                                                saveDraft();
                                                strip.refreshVisibility();
                                                if (strip.mediaOrder.size() < 3 && !strip.expanded) {
                                                    strip.expandStrip();
                                                }
                                            }
                                        });
                            }
                        });
                    }
                };
                showMediaModal(contentImage, item, deleteListener);
            }
        });
    }

    /**
     * For a video, the JSON is loaded into the modal image first. The media is then sized to the
     * cover with the card's current drawable as placeholder.
     */
    public void showMediaModal(CustomImageView image, MediaItem item, View.OnClickListener deleteClickListener) {
        modalContainer.resetPreviewImage();
        if (item.isVideo) {
            modalContainer.getImageView().loadJson(item.json, true, false);
        }
        modalContainer.loadMediaObjectSized(item.json, coverWidth, coverHeight, image.getDrawable());
        showModal(image, item.isVideo, deleteClickListener);
    }

    public void showModal(View view, boolean isVideo, View.OnClickListener deleteClickListener) {
        openModal(view, null, isVideo, deleteClickListener);
    }

    private void hideKeyboard() {
        KeyboardUtils.hideKeyboardFor(getActivity());
    }

    /**
     * The keyboard is hidden before the preview opens. The after-action and video looping run only
     * in onHiddenWithImage.
     */
    public void openModal(View relativeView, final Action afterActionb, boolean isVideo, View.OnClickListener deleteClickListener) {
        hideKeyboard();
        modalContainer.showPreview(relativeView, null, new ModalContainerView.PreviewListener() {
            @Override
            public void onHidden() {
                rootLayout.requestFocus();
                onModalOpened();
                cameraView.hideImagePreview();
                modalContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onHiddenWithImage(CustomImageView image) {
                flagB = true;
                if (afterActionb != null) {
                    afterActionb.invoke();
                }
                if (isVideo) {
                    image.setVideoLoop(true);
                    image.play();
                }
            }
        }, deleteClickListener, backClickListener);
    }

    public void closeMediaModal() {
        closeModalWithAction((Action) null);
    }

    /**
     * The container is hidden before the action runs. The image is reset only after the action.
     */
    public void closeModalWithAction(final Action action) {
        modalContainer.hidePreview(new ModalContainerView.PreviewListener() {
            @Override
            public void onHidden() {
            }

            @Override
            public void onHiddenWithImage(CustomImageView image) {
                modalContainer.setVisibility(View.GONE);
                flagB = false;
                if (action != null) {
                    action.invoke();
                }
                image.reset();
                image.showImageView();
                onModalClosed();
                activeCallback = null;
            }
        });
    }

    public void requestCapture(View view, boolean aboveCamera, boolean animated, String photoName) {
        requestCaptureWithPermissions(view, aboveCamera, animated, photoName, false);
    }

    // permissions check first, then camera launch.
    public void requestCaptureWithPermissions(View view, boolean aboveCamera, boolean animated, String photoName, boolean isMultiSelect) {

        PermissionUtils.requestCameraPermission(getActivity(), new ValueCallback<MultiplePermissionsReport>() {
            @Override
            public void onResult(MultiplePermissionsReport value) {
                // launch camera
                if (value.areAllPermissionsGranted()) {
                    hideKeyboard();
                    // Devices without the custom camera fall back to pickCoverPhoto, which asks
                    // for the camera permission again.
                    if (DeviceUtils.supportsCustomCamera()) {
                        cameraView.setOrientationFlag(orientationFlag);
                        // Cover mode applies only when the view is the cover container itself.
                        cameraView.setCoverPhoto(view.equals(coverContainer));
                        modalContainer.resetPreviewImage();
                        modalContainer.setMultiCaptureMode(isMultiSelect);
                        if (isMultiSelect) {
                            cameraView.setContinuousCapture(true);
                        } else {
                            cameraView.setContinuousCapture(false);
                            modalContainer.refreshGallery();
                        }
                        // Preview and save buttons are shown only for single capture.
                        cameraView.setShowPreviewAndSaveButton(isMultiSelect ? false : true);
                        // show the modal now on the camera

                        modalContainer.openPreview(view, cameraView, animated, new ModalContainerView.PreviewListener() {
                            @Override
                            public void onHidden() {
                                onModalOpened();
                                rootLayout.requestFocus();
                                cameraView.hideImagePreview();
                                cameraView.onPauseHook();
                                modalContainer.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onHiddenWithImage(CustomImageView image) {
                                // The window is touched only while the activity is active.
                                if (isActivityActive()) {
                                    Window window = EditorFragment.this.getActivity().getWindow();
                                    if (window != null) {
                                        KeyboardUtils.hideKeyboard(window.getCurrentFocus());
                                    }
                                }
                                // The camera starts only after the preview has opened.
                                cameraView.startCamera(true, aboveCamera);
                                coverShowing = true;
                            }
                        }, null, null, photoName);
                    } else {
                        pickCoverPhoto(view, aboveCamera);
                    }
                }
            }
        });
    }


    public void pickCoverPhoto(View view, boolean isMultiSelect) {
        PermissionUtils.requestCameraPermission(getActivity(), new ValueCallback<MultiplePermissionsReport>() {
            @Override
            public void onResult(MultiplePermissionsReport value) {
                if (value.areAllPermissionsGranted()) {
                    // The capture URI is created once and reused for later captures while
                    // cameraUri stays set.
                    if (EditorFragment.this.cameraUri == null) {
                        if (DeviceUtils.requiresFileProvider()) {
                            EditorFragment.this.mediaFile = StorageUtils.getThumbnailFile(getActivity(), StorageUtils.generateTimestampedName("cover", "jpg"));
                            // The authority must match a FileProvider declared in the manifest,
                            // and the file must lie under its configured paths. Otherwise
                            // getUriForFile throws IllegalArgumentException.
                            EditorFragment.this.cameraUri = FileProvider.getUriForFile(getActivity(), "com.craftlog.android.cooking.provider", EditorFragment.this.mediaFile);
                        } else {
                            EditorFragment.this.cameraUri = StorageUtils.insertImageUri(getActivity());
                        }
                    }

                    // The result comes back under request code 1001.
                    IntentLauncher.startCamera(getFragment2(), 1001, cameraUri);
                }
            }
        });
    }

    public void dismissMediaModal() {
        dismissModal(false);
    }

    public void dismissModal(boolean isLibrary) {
        dismissModalWithCallback(null, isLibrary);
    }

    /**
     * busy drops repeated calls until dismissal finishes. Both branches run the same steps in the
     * same order and clear busy last.
     */
    public void dismissModalWithCallback(final Callback callback, boolean isLibrary) {
        if (busy) {
            return;
        }
        busy = true;
        // if the camera is showing, hide it first
        if (modalContainer.hasCameraView(cameraView)) {
            // Library dismissals pause the camera before the hide starts.
            if (isLibrary) {
                cameraView.onPauseHook();
            }
            modalContainer.hidePreview(new ModalContainerView.PreviewListener() {
                @Override
                public void onHidden() {
                }

                @Override
                public void onHiddenWithImage(CustomImageView image) {
                    finishDismiss();
                }

                private void finishDismiss() {
                    modalContainer.setVisibility(View.GONE);
                    if (callback != null) {
                        callback.onDone();
                    }
                    coverShowing = false;
                    activeCallback = null;
                    resetState();
                    busy = false;
                }
            });
        } else {
            if (callback != null) {
                callback.onDone();
            }
            coverShowing = false;
            activeCallback = null;
            resetState();
            busy = false;
        }
    }

    private void resetState() {
        onModalClosed();
    }

    private interface Action {
        void invoke();
    }

    public interface MediaClickListener {
        void onMediaClick(CardView view, CustomImageView imageView, MediaItem item, JSONObject json);
    }


    /**
     * containerWidth must be set first. The body size keeps the inset margins and the cover size
     * uses none.
     */
    private void applyTextStyles() {
        insetSpacing = AppResources.getDimensionPixelOffset2(R.dimen.spacing_inset);
        cropTaskB = UiHelper.createSizeWithMargins(getContext(), containerWidth, insetSpacing);
        bodyWidth = cropTaskB.width;
        bodyHeight = cropTaskB.height;
        // recalculate cover size
        cropBounds = UiHelper.createSizeWithMargins(getContext(), containerWidth, 0);
        coverWidth = cropBounds.width;
        coverHeight = cropBounds.height;
    }

    private int insetSpacing;

    interface ActionCallback {
        void onAction();
    }

    public interface Callback {
        public void onDone();
    }

    /**
     * Removes the strip from the list and the container right away, but its media is deleted only
     * once the undo snackbar ends without undo. The index is read before removal so that an undo
     * can put the strip back in the same slot.
     */
    private void removeSectionWithUndo(GalleryStrip thisSection, View strip) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                int posInSections = activeCallbacks.indexOf(thisSection);
                activeCallbacks.remove(thisSection);
                directionsContainer.removeView(strip);
                renumberPhotos();
                if (activeCallbacks.size() == 0) {
                    getViewBottom(addButton);
                }
                Pair<Integer, Object> stripByIdess = new Pair<>(posInSections, thisSection);
                // Replacing the snackbar dismisses the older one manually, so that strip's media
                // is not deleted by the branch below.
                if (undoSnackbar != null) {
                    undoSnackbar.dismiss();
                }
                undoSnackbar = Snackbar.make(undoBar, R.string.undo, Snackbar.LENGTH_LONG);
                undoSnackbar.setActionTextColor(AppResources.getColor2(R.color.core_craft));
                undoSnackbar.setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        undoBar.setVisibility(View.GONE);
                        // Only a timeout or a swipe deletes the media. Tapping undo, or dismiss()
                        // when a newer snackbar replaces this one, gives a different event. In
                        // those cases the cards' media are kept.
                        if (event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT || event == Snackbar.Callback.DISMISS_EVENT_SWIPE) {
                            removeSectionCards(thisSection);
                        }
                        onSnackbarDismissed(snackbar);
                    }
                });
                undoSnackbar.setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        undoBar.setVisibility(View.GONE);
                        EditorFragment.this.restoreSection(stripByIdess);
                    }
                });
                enqueueSnackbar(undoSnackbar);
                saveDraft();


            }
        };
        if (task != null) {
            task.run();
        }
        updateHint();
    }


    UiHelper.Size cropTaskB;
    UiHelper.Size cropBounds;
    int maxHeadlineLength = 30;

    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    Handler handler3 = new Handler();



    class VisibilityController {
        View topView;
        View primaryView;
        EditText editText;
        View bottomView2;
        View actionView;
        View secondaryView;

        private VisibilityController() {}

        public void setAllVisibility(boolean isShowing, boolean animated) {
            setViewVisible(bottomView2, isShowing, animated);
        }

        public void setVisible2(boolean isVisible) {
            setPrimaryVisible(isVisible, true);
        }

        public void setPrimaryVisible(boolean v, boolean animate) {
            setViewVisible(primaryView, v, animate);
        }

        /**
         * A null view does nothing, and animate has no effect. Showing cancels any running
         * animation and resets alpha to 1, so a half-faded view appears fully.
         */
        public void setViewVisible(View v, boolean isVisible, boolean animate) {
            if (v != null) {
                if (isVisible) {
                    v.animate().cancel();
                    v.setAlpha(1.0f);
                    v.setVisibility(View.VISIBLE);
                } else {
                    v.setVisibility(View.GONE);
                }
            }
        }
    }

    class MaterialRow extends VisibilityController {

        Long id;
        boolean isGroup;
        View attachmentView;

        MaterialRow(EditText editText, View v, Long id, boolean isGroup, View actionButton) {
            this.editText = editText;
            this.attachmentView = v;
            this.id = id;
            this.isGroup = isGroup;
        }

        /**
         * Rows ignore bulk visibility changes.
         */
        @Override
        public void setAllVisibility(boolean isShowing, boolean animated) {
        }
    }

    class MediaItem {
        Uri uri;
        Long id;
        String url;
        int position;
        JSONObject json;
        boolean isVideo;
        boolean isLibrary;

        MediaItem(JSONObject $j) {
            loadFromJson($j);
        }

        /**
         * Missing keys take the org.json defaults: 0 for id and p, false for the flags. uri is
         * cleared, so binding uses the JSON.
         */
        public void loadFromJson(JSONObject $j) {
            json = $j;
            this.isLibrary = $j.optBoolean("lib", false);
            this.id = $j.optLong("id");
            this.url = $j.optString("url");
            this.position = $j.optInt("p");
            this.isVideo = $j.optBoolean("isVideo", false);
            this.uri = null;
        }

        /**
         * json stays null until addMediaFull sets it.
         */
        MediaItem(Uri uri) {
            this.uri = uri;

        }
    }
}
