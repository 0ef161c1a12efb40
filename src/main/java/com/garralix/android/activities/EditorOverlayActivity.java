/*
 * Shows an onboarding overlay with close, write and record buttons and, for some craft types, a
 * notification switch, then reports the chosen button to the caller and finishes. showOverlay
 * builds the overlay's listeners only once, since a non-null overlayView means it is already set
 * up; later calls only make it visible again. Every button path ends in finishWithAction, which
 * sets an OK result whose Intent action is "close", "write" or "record". The hide callback calls
 * finish(). Showing and hiding switch visibility at once and call the given listener
 * synchronously, so "animation end" callbacks run immediately and receive a null Animator.
 */
package com.garralix.android.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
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
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.UiHelper;

public class EditorOverlayActivity extends BaseActivity {
    /**
     * Pixel value of 40dp for this display, computed when the overlay is first built.
     */
    protected float dpMargin;
    /**
     * Assigned only when the craft type shows the notification switch, so it stays null otherwise.
     */
    protected SwitchCompat notificationSwitch;
    /**
     * Null until the first showOverlay call; it doubles as the flag that the listeners are already
     * attached.
     */
    protected View overlayView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());
    }

    /**
     * Returning true sends the record button through hideOverlay before onRecord; an override
     * returning false calls onRecord with the overlay still shown.
     */
    public boolean isRecordReady(){
        return true;
    }
    protected View switchContainer;
    public void onClose(){
        finishWithAction("close");
    }
    public void onWrite(){
        finishWithAction("write");
    }
    public void onRecord(){
        finishWithAction("record");
    }

    /**
     * The caller reads the choice from the result Intent's action string. finish() runs only from
     * the hide callback, which hideOverlay invokes only when overlayView exists.
     */
    public void finishWithAction(String action){
        if ("close".equals(action)) {
            BroadcastManagerHelper.triggerHideMainFragment(this);
        }
        setResult(RESULT_OK, new Intent(action));
        hideOverlay(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }
        });
    }

    public void showOverlay(final Animator.AnimatorListener endListener) {
        if (overlayView == null) {
            dpMargin = DisplayUtils.dpToPx(this, 40);

            overlayView = findViewById(R.id.editor_onboarding_overlay_view);

            // close button
            overlayView.findViewById(R.id.editor_onboarding_overlay_view_btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClose();
                }
            });

            final View  writeButton = overlayView.findViewById(R.id.editor_onboarding_overlay_view_btn_write),
                        recordButton = overlayView.findViewById(R.id.editor_onboarding_overlay_view_btn_record);
            // write and record equal height
            recordButton.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed on the first pass so the heights are compared once, after the
                        // first layout has measured both buttons.
                        UiHelper.removeLayoutListener(recordButton, this);
                        int writeButtonHeight = writeButton.getMeasuredHeight(),
                            recordButtonHeight = recordButton.getMeasuredHeight();
                        // The shorter button gets the taller one's height as its minimum, e.g.
                        // write 120px and record 96px makes record at least 120px; equal heights
                        // change nothing.
                        if (writeButtonHeight > recordButtonHeight) {
                            recordButton.setMinimumHeight(writeButtonHeight);
                        }
                        else if (recordButtonHeight > writeButtonHeight) {
                            writeButton.setMinimumHeight(recordButtonHeight);
                        }
                    }
                }
            );

            // button listeners

            writeButton.findViewById(R.id.editor_onboarding_overlay_view_btn_write).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    runAfterLogin(new Runnable() {
                        @Override
                        public void run() {
                            onWrite();
                            // Logged after onWrite, so the event is sent while the overlay is
                            // being hidden and the activity finished.
                            AnalyticsHelper.logEventAsync("Editor View", new Object[]{"Button", "write", "Username", SessionManager.getInstance().getUsername()});
                        }
                    });
                }
            });

            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    runAfterLogin(new Runnable() {
                        @Override
                        public void run() {
                            // With the default isRecordReady, onRecord runs from the hide callback
                            // and then calls finishWithAction, whose own hideOverlay sets GONE
                            // again and finishes.
                            if(isRecordReady()) {
                                hideOverlay(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        onRecord();
                                    }
                                });
                            }
                            else {
                                onRecord();
                            }

                            AnalyticsHelper.logEventAsync("Editor View", new Object[]{"Button", "record", "Username", SessionManager.getInstance().getUsername()});
                        }
                    });
                }
            });

            switchContainer = overlayView.findViewById(R.id.switch_container);

            if(CraftApplication.getInstance().getCraftType().showNotificationSwitch()) {
                switchContainer.setVisibility(View.VISIBLE);

                notificationSwitch = switchContainer.findViewById(R.id.notification_switch);
                // The stored state is applied before the listener is attached, so setting the
                // initial value does not write the setting back.
                boolean alarmIsOn = SessionManager.getInstance().isDinnerNotificationEnabled();
                notificationSwitch.setChecked(alarmIsOn);
                notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // If saving the setting throws, the exception is logged and the switch
                        // keeps its new visual state.
                        try {
                            SessionManager.getInstance().setDinnerNotification(getActivity(), isChecked);
                        }
                        catch (Exception e) {
                            CrashReporter.logException(e);
                        }
                    }
                });

                // Looking up the container's own id returns the container, so a tap anywhere on
                // the row toggles the switch and fires the checked-change listener above.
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
        }

        // show the view
        overlayView.setVisibility(View.VISIBLE);

        if(endListener != null) {
            // The null Animator means listeners must not use their argument.
            endListener.onAnimationEnd(null);
        }
    }

    public int getLayoutId(){
        return R.layout.view_editor_overlay;
    }

    @Override
    protected void onDestroy() {

        // Cancels any property animation still running on the overlay before the activity is torn
        // down.
        if(overlayView != null) {
            overlayView.animate().cancel();
        }
        super.onDestroy();
    }

    public void hideOverlay(final Animator.AnimatorListener endListener) {


        if (overlayView != null) {
            // hide the view
            overlayView.setVisibility(View.GONE);

            if(endListener != null) {
                endListener.onAnimationEnd(null);
            }
        }
    }
}
