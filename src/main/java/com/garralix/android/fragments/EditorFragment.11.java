package com.garralix.android.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.garralix.android.R;
import com.garralix.android.activities.ActivityLifecycleHelper;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceCapabilities;
import com.garralix.android.util.ImageSizes;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.components.CameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.popups.AttachmentSearchPopup;
import com.garralix.android.views.popups.ItemPicker;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class EditorFragment extends BaseFragment implements SensorEventListener, ActivityLifecycleHelper.ActivityCallbacks, ItemPicker.ItemBinder<JSONObject> {

    private static int animationDuration = 2000;

    public int orientationSlot;

    String audioTrackId;
    int galleryMode;
    int galleryPosition;
    private String checkIcon;
    boolean editing;
    boolean hasParentFragment = false;
    ItemPicker<JSONObject> itemAdapter;
    ItemPicker.Listener pickerListener;

    JSONObject sourceJson = null;
    int batchSize = 30;

    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private boolean coverAnimationDone = false;
    private boolean hasPendingBack = false;
    private boolean coverShowing = false;
    private boolean mediaModalShowing = false;
    private boolean createFolderVisible = false;
    private boolean publishMessageShowing;
    private RelativeLayout rootLayout;
    private ViewGroup headerContainer;
    private EditText titleEdit;
    private PopupWindow popupWindow;
    private TextView popupLabel;
    private View menuView;
    private Toolbar toolbar;
    private View hasItems;
    private View hasSections;
    private ModalContainerView modalContainer;
    private CameraView cameraView;
    private int validColor;

    private List<MaterialRow> materialRows = new ArrayList<>();

    private TextView bannerLabelB;
    private TextView secondaryLabel;
    private String currentKey;

    JSONObject coverMediaJson;
    CustomImageView coverImage;
    private View coverContainer;
    private View contentView;
    View coverProgressContainer;
    TextView coverProgressLabel;
    ProgressBar coverProgressBar;

    List<GalleryStrip> activeCallbacks = new ArrayList<>();
    private FrameLayout mediaFrame;
    AttachmentSearchPopup editorPresenter;
    private int highlightColor;
    private int fadeColor;
    boolean busy;

    private void highlightParent(View view) {
        View parent = (View) view.getParent();
        if (parent != null) {
            // ArgbEvaluator interpolates each colour channel; the "backgroundColor" property is
            // driven through setBackgroundColor on the parent.
            ObjectAnimator anim = ObjectAnimator.ofObject(parent, "backgroundColor", new ArgbEvaluator(), Integer.valueOf(Color.WHITE), Integer.valueOf(highlightColor));
            anim.setDuration(animationDuration);
            anim.start();
        }
    }

    private void restoreParent(View view) {
        View parent = (View) view.getParent();
        if (parent != null) {
            // A ColorDrawable background animates from its current colour back to white. Otherwise
            // a Drawable kept in the view's tag is put back on the view itself, not on the parent.
            Drawable bg = parent.getBackground();
            if (bg instanceof ColorDrawable) {
                int from = ((ColorDrawable) bg).getColor();
                ObjectAnimator anim = ObjectAnimator.ofObject(parent, "backgroundColor", new ArgbEvaluator(), Integer.valueOf(from), Integer.valueOf(Color.WHITE));
                anim.setDuration(animationDuration);
                // The listener removes itself on both end and cancel, so it never lingers on the
                // animator.
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        anim.removeListener(this);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        anim.removeListener(this);
                    }
                });
                anim.start();
            } else if (view.getTag() instanceof Drawable) {
                // setBackground exists only from API 16; older devices use the deprecated
                // setBackgroundDrawable.
                if (DeviceCapabilities.isAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                    view.setBackground((Drawable) view.getTag());
                } else {
                    view.setBackgroundDrawable((Drawable) view.getTag());
                }
            }
        }
    }

    private void tintParent(View view) {
        View parent = (View) view.getParent();
        if (parent != null) {
            ObjectAnimator anim = ObjectAnimator.ofObject(parent, "backgroundColor", new ArgbEvaluator(), Integer.valueOf(Color.WHITE), Integer.valueOf(fadeColor));
            anim.setDuration(animationDuration);
            anim.start();
        }
    }

    final void fadeHighlights() {
        for (View view : highlightedViews) {
            tintParent(view);
        }
        // The delay is shorter than the 2000 ms tint, so restoreParent starts from the part-faded
        // colour read off the background, not from fadeColor. Handler() binds to the calling
        // thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                clearHighlights();
            }
        }, 600);
    }

    final void clearHighlights() {
        for (View view : highlightedViews) {
            restoreParent(view);
        }
        highlightedViews.clear();
    }

    private View hasMaterials;
    private int bottomBarOffset;
    private GalleryStrip dialogHolder;
    private View emptyStateView;
    private int craftColor;

    private Set<View> highlightedViews = new LinkedHashSet<>();

    private int completionScore = 0;
    private int errorColor;
    ImageSizes.FrameSize cropBounds;

    final void hideCoverProgress() {
        coverProgressContainer.animate().cancel();
        // Cancelling first stops a running show; both end paths clear the listener because a
        // ViewPropertyAnimator keeps it for later animations on the same view.
        coverProgressContainer.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {
                coverProgressContainer.animate().setListener(null);
                coverProgressContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                coverProgressContainer.animate().setListener(null);
                coverProgressContainer.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onAttach(Context a) {
        super.onAttach(a);
        // prefer the parent fragment as listener, fall back to the activity
        if (getParentFragment() != null && getParentFragment() instanceof DismissListener) {
            listener = (DismissListener) getParentFragment();
        }
        else if (getActivity() instanceof DismissListener) {
            listener = (DismissListener) getActivity();
        }
    }

    @Override
    public void onDetach() {
        // Each cleanup stage has its own try block, so a failure in one stage still lets the later
        // ones run.
        try {
            BroadcastManagerHelper.unregisterReceiver(getActivity(), connectivityReceiver);
            if (editableFields != null) {
                for (EditableField field : editableFields) {
                    field.detachListeners();
                    if (field.handler != null) {
                        // Drops posted field callbacks so none of them run after detach.
                        field.handler.removeCallbacksAndMessages(null);
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        try {
            if (cameraView != null) {
                cameraView.releaseAll();
                cameraView.stopPreviewInternal(true);
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        if (coverContainer != null) {
            coverContainer.setVisibility(View.GONE);
            try {
                if (cameraView != null) {
                    cameraView.releaseCameraResources();
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
            }

            highlightedViews.clear();
            listener = null;
        }

        dismissTooltip();
        // Drops the pending hint callback so it cannot run after detach.
        if (postHandler != null) {
            postHandler.removeCallbacks(hideRunnable);
        }
        if (cameraView != null) {
            cameraView = null;
        }
        super.onDetach();
    }

    Long rootItemId;

    Long itemId;
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Field listeners come off before super saves state. isEditingTitle is set whenever the
        // list exists, even when it is empty.
        if (editableFields != null) {
            for (EditableField field : editableFields) {
                field.detachListeners();
            }
            isEditingTitle = true;
        }
        super.onSaveInstanceState(outState);
    }

    final void showCoverProgress() {
        coverProgressBar.setProgress(0);
        coverProgressLabel.setText("");
        coverProgressContainer.setAlpha(0f);
        coverProgressContainer.animate().cancel();
        // cancel() above runs any pending hide listener first, which sets GONE and clears it. This
        // new listener then turns the view VISIBLE when the fade starts, so the order of cancel
        // and setListener matters.
        coverProgressContainer.animate().alpha(1f).setDuration(300).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                coverProgressContainer.animate().setListener(null);
                coverProgressContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    boolean isEditingTitle = false;

    public Long getItemId() {
        return itemId;
    }

    public CraftLocale getLanguage() {
        return activeLocale;
    }

    public void refreshLayout() {
        refreshLayout(true);
    }

    public void refreshLayout(boolean refresh) {
    }

    public void handlePanelReset() {

    }

    @Override
    public void onPanelReset() {
        handlePanelReset();
    }

    @Override
    public void onPanelOpened() {
        if (editorPresenter != null && editorPresenter.isHidden()) {
            // Clears every pending task on this handler, so repeated opens queue only one delayed
            // expansion.
            animHandler.removeCallbacksAndMessages(null);
            animHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    editorPresenter.setExpandedAnimated(true, true);
                }
            }, 200);
        }
    }

    @Override
    public void onPanelClosed() {
        if (rootLayout != null) {
            // The layout refreshes and takes focus only when neither the directions nor the
            // materials section is open.
            if (!(isActive || isVisible)) {
                refreshLayout(true);
                rootLayout.requestFocus();
            }
            if (editorPresenter != null && editorPresenter.isHidden()) {
                editorPresenter.setExpandedAnimated(false, true);
            }
        }
    }

    boolean isAutoSave = true;

    private DismissListener listener;

    public interface DismissListener {
        void onRefresh();
    }

    String viewLabel = StringResources.getString(R.string.view, new Object[0]);
    String completeBeforePublishLabel = StringResources.getString(R.string.please_complete_the_following_before_publishing, new Object[0]);
    Handler animHandler = new Handler();
    int currentIndex = -1;

    public void toggleSection(boolean activate, String section) {
        applySectionToggle(activate, section, false);
    }

    public void toggleSection(boolean activate, String section, boolean multi, boolean animate) {
        if (animate) {
            contentView.animate().alpha(0f).setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {

                        // The toggle is applied on both cancel and end, so an interrupted fade-out
                        // still switches the section and fades the content back in.
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            onFadedOut();
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            onFadedOut();
                        }

                        private void onFadedOut() {
                            applySectionToggle(activate, section, multi);
                            ViewAnimations.fadeIn(contentView, 300);
                        }

                    });
        } else {
            applySectionToggle(activate, section, multi);
        }
    }

    public void applySectionToggle(boolean activate, String section, boolean multi) {
    }

    public boolean isVisible = false;
    public boolean isActive = false;
    private boolean isShowingSnackbar = false;

    float lastOffsetY = -1f;

    public boolean isCoverShowing() {
        return coverShowing;
    }

    public boolean isMediaModalShowing() {
        return mediaModalShowing;
    }

    public boolean isCreateFolderVisible() {
        return createFolderVisible;
    }

    public interface MediaClickListener {
        void onMediaClick(CardView card, final CustomImageView imageView, final MediaItem item, JSONObject json);
    }

    private Handler tooltipHandler = new Handler(Looper.getMainLooper());

    Handler postHandler = new Handler(Looper.getMainLooper());
    Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            showHint(false);
        }
    };

    Handler handler = new Handler();
    Object lock = new Object();
    List<EditableField> editableFields = new ArrayList<>();

    abstract class EmptyStateWatcher implements TextWatcher {

        public abstract void onEmptyStateChanged(boolean isEmpty);

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Reports only when the text length becomes 0 or exactly 1, so callers hear of the
         * empty/non-empty change once per typed character. Pasting several characters into an
         * empty field reports nothing, and deleting back down to one character reports false
         * again.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if (s != null) {
                String text = s.toString();
                if (text.length() == 0) {
                    onEmptyStateChanged(true);
                } else if (text.length() == 1) {
                    onEmptyStateChanged(false);
                }
            }
        }
    }

    private class ItemHolder {
        View view;
        JSONObject json;
    }

    private boolean hasGalleryMedia() {
        for (GalleryStrip strip : activeCallbacks) {
            // True as soon as any strip holds at least one media entry.
            if (strip.mediaOrder.size() > 0) {
                return true;
            }
        }

        return false;
    }

    // true as soon as one entry has text (or, for gallery strips, media)
    private boolean hasContent(List<? extends VisibilityController> list) {
        boolean filled = false;
        if (list.size() > 0) {
            // Only the first entry decides whether the whole list is treated as gallery strips, so
            // the list must not mix types. An empty list returns false. An entry that throws is
            // logged and counts as empty.
            boolean first = list.get(0) instanceof GalleryStrip;
            for (VisibilityController controller : list) {
                try {
                    String value = controller.editText.getText().toString().trim();
                    boolean localEmpty;
                    if (first) {
                        GalleryStrip strip = (GalleryStrip) controller;
                        localEmpty = TextUtils.isEmpty(value) && strip.mediaOrder.size() == 0 && strip.attachments.size() == 0;
                    } else {
                        localEmpty = TextUtils.isEmpty(value);
                    }
                    if (!localEmpty) {
                        filled = true;
                        break;
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }
        }
        return filled;
    }

    private boolean hasGalleryStrips() {
        return activeCallbacks.size() > 0;
    }

    private boolean hasMaterialRows() {
        return materialRows.size() > 0;
    }

    /**
     * Each present part adds 20, so the score ranges 0 to 80; for example, a title plus a cover
     * gives 40.
     */
    final void updateCompletionScore() {
        completionScore = 0;
        if (!TextUtils.isEmpty(titleEdit.getText())) {
            completionScore += 20;
        }

        if (coverMediaJson != null) {
            completionScore += 20;
        }

        if (hasMaterialRows()) {
            completionScore += 20;
        }

        if (hasGalleryStrips()) {
            completionScore += 20;
        }
    }

    public boolean isCoverAnimationDone() {
        return coverAnimationDone;
    }

    private void pulseStatus(final IconTextView statusView, int color) {
        ViewAnimations.pulse(statusView, 1000, color);
    }

    private void markValid(IconTextView statusView) {
        statusView.setText(checkIcon);
        pulseStatus(statusView, validColor);
    }

    private void markInvalid(IconTextView statusView) {
        statusView.setText(checkIcon);
        pulseStatus(statusView, errorColor);
    }

    private boolean isKeyboardShowing() {
        try {
            // Returns false when the activity is missing, finishing or not a BaseActivity, or when
            // the query throws.
            if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof BaseActivity) {
                return ((BaseActivity) getActivity()).isKeyboardVisible();
            }
        } catch (Exception ignored) {

        }

        return false;
    }

    public boolean isSnackbarShowing() {
        return isShowingSnackbar;
    }

    public void hideToolbar() {
        // A nested editor leaves the toolbar alone.
        if (!hasParentFragment) {
            toolbar.setVisibility(View.GONE);
        }
    }

    public void showToolbar() {
        if (!hasParentFragment) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getTrackingName() {
        return "Editor View";
    }

    @Override
    public Object[] getTrackingArgs() {
        // The array alternates keys and values; the language value is null when no locale is set.
        return new Object[]{"Item ID", itemId, "Item Root ID", rootItemId, "Language", activeLocale != null ? activeLocale.toString() : null};
    }

    @Override
    public boolean handleBackPress() {
        if (itemAdapter != null && itemAdapter.isHidden()) {
            itemAdapter.dismiss();
            stopAudioPlayer();
            return true;
        } else if (editing) {
            hideVideoTrimmer(true);
            return true;
        } else if (editorPresenter != null && editorPresenter.isHidden()) {
            editorPresenter.dismiss();
            return true;
        } else if (publishMessageShowing) {
            hidePublishMessage();
            return true;
        } else if (hasPendingBack) {
            hideUserGallery((Condition) null);
            return true;
        } else if (isCoverAnimationDone()) {
            finishCoverAnimation();
            return true;
        } else if (isCoverShowing()) {
            // The camera view gets the first chance. In multi-capture with a pending capture, back
            // discards that capture instead of closing the modal.
            if (cameraView == null || !cameraView.handleBackPressed()) {
                if (modalContainer != null && cameraView != null && modalContainer.isMultiCapture() && cameraView.hasCapture()) {
                    modalContainer.selectedPath = null;
                    cameraView.resetCapture();
                } else {
                    closeCaptureModal(() -> addCapturedMedia(), false);
                }
            }
            return true;
        } else if (isMediaModalShowing()) {
            closeMediaModal();
            return true;
        } else if (isCreateFolderVisible()) {
            hideCreateFolderInput();
            return true;
        } else if (isActive) {
            // The directions section collapses before the materials section; each press closes one
            // of them.
            isActive = !isActive;
            toggleSection(false, "directions", true, true);
            return true;
        } else if (isVisible) {
            isVisible = !isVisible;
            toggleSection(false, "materials", true, true);
            return true;
        }

        return false;
    }

    private void showTooltip(View displayView, @StringRes int message, long duration) {
        popupLabel.setText(message);
        // The popup has not been laid out yet, so it is measured here to get a size for the
        // offsets.
        popupWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int xOffset;
        if (isLargeScreen()) {
            // Large screens put the tooltip to the left of the anchor; width 120 and margin 16
            // give -256. Smaller screens put it to the right by the anchor width plus the margin.
            xOffset = -((2 * (popupWindow.getContentView().getMeasuredWidth())) + this.getResources().getDimensionPixelSize(R.dimen.tooltip_margin_right));
        } else {
            xOffset = displayView.getWidth() + this.getResources().getDimensionPixelSize(R.dimen.tooltip_margin_right);
        }
        // The offset works out to -(h/2 + popupHeight/2), centring the popup on the anchor's
        // middle. For example, h=100 and popupHeight=40 give -70, so the popup spans 30 to 70.
        showTooltipAt(displayView, duration, xOffset, -(displayView.getHeight() - (displayView.getHeight() / 2 - popupWindow.getContentView().getMeasuredHeight() / 2)));
    }

    private void dismissTooltip() {
        if (tooltipHandler != null) {
            tooltipHandler.removeCallbacks(dismissPopupTask);
        }

        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    private void showTooltipAt(View displayView, long duration, int xOffset, int yOffset) {
        if (isActivityActive()) {
            // Dismissing first also removes the pending dismiss task, so an older timer cannot
            // close this tooltip early.
            dismissTooltip();
            popupWindow.showAsDropDown(displayView, xOffset, yOffset);
            tooltipHandler.postDelayed(dismissPopupTask, duration);
        }
    }

    ExecutorService executor = Executors.newFixedThreadPool(3);

    CraftLocale activeLocale;

    @Override
    public void onVisibilityChanged(Intent intent, boolean added) {
        setMenuShown(added);
    }

    private void setKeyboardOpen(boolean value) {
    }

    private void setMenuShown(boolean show) {
        boolean activityActive = isActivityActive();
        try {
            if (activityActive) {
                // isAutoSave records whether the menu is shown, so the animation runs only on a
                // real change. Nothing changes while the activity is inactive.
                if (show != isAutoSave) {
                    if (show) {
                        showMenu();
                    } else {
                        hideMenu();
                    }
                }
                isAutoSave = show;
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    private void hideMenu() {
        if (menuView != null) {
            ViewAnimations.hide(menuView);
        }
    }

    private void showMenu() {
        if (menuView != null) {
            ViewAnimations.show(menuView);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If any permission is denied, nothing happens. A request made up only of storage
        // permissions continues to the cover picker or gallery; any other request retries the
        // camera or cover flow.
        if (PermissionUtils.allGranted(grantResults)) {
            boolean storageOnly = true;
            for (String permission : permissions) {
                if (!Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission) && !Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                    storageOnly = false;
                }
            }

            // only storage permissions were requested
            if (storageOnly) {
                if (isLoading) {
                    isLoading = false;
                    pickCoverImage();
                } else if (cameraView != null) {
                    openGallery(cameraView.isCoverPhotoSet());
                } else {
                    openGallery(false);
                }
            } else {
                if (isAutoScroll) {
                    requestCoverPermissions(true);
                } else if (!isAutoScroll && anchorView != null) {
                    requestCapture(anchorView, false, true, null);
                }
            }
        }
    }

    public void markExistingCraft() {
        if (!isExistingCraft) {
            isExistingCraft = true;
        }
    }

    public void unmarkExistingCraft() {
        if (isExistingCraft) {
            isExistingCraft = false;
        }
    }

    public void refreshExistingCraft() {
        // The craft is treated as no longer existing when it has neither a cover nor gallery
        // media.
        if (coverMediaJson == null && !hasGalleryMedia() && isExistingCraft) {
            unmarkExistingCraft();
        }
    }

    public void showContent(boolean visible, Animator.AnimatorListener listener) {
        for (View v : contentViews) {
            v.setAlpha(1f);
            v.setVisibility(View.VISIBLE);
        }

        loadingView.setVisibility(View.GONE);
        loadingView.setAlpha(0f);

        // The listener is called at once with a null Animator, so it must not use its argument.
        // The visible flag has no effect here.
        if (listener != null) {
            listener.onAnimationEnd(null);
        }
    }

    interface LoadedCallback {
        void onLoaded();
    }

    private interface ActionCallback {
        void onAction();
    }

    public interface CompletionCallback {
        void onComplete();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // A pending action runs once and takes precedence. In that call, the page show/hide
        // handling is skipped.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        } else if (hasParentFragment && viewsReady) {
            KeyboardUtils.hideKeyboardFor(getActivity());
            if (visible) {
                onPageShown();
                mediaRowCount = 0;
                trackScreen();
            } else {
                onPageHidden();
            }
        }
    }

    @Override
    public int getTopOffset() {
        // Returns 0 when there is no scroll view.
        return scrollView != null ? scrollView.getScrollY() : 0;
    }

    public void notifyParentExpanded() {
        if (getParentFragment() != null && getParentFragment() instanceof CraftItemFragment2) {
            ((CraftItemFragment2) getParentFragment()).onChildExpanded();
        }
    }

    public void notifyParentCollapsed() {
        if (getParentFragment() != null && getParentFragment() instanceof CraftItemFragment2) {
            ((CraftItemFragment2) getParentFragment()).onChildCollapsed();
        }
    }

    public void setLanguage(CraftLocale craftLocale) {
        applyLocale(craftLocale, false);
    }

    private interface Condition {
        boolean canDismiss();
    }

    private static class ImageDragShadowBuilder extends View.DragShadowBuilder {

        private int width;
        private int height;

        // The drag shadow image
        private Drawable shadow;

        public ImageDragShadowBuilder(CustomImageView imageView, int radius) {
            super(imageView);

            Drawable drawable = imageView.getDrawable();
            // Non-bitmap or missing drawables fall back to a plain light grey shadow.
            if (drawable != null && drawable instanceof BitmapDrawable) {
                RoundedBitmapDrawable circle = RoundedBitmapDrawableFactory.create(imageView.getContext().getResources(), ((BitmapDrawable) drawable).getBitmap());
                circle.setCornerRadius(radius);
                shadow = circle;
            } else {
                shadow = new ColorDrawable(Color.LTGRAY);
            }

        }

        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {

            // The shadow is twice the size of the original View
            width = getView().getWidth() * 2;

            height = getView().getHeight() * 2;

            // Bounds must match the doubled size for the drawable to fill it; an 80x60 view gives
            // a 160x120 shadow touched at (80, 60).
            shadow.setBounds(0, 0, width, height);

            outShadowSize.set(width, height);

            // Sets the touch point's position to be in the middle of the drag shadow
            outShadowTouchPoint.set(width / 2, height / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            shadow.draw(canvas);
        }
    }

    class VisibilityController {
        View containerView;
        EditText editText;
        View primaryView;
        View labelView;
        View secondaryView;
        View actionView;

        private VisibilityController() {
        }

        public void setSecondaryVisible(boolean show, boolean animate) {
            setViewVisible(secondaryView, show, animate);
        }

        public void showPrimary(boolean show) {
            setPrimaryVisible(show, true);
        }

        public void setPrimaryVisible(boolean show, boolean animate) {
            setViewVisible(primaryView, show, animate);
        }

        /**
         * The animate flag is ignored. Showing cancels any running animation and resets alpha, so
         * a view faded out earlier reappears fully opaque.
         */
        public void setViewVisible(View view, boolean show, boolean animate) {
            if (view != null) {
                if (show) {
                    view.animate().cancel();
                    view.setAlpha(1f);
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }
}
