/*
 * Base class for the app's fragments. It ties each fragment into its host activity's lifecycle: it
 * registers a back handler, a connectivity receiver and an optional broadcast receiver on attach
 * and removes them on detach. It also pauses and restores a modal camera or video across onPause
 * and onResume, and tracks the screen and pads wide layouts in onStart. Subclasses customise it
 * through many hooks that return null, false or nothing by default. It also runs a
 * storage-permission check, then a cached or downloaded video share, with up to two retries that
 * reuse one DownloadState.
 */
package com.garralix.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.common.AccessRoles;
import com.garralix.android.common.IconFonts;
import com.garralix.android.common.ImageLoader;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.http.ProgressCallback;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.AuthAwareRunnable;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.ContextUtils;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.ExperienceLauncher;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.IntentReceiverHelper;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.Logger;
import com.garralix.android.util.NetworkUtils;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.StorageUtils;
import com.garralix.android.util.StringUtils;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.callbacks.ValueCallback;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ModalContainerView;
import com.karumi.dexter.MultiplePermissionsReport;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class BaseFragment extends Fragment implements BaseActivity.BackHandler, IntentReceiverHelper.IntentCallback {
    private IntentReceiverHelper connectivityHelper;
    /**
     * Set in onPause only when the modal camera preview was running, so onResume knows whether to
     * reset capture or resume video; onResume clears it again.
     */
    boolean cameraWasActive;
    /**
     * Reset on every attach so a reattached fragment pads its root view again on the next onStart.
     */
    private boolean innerPaddingApplied = false;
    BroadcastManagerHelper.ActionReceiver screenListener;
    String sessionId;
    PermissionUtils permissionUtils;
    /**
     * Backs postDelayed and postRunnableDelayed; onDetach clears all its pending callbacks.
     */
    private Handler handler = new Handler();
    /**
     * Keyed by path plus "_" plus the experience id, for example "portrait_42"; entries are added
     * only after a download ends at 100 percent, so a later share of the same video skips both the
     * storage lookup and the network.
     */
    private HashMap<String, Uri> uriCache = new HashMap<>();

    /**
     * Progress and retry count for one experience download; the same instance is passed back
     * through checkPermissionsThenOpen on each retry so retryCount adds up across attempts.
     */
    static class DownloadState {
        /**
         * Percent reported by the current attempt; downloadAndOpen resets it to 0 before each
         * attempt.
         */
        public int progress = 0;
        public int retryCount = 0;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.permissionUtils = new PermissionUtils(getActivity());

    }

    /**
     * Registers the optional subclass receiver from getScreenListener with the actions it reports;
     * onDetach unregisters it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.innerPaddingApplied = false;
        screenListener = getScreenListener();
        if (screenListener != null) {
            BroadcastManagerHelper.registerReceiver(getActivity(), screenListener, screenListener.getActions());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.log(getClass().getSimpleName() + " - lifecycle onCreate");
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onPause() {
        // Only a modal that is open with a camera view is handled; other fragments return null
        // from getModalView and skip this block.
        ModalContainerView modalView = getModalView();
        if (modalView != null && modalView.isOpen()) {
            CustomCameraView cameraView = modalView.getCurrentCameraView();
            if (cameraView != null) {
                this.cameraWasActive = cameraView.isPreviewRunning();
                // A running preview is stopped, while a playing video is only paused, so onResume
                // can tell the two cases apart through cameraWasActive.
                if (this.cameraWasActive) {
                    cameraView.stopPreviewInternal(true);
                } else if (cameraView.isVideoPlaying()) {
                    cameraView.pauseVideo();
                }
                cameraView.onPauseView();
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Unpauses image loading every time the fragment resumes.
        ImageLoader.setPaused(false);
        super.onResume();

        ModalContainerView modalView = getModalView();
        if (modalView != null && modalView.isOpen()) {
            CustomCameraView cameraView = modalView.getCurrentCameraView();
            if (cameraView != null) {
                // A preview that was stopped in onPause is restarted by resetting capture; in
                // every other case resumeVideo is called.
                if (this.cameraWasActive) {
                    cameraView.resetCapture();
                    this.cameraWasActive = false;
                } else {
                    cameraView.resumeVideo();
                }
                cameraView.onResumeView();
            }
        }

        // Debug builds only: after 1200 ms, focus moves from whatever holds it to the subclass's
        // getFocusView; the runnable goes through the fragment handler, so onDetach cancels it.
        if (Logger.DEBUG) {
            postDelayed(1200l, () -> {
                if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                    getActivity().getCurrentFocus().clearFocus();
                }
                if (getFocusView() != null) {
                    getFocusView().requestFocus();
                }
            });
        }
    }

    /**
     * Hook for the debug focus step in onResume; null means no view is focused.
     */
    public View getFocusView() {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Subclasses return a receiver to have it registered on attach and unregistered on detach;
     * null registers nothing.
     */
    public BroadcastManagerHelper.ActionReceiver getScreenListener() {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK result for request 1007 skips the image picker handler and goes straight to
        // super.
        if (requestCode == 1007 && Activity.RESULT_OK == resultCode) {
            if (data != null && IntentCache.shouldRefresh(data)) {
            }
        } else if (IntentLauncher.handleImagePickerResult(getActivity(), requestCode, resultCode, data, new IntentLauncher.ImagePickerCallback() {
            @Override
            public void onImageSelected(Uri uri, File croppedFile, boolean portrait) {
                onFileResult(uri, croppedFile, portrait);
            }

            @Override
            public void onError(Exception ex) {
                DialogHelper.showCharSequenceMessage(getActivity(), ex.getLocalizedMessage());
            }

            @Override
            public void onCancelled() {
                onImagePickCancelled();
            }
        })) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onFileResult(Uri uri, File croppedFile, boolean portrait) {
    }

    public void onImagePickCancelled() {
    }

    private AppBarLayout appBar;

    /**
     * When home tabs are enabled and the host is HomeActivity, the activity's tabs offset listener
     * is added to the bar; calling this again on the same bar adds the listener again.
     */
    public void setAppBar(AppBarLayout bar) {
        this.appBar = bar;

        if (AccessRoles.homeTabsEnabled && getActivity() instanceof HomeActivity) {
            this.appBar.addOnOffsetChangedListener(((HomeActivity) getActivity()).getTabsOffsetListener());
        }
    }

    public int getTopOffset() {
        return 0;
    }

    public boolean hasParentContainer() {
        // True only for a child fragment whose parent is a NavigationFragment; getParentContainer
        // and getUserVisibleHint rely on it.
        return getParentFragment() != null && NavigationFragment.class.isInstance(getParentFragment());
    }

    public NavigationFragment getParentContainer() {
        return hasParentContainer() ? (NavigationFragment) getParentFragment() : null;
    }


    public void setupToolbar(Toolbar toolbar) {
        if(toolbar!=null) {
            // Applies the label for R.id.toolbar_title_text_view, using the vertical_name string
            // resource as the fallback text; a null toolbar is ignored.
            CraftApplication.getInstance().applyLabels(toolbar, R.id.toolbar_title_text_view, 0, getResources().getString(R.string.vertical_name), false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible in a pager expands the app bar without animation through expandAppBar.
        if (isVisibleToUser) {
            expandAppBar();
        }
    }

    public void expandAppBar() {
        setAppBarExpanded(false);
    }

    /**
     * The bar is always expanded; in AppBarLayout.setExpanded the second argument controls
     * animation, so the parameter here only chooses animated or instant. With no bar set, this
     * does nothing.
     */
    public void setAppBarExpanded(boolean expanded) {
        if (appBar != null) {
            appBar.setExpanded(true, expanded);
        }
    }

    public String getTrackingName() {
        return null;
    }

    public Object[] getTrackingArgs() {
        return null;
    }

    /**
     * Sends the event only when a subclass supplies a tracking name; any exception is logged and
     * reported, so a tracking failure never escapes onStart.
     */
    public void trackScreen() {
        try {
            if (getTrackingName() != null) {
                AnalyticsHelper.logEventAsync(getTrackingName(), getTrackingArgs());
            }
        } catch (Exception e) {
            Log.e("craft", "Error tracking ", e);
            CrashReporter.logException(e);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        if (shouldTrack()) {
            trackScreen();
        }
        // Padding is applied only on wide screens, and only once per attach, because of
        // innerPaddingApplied.
        if (DeviceUtils2.isWideScreen(getContext()) && !this.innerPaddingApplied) {
            UiHelper.applyInnerContainerPadding(getContext(), (ViewGroup) getView(), shouldShowSplash());
            this.innerPaddingApplied = true;
        }
    }


    public boolean shouldTrack() {
        return true;
    }

    @Override
    public boolean handleUpPress() {
        return false;
    }

    @Override
    public boolean handleBackPress() {
        if (getModalContainerView() != null && getModalContainerView().isOpen()) {
            closeModal();
            return true;
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Makes this fragment the activity's back handler; the most recently attached fragment
        // wins, and onDetach sets it back to null.
        if (getActivity() instanceof BaseActivity) {
            BaseActivity parentActivity = (BaseActivity) getActivity();
            parentActivity.setBackHandler(this);
        }

        // The helper reports connectivity changes through onChange and answers isNetworkConnected
        // while the fragment is attached.
        connectivityHelper = new IntentReceiverHelper(getActivity(), this);
    }

    @Override
    public void onDetach() {
        if (getActivity() instanceof BaseActivity) {
            BaseActivity parentActivity = (BaseActivity) getActivity();
            parentActivity.setBackHandler(null);
        }
        if (connectivityHelper != null) {
            connectivityHelper.unregister(getActivity());
            connectivityHelper = null;
        }

        // Drops any subscriptions made through registerViewEvent.
        CraftApplication.getInstance().unsubscribe(this);

        if (screenListener != null) {
            BroadcastManagerHelper.unregisterReceiver(getActivity(), screenListener);
        }
        // Drops runnables from postDelayed, postRunnableDelayed and the debug focus post so none
        // of them runs against a detached fragment.
        handler.removeCallbacksAndMessages(null);

        super.onDetach();
    }

    public Fragment getFragment() {
        return this;
    }

    public Context getAppContext() {
        // Falls back to the application singleton when the fragment has no context, so this never
        // depends on being attached.
        return getContext() != null ? getContext().getApplicationContext() : CraftApplication.getInstance();
    }

    public ModalContainerView getModalContainerView() {
        return null;
    }

    public void closeModal() {
        // Hides the preview, and makes the container GONE only when the hide callback hands back
        // an image.
        if (getModalContainerView() != null) {
            getModalContainerView().hidePreview(new ModalContainerView.PreviewListener() {
                @Override
                public void onHidden() {

                }

                @Override
                public void onHiddenWithImage(CustomImageView image) {
                    getModalContainerView().setVisibility(View.GONE);
                }
            });
        }
    }


    /**
     * The thumbnail's current drawable is passed to the modal as the media's initial image, and
     * the "isVideo" flag (default false) is read once so the listener can start looped playback.
     */
    public void openModalImage(JSONObject media, UiHelper.Size mediaDimens, CustomImageView imageView) {

        ModalContainerView modalContainerView = getModalContainerView();
        if (modalContainerView != null) {
            final boolean isVideo = media.optBoolean("isVideo", false);
            getModalContainerView().loadMediaObject(media, mediaDimens, imageView.getDrawable());

            modalContainerView.showPreview(imageView, null, new ModalContainerView.PreviewListener() {
                @Override
                public void onHidden() {
                }

                @Override
                public void onHiddenWithImage(CustomImageView videoImg) {
                    // Hides the keyboard before a video starts; this assumes the fragment still
                    // has an activity.
                    KeyboardUtils.hideKeyboard(getActivity().getWindow().getCurrentFocus());

                    if (isVideo) {
                        videoImg.setVideoLoop(true);
                        videoImg.play();
                    }
                }
            }, null, (v) -> closeModal());
        }
    }

    public void setupToolbarWithTypeface(Toolbar toolbar, Typeface typeface, CharSequence text, boolean isBackButtonEnabled) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setupToolbarWithTypeface(toolbar, typeface, text, isBackButtonEnabled);
        }
    }

    public void setupToolbarWithTitle(Toolbar toolbar, CharSequence text, boolean isBackButtonEnabled) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setupToolbarWithTitle(toolbar, text, isBackButtonEnabled);
        }
    }

    public void setupToolbarWithTitleRes(Toolbar toolbar, @StringRes int textRes, boolean isBackButtonEnabled) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setupToolbarWithTitleRes(toolbar, textRes, isBackButtonEnabled);
        }
    }


    public BaseActivity getBaseActivity() {
        return BaseActivity.class.isInstance(getActivity()) ? (BaseActivity) getActivity() : null;
    }


    @Override
    public void onChange(Intent intent, boolean isConnected) {

    }

    public boolean isNetworkConnected() {
        // Uses the connectivity helper while attached; after onDetach clears it, the question goes
        // straight to NetworkUtils.
        return connectivityHelper != null ? connectivityHelper.isNetworkConnected() : NetworkUtils.isAnyNetworkConnected(getActivity());
    }

    /**
     * Work is posted only while an activity exists and is not finishing, so background callbacks
     * that arrive after finish are dropped; exceptions are reported rather than thrown to the
     * caller.
     */
    public void runOnUiThread(Runnable runnable) {
        try {
            if (isActivityActive()) {
                getActivity().runOnUiThread(runnable);
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

    }

    public boolean isLocaleRtl() {
        return ContextUtils.isLocaleRtl(getActivity());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // One-shot listener: after the next layout pass for the new configuration it removes
        // itself, choosing the removal method by API level, and calls reload. This assumes the
        // view exists when the change arrives.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getView() != null && getView().getViewTreeObserver() != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    reload();
                }
            }
        });
        // On tablets the inner padding is applied again for the new configuration, whether or not
        // onStart already applied it.
        if (DeviceUtils2.isTablet(getContext()) && getView() instanceof ViewGroup) {
            UiHelper.applyInnerContainerPadding(getContext(), (ViewGroup) getView(), shouldShowSplash());
        }
    }

    public boolean shouldShowSplash() {
        return false;
    }

    /**
     * Reloading is expressed as a non-user-visible refresh, so the base version only expands the
     * app bar; subclasses override onUserVisible to do more.
     */
    public void reload() {
        onUserVisible(false);
    }

    public void onUserVisible(boolean isUserVisible) {
        expandAppBar();
    }

    public void showLoadingDialog(DialogInterface.OnCancelListener listener) {
        // Silently skipped when there is no activity, the activity is finishing, or it is not a
        // BaseActivity; hideLoadingDialog follows the same rule.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (BaseActivity.class.isInstance(getActivity())) {
                ((BaseActivity) getActivity()).showLoadingDialog(listener);
            }
        }
    }

    public void hideLoadingDialog() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (BaseActivity.class.isInstance(getActivity())) {
                ((BaseActivity) getActivity()).hideLoadingDialog();
            }
        }
    }

    public void runAfterLogin(Runnable r) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).runAfterLogin(r);
        }
    }

    public void registerViewEvent(AuthAwareRunnable r) {
        // The subscription lasts until onDetach unsubscribes this fragment.
        CraftApplication.getInstance().subscribe(this, r);
    }


    public void finishActivity() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    public boolean isTabletLayout() {
        return DeviceUtils2.isTablet(getContext());
    }

    protected void setupSplash(View view) {
        Typeface typeface = IconFonts.getLocalizedRoundedBoldTypeface(getContext());
        ((TextView) view.findViewById(R.id.splash_title)).setTypeface(typeface);
        CraftApplication.getInstance().findLabel(view, R.id.splash_title, 0);
    }

    public void setActivityFlag(boolean enabled) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setFullscreen(enabled);
        }
    }

    public boolean isActivityActive() {
        return getActivity() != null && !getActivity().isFinishing();
    }


    public boolean isInBackground() {
        return getActivity() instanceof BaseActivity ? ((BaseActivity) getActivity()).isPaused() : false;
    }

    public void notifyChildShown() {
        // The next four methods do nothing unless the parent fragment is a CraftItemFragment2.
        // Shown and hidden toggle its header, and start and end lock and unlock its swipe.
        if (this.getParentFragment() != null && CraftItemFragment2.class.isInstance(this.getParentFragment())) {
            ((CraftItemFragment2) this.getParentFragment()).hideHeader();
        }
    }

    public void notifyChildHidden() {
        if (this.getParentFragment() != null && CraftItemFragment2.class.isInstance(this.getParentFragment())) {
            ((CraftItemFragment2) this.getParentFragment()).showHeader();
        }
    }

    public void postDelayed(long delay, Runnable r) {
        handler.postDelayed(r, delay);
    }

    public void onChildStart() {
        if (this.getParentFragment() != null && CraftItemFragment2.class.isInstance(this.getParentFragment())) {
            ((CraftItemFragment2) this.getParentFragment()).lockSwipe(true);
        }
    }

    public void onChildEnd() {
        if (this.getParentFragment() != null && CraftItemFragment2.class.isInstance(this.getParentFragment())) {
            ((CraftItemFragment2) this.getParentFragment()).unlockSwipe(true);
        }
    }

    /**
     * Fixed 600 ms delay on the fragment handler, so it is also cancelled on detach.
     */
    public void postRunnableDelayed(Runnable r) {
        postDelayed(600l, r);
    }


    public LoadingOverlay getLoadingDialog() {
        // Assumes the host is a BaseActivity; returns null only when the fragment has no activity.
        return getActivity() != null ? ((BaseActivity) getActivity()).getLoadingDialog() : null;
    }

    public String getSessionId() {
        // Created lazily as a random six-character alphanumeric string and then kept for the life
        // of this instance; ItemListFragment overrides it with a fixed value.
        if (sessionId == null) {
            sessionId = StringUtils.randomAlphanumeric(6);
        }
        return sessionId;
    }

    public void clearState() {

    }

    @Override
    public boolean getUserVisibleHint() {
        // A child of a NavigationFragment reports its container's visibility instead of its own
        // hint, so a child counts as visible only when its container is.
        return isAdded() && hasParentContainer() && getParentContainer() != null ? getParentContainer().getUserVisibleHint() : super.getUserVisibleHint();
    }

    /**
     * Set by the loading dialog's cancel callback and checked when a download finishes; only
     * openExperience resets it, so retries keep a cancellation.
     */
    boolean downloadCancelled;

    public void openExperience(JSONObject experience) {
        if (experience != null) {
            downloadCancelled = false;

            JSONObject exp = experience.optJSONObject("experience");
            // The download options dialog is offered only when the nested "experience" object has
            // "enabled" set to true; otherwise the item is shared with a null uri.
            boolean hasHDDownload = exp != null && exp.optBoolean("enabled");

            if (hasHDDownload) {
                DialogHelper.showVideoOptions(getContext(), new DialogHelper.VideoOptionsListener() {
                    @Override
                    public void onSmallVideoDownload() {
                        checkPermissionsThenOpen(experience, "oneminute", null);
                    }

                    @Override
                    public void onFullVideoDownload() {
                        checkPermissionsThenOpen(experience, "portrait", null);
                    }

                    @Override
                    public void onShare() {
                        ExperienceLauncher.shareItem(getActivity(), experience, null);
                    }
                });
            } else {
                ExperienceLauncher.shareItem(getActivity(), experience, null);
            }
        }
    }

    public void checkPermissionsThenOpen(JSONObject experience, String path, DownloadState state) {
        // When any storage permission is denied, nothing further happens and no download starts.
        PermissionUtils.requestStoragePermission(getActivity(), new ValueCallback<MultiplePermissionsReport>() {
            @Override
            public void onResult(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    downloadAndOpen(experience, path, state);
                }
            }
        });
    }

    public void downloadAndOpen(JSONObject experience, String path, DownloadState state) {
        if (experience != null) {
            // Looks in memory first, then in the storage cache file for this path and language
            // (the experience's "languageTag", else the default locale). A uri from either source
            // shares at once without a request.
            String cacheKey = path + "_" + experience.optLong("id");
            File file = null;
            Uri uri = uriCache.get(cacheKey);

            if (uri == null) {
                file = StorageUtils.cacheVideoExperience(experience, experience.optString("languageTag", CraftLocale.getDefault().getLanguageTag()), path);
                if (StorageUtils.fileExists(file)) {
                    uri = StorageUtils.getUriForFile(getActivity(), file);
                }
            }

            if (uri != null) {
                ExperienceLauncher.shareItem(getActivity(), experience, uri);
            } else {
                if (state == null) {
                    state = new DownloadState();
                }
                // Every attempt starts from 0 so the completeness check below sees only this
                // attempt's percent.
                state.progress = 0;

                final DownloadState download = state;
                // Percent updates are recorded in the shared state and mirrored to the loading
                // dialog's progress on the UI thread.
                ApiCall call = ApiHelper.get(StringUtils.getExperienceUrl(experience, path), false, new ProgressCallback() {
                    @Override
                    public void onPercent(int percent) {
                        download.progress = percent;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isActivityActive()) {
                                    getLoadingDialog().setProgress(percent);
                                }
                            }
                        });
                    }

                    @Override
                    public void onProgress(long bytesRead, long totalBytes) {
                    }

                });

                // The request writes into the same cache file that was looked up above, so a
                // finished download is found there the next time.
                final File videoFile = file;

                call.submit(new ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        if (!isActivityActive()) {
                            return;
                        }

                        try {

                            if (downloadCancelled) {
                                return;
                            }

                            runOnUiThread(() -> {
                                if (isActivityActive()) {
                                    ToastUtils.showToast(BaseFragment.this.getContext(), "Progress: " + download.progress);
                                }
                            });

                            InputStream is = response.getStream();
                            StorageUtils.writeStreamToFile(videoFile, is);
                            Uri uri = StorageUtils.getUriForFile(getActivity(), videoFile);
                            // The file counts as complete only when the last reported percent was
                            // exactly 100; otherwise it is deleted and the attempt is treated as
                            // failed.
                            if (download.progress == 100) {
                                uriCache.put(cacheKey, uri);
                                runOnUiThread(() -> {
                                    if (isActivityActive()) {
                                        ExperienceLauncher.shareItem(getActivity(), experience, uri);
                                    }
                                });
                            } else {
                                videoFile.delete();
                                // Retries are capped by retryCount. It starts at 0, then 0 becomes
                                // 1 and 1 becomes 2, each time retrying through the permission
                                // check. When a failure finds it already at 2, an error toast
                                // shows instead, so at most three attempts run. onError follows
                                // the same count.
                                if (download.retryCount == 2) {
                                    runOnUiThread(() -> {
                                        if (isActivityActive()) {
                                            ToastUtils.showToastResource(getContext(), R.string.error_message_favorite);
                                        }
                                    });
                                } else {
                                    download.retryCount++;
                                    runOnUiThread(() -> {
                                        if (isActivityActive()) {
                                            checkPermissionsThenOpen(experience, path, download);
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            CrashReporter.logException(e);
                        }
                    }

                    @Override
                    public void onError(ApiResponse response) {
                        if (download.retryCount == 2) {
                            runOnUiThread(() -> {
                                if (isActivityActive()) {
                                    ToastUtils.showErrorToast(getActivity(), response.getFailure());
                                }
                            });
                        } else {
                            download.retryCount++;
                            runOnUiThread(() -> {
                                if (isActivityActive()) {
                                    checkPermissionsThenOpen(experience, path, download);
                                }
                            });
                        }

                    }

                    @Override
                    public void onStart(ApiRequest request) {
                        // Once the request starts, the loading dialog is dismissed on the UI
                        // thread.
                        runOnUiThread(() -> {
                            if (isActivityActive()) {
                                getLoadingDialog().dismiss();
                            }
                        });

                    }
                });

                // The dialog is shown right after submit; cancelling it marks the download
                // cancelled and cancels the call, so a late success returns without writing the
                // file.
                getLoadingDialog().show((dialog) -> {
                    downloadCancelled = true;
                    call.cancel();
                });
            }
        }
    }

    public boolean isHomeActivity() {
        return getActivity() != null && HomeActivity.class.isInstance(getActivity());
    }


    public ModalContainerView getModalView(){
        return null;
    }
}
