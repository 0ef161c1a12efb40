/*
 * Shows a blocking loading indicator over an activity. It is either an overlay view added to the
 * activity's content view or, when that cannot be attached, an indeterminate progress dialog. The
 * constructor picks the mode once, and every later method checks overlayView to act on the chosen
 * one. The overlay starts as an indeterminate loader, switches to a percentage bar through
 * setProgress, and offers a close button when cancelable. overlayVisible tracks the overlay's
 * state, so repeated show or dismiss calls are harmless.
 */
package com.garralix.android.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.StringResources;

public class LoadingOverlay {

    private View overlayView;
    private View progressBarContainer;
    private TextView progressText;
    private ContentLoadingProgressBar progressBar;
    private ProgressDialog progressDialog;
    private View loader, closeButton;

    /**
     * overlayVisible matters only in overlay mode. cancelable decides whether the close button is
     * shown, or whether the dialog can be cancelled.
     */
    boolean overlayVisible, cancelable;

    public LoadingOverlay(Context context) {
        this(context, true);
    }

    public LoadingOverlay(Context context, boolean cancelable) {
        this.cancelable = cancelable;
        if (context != null) {
            // The overlay is added as the last child of the activity's android.R.id.content view.
            View view = ContextUtils.findActivity(context).findViewById(android.R.id.content);
            if (view != null && view instanceof ViewGroup) {
                try {
                    if(DeviceUtils.supportsMaterialDesign()) {
                        overlayView = LayoutInflater.from(context).inflate(R.layout.view_white_overlay, null);
                    } else {
                        overlayView = LayoutInflater.from(context).inflate(R.layout.view_white_overlay_compat, null);
                    }
                    progressBarContainer = overlayView.findViewById(R.id.progress_bar_container);
                    progressText = (TextView) overlayView.findViewById(R.id.text_view_progress);
                    progressBar = (ContentLoadingProgressBar) overlayView.findViewById(R.id.progress_bar);
                    loader = overlayView.findViewById(R.id.loader);
                    // Inflated hidden; show makes it visible.
                    overlayView.setVisibility(View.GONE);
                    overlayView.setAlpha(1f);
                    closeButton = overlayView.findViewById(R.id.btn_close);
                    if (cancelable) {
                        closeButton.setVisibility(View.VISIBLE);
                    } else {
                        closeButton.setVisibility(View.GONE);
                    }
                    ((ViewGroup) view).addView(overlayView);
                } catch (Throwable e) {
                    // Any inflation or lookup failure is logged and overlayView is reset, which
                    // puts the instance into dialog mode below.
                    CrashReporter.logException(e);
                    overlayView = null;
                }
            }
        }
        // Fall back to a progress dialog when no overlay could be attached
        if (overlayView == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(cancelable);
            progressDialog.setMessage(StringResources.getString(R.string.loading));
        }
    }

    public void show() {
        show(null);
    }

    /**
     * In overlay mode, the close button dismisses the overlay and then calls cancelListener with a
     * null dialog. In dialog mode, the listener is handed to the ProgressDialog, which calls it
     * when the dialog is cancelled.
     */
    public void show(final DialogInterface.OnCancelListener cancelListener) {
        if(overlayView != null) {
            showOverlay();
            if (cancelListener != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        if (cancelListener != null) {
                            cancelListener.onCancel(null);
                        }
                    }
                });
            } else {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                // Without a listener, any click handler on the overlay itself is removed. With a
                // listener, the overlay's handler is left as it was.
                overlayView.setOnClickListener(null);
            }
        } else {
            progressDialog.setOnCancelListener(cancelListener);
            progressDialog.show();
        }
    }

    /**
     * Dismisses, then fires the close button as if tapped. That dismisses again harmlessly and
     * runs any cancel listener given to show. In dialog mode there is no close button, so no
     * listener runs.
     */
    public void cancel() {
        dismiss();
        if (closeButton != null) {
            closeButton.callOnClick();
        }
    }

    /**
     * Acts only if there is an overlay or a showing dialog, and skips the work when its context is
     * an activity that is already finishing. Any exception is logged rather than thrown.
     */
    public void dismiss() {
        try {
            if(overlayView != null || (progressDialog != null && progressDialog.isShowing())) {
                Context context;
                if(overlayView != null) {
                    context = overlayView.getContext();
                } else {
                    context = progressDialog.getContext();
                }
                if(context != null && (
                        !(context instanceof Activity)
                                || !((Activity) context).isFinishing())) {
                    if(overlayView != null) {
                        hideOverlay();
                    }
                    else {
                        progressDialog.dismiss();
                    }
                }
            }
        } catch(Throwable e) {
            CrashReporter.logException(e);
        }

    }

    public boolean isOverlayVisible() {
        return overlayVisible;
    }

    private void hideOverlay() {
        if(overlayVisible) {
            overlayVisible = false;
            overlayView.setVisibility(View.GONE);
        }
    }

    /**
     * Every show resets to the indeterminate loader with the percentage bar hidden, even if
     * setProgress was used earlier.
     */
    private void showOverlay() {
        if(!overlayVisible) {
            overlayVisible = true;
            if(loader.getVisibility() != View.VISIBLE) {
                loader.setVisibility(View.VISIBLE);
            }
            if(progressBarContainer.getVisibility() != View.GONE) {
                progressBarContainer.setVisibility(View.GONE);
            }
            overlayView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches the overlay to the determinate bar: 42 sets the bar to 42 and the text to "42%". It
     * does not make a hidden overlay visible, and it does nothing in dialog mode.
     */
    public void setProgress(int progress) {
        if(overlayView == null) {
            return;
        }
        if(loader.getVisibility() != View.GONE) {
            loader.setVisibility(View.GONE);
        }
        if(progressBarContainer.getVisibility() != View.VISIBLE) {
            progressBarContainer.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(progress);
        progressText.setText(progress + "%");
    }
}
