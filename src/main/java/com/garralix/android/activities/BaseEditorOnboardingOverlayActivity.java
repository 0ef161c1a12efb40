/*
 * Shows an editor onboarding overlay that offers a write or record choice and, for some craft
 * types, a notification toggle, then finishes with a result intent whose action names the choice.
 * onCreate wires all views and listeners. The write and record paths go through runAfterLogin, and
 * every choice ends in finishWithResult, which sets the result and finishes only from inside the
 * listener passed to hideOverlay. Here showOverlay and hideOverlay switch visibility at once and
 * call onAnimationEnd(null) synchronously, so any override must still call the listener or the
 * activity never finishes.
 */
package com.garralix.android.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CrashReporter;

public class BaseEditorOnboardingOverlayActivity extends BaseActivity {
    /**
     * Holds 40 dp converted to pixels, set once in onCreate.
     */
    protected float overlayOffset;
    /**
     * Stays null when the craft type hides the toggle.
     */
    protected SwitchCompat notificationSwitch;
    protected View overlayView;
    protected View switchContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        switchContainer = findViewById(R.id.switch_container);
        // When false, the container is hidden and no listeners are attached to it.
        boolean showNotificationToggle = CraftApplication.getInstance().getCraftType().showNotificationSwitch();
        if (showNotificationToggle) {
            switchContainer.setVisibility(View.VISIBLE);
            notificationSwitch = (SwitchCompat) switchContainer.findViewById(R.id.notification_switch);
            boolean enabled = SessionManager.getInstance().isDinnerNotificationEnabled();
            // The stored state is applied before the listener is attached, so showing it does not
            // save it again.
            notificationSwitch.setChecked(enabled);
            notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A failed save is reported and swallowed, and the switch keeps the state the
                    // user chose.
                    try {
                        SessionManager.getInstance().setDinnerNotification(getActivity(), isChecked);
                    }
                    catch (Exception ex) {
                        CrashReporter.logException(ex);
                    }
                }
            });

            // This lookup on the container with its own id returns the container itself, so
            // tapping anywhere on the row toggles the switch, which fires the listener above and
            // saves.
            switchContainer.findViewById(R.id.switch_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notificationSwitch.toggle();
                }
            });
        }
        else {
            switchContainer.setVisibility(View.GONE);
        }

        overlayOffset = DisplayUtils.dpToPx(this, 40);

        overlayView = findViewById(R.id.editor_onboarding_overlay_view);
        overlayView.findViewById(R.id.editor_onboarding_overlay_view_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getWindow can be null, so it is checked before the background is made
                // transparent.
                if (getWindow() != null) {
                    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }

                BaseEditorOnboardingOverlayActivity.this.closeOverlay();
            }
        });

        final View writeButton = overlayView.findViewById(R.id.editor_onboarding_overlay_view_btn_write);
        final View recordButton = overlayView.findViewById(R.id.editor_onboarding_overlay_view_btn_record);

        ViewTreeObserver vto = recordButton.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed first so it runs once, since setMinimumHeight can
                // trigger further layout passes. For example, write at 120 px and record at 96 px
                // sets record's minimum to 120. Equal heights change nothing.
                UiHelper.removeLayoutListener(recordButton, this);
                // give both buttons the height of the taller one
                int writeHeight = writeButton.getMeasuredHeight();
                int recordHeight = recordButton.getMeasuredHeight();
                if (writeHeight > recordHeight) {
                    recordButton.setMinimumHeight(writeHeight);
                }
                else if (recordHeight > writeHeight) {
                    writeButton.setMinimumHeight(recordHeight);
                }
            }
        });

        // Looking up the write button's own id on itself returns the same view.
        writeButton.findViewById(R.id.editor_onboarding_overlay_view_btn_write).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice and its analytics event happen only after login succeeds.
                BaseEditorOnboardingOverlayActivity.this.runAfterLogin(new Runnable() {
                    @Override
                    public void run() {
                        BaseEditorOnboardingOverlayActivity.this.selectWrite();

                        AnalyticsHelper.logEventAsync("Editor View", new Object[] {
                                "Button", "write",
                                "Username", SessionManager.getInstance().getUsername()
                        });
                    }
                });
            }
        });
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseEditorOnboardingOverlayActivity.this.runAfterLogin(new Runnable() {
                    @Override
                    public void run() {
                        // Always true in this class, so the overlay is hidden first, then
                        // selectRecord runs, which hides it again and finishes.
                        if (shouldAnimateRecord()) {
                            hideOverlay(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    selectRecord();
                                }
                            });
                        }
                        else {
                            selectRecord();
                        }

                        AnalyticsHelper.logEventAsync("Editor View", new Object[] {
                                "Button", "record",
                                "Username", SessionManager.getInstance().getUsername()
                        });
                    }
                });
            }
        });
    }

    /**
     * Lets a subclass skip hiding the overlay before the record choice is made.
     */
    public boolean shouldAnimateRecord() {
        return true;
    }

    public void closeOverlay() {
        finishWithResult("close");
    }

    public void selectWrite() {
        finishWithResult("write");
    }

    public void selectRecord() {
        finishWithResult("record");
    }

    /**
     * The action is one of "close", "write" or "record". Only "close" also triggers the draft
     * tooltip broadcast. The result code is always RESULT_OK.
     */
    public void finishWithResult(String action) {
        if ("close".equals(action)) {
            BroadcastManagerHelper.triggerDraftTooltip(BaseEditorOnboardingOverlayActivity.this);
        }

        // The result is set before hiding so it is in place when finish runs in the listener.
        setResult(RESULT_OK, new Intent(action));
        hideOverlay(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }
        });
    }

    /**
     * The listener may be null. It receives a null Animator, so it must not use that argument.
     */
    public void showOverlay(Animator.AnimatorListener listener) {
        overlayView.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onAnimationEnd(null);
        }
    }

    public int getLayoutResId() {
        return R.layout.view_editor_overlay;
    }

    @Override
    protected void onDestroy() {
        // The null check covers a destroy that happens before onCreate has looked up the overlay.
        if (overlayView != null) {
            overlayView.animate().cancel();
        }

        super.onDestroy();
    }

    /**
     * No animation runs here. The view is hidden at once and the listener is called immediately
     * with a null Animator.
     */
    public void hideOverlay(Animator.AnimatorListener listener) {
        overlayView.setVisibility(View.GONE);
        if (listener != null) {
            listener.onAnimationEnd(null);
        }
    }
}
