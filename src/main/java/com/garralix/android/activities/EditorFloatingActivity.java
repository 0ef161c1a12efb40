/*
 * Shows an EditorFragment owned by the bound ChatHeadService as a floating panel that points at a
 * chat-head bubble. start passes the bubble's x position and index; onCreate lays out the panel
 * and arrow from them, onResume binds the service, and once connected loadEditorFragment takes
 * that bubble's fragment and commits it. A local broadcast can close the panel, and keyboard
 * events animate the top spacing and toggle chat-head visibility. finish plays a shrink animation
 * before telling the service to return to bubble mode. The locale follows the shown fragment while
 * resumed and falls back to the device default on pause.
 */
package com.garralix.android.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.garralix.android.R;
import com.garralix.android.activities.ActivityCallbacks;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.fragments.EditorFragment;
import com.garralix.android.services.ChatHeadService;
import com.garralix.android.util.TimingTracker;

public class EditorFloatingActivity extends BaseActivity implements EditorFragment.ActivityItemProvider, EditorFragment.DismissListener {

    /**
     * Local broadcast actions this activity registers for; finishReceiver reacts only to
     * ACTION_FINISH.
     */
    private static final String ACTION_FINISH = "EditorFloatingActivity.ACTION_FINISH";
    private static final String ACTION_CHANGE_FRAGMENT = "EditorFloatingActivity.ACTION_CHANGE_FRAGMENT";
    /**
     * Extra keys for the bubble's x offset and its chat-head index.
     */
    private static final String POINT = "EditorFloatingActivity.POINT";
    private static final String CHAT_HEAD_VIEW_INDEX = "EditorFloatingActivity.CHAT_HEAD_VIEW_INDEX";

    private ChatHeadService editorService;
    /**
     * Set true in onServiceConnected and cleared on unbind in onStop or on a service disconnect.
     */
    private boolean serviceBound = false;
    private EditorFragment editorFragment;
    private View maskView;
    private TimingTracker perfTracker = new TimingTracker();

    private int overlayColor;
    private View spacingView;
    private ImageView arrowView;
    private View contentContainer;
    private View overlayView;
    private View rootView;
    private View backgroundView;
    private int lastIndex = 0;

    /**
     * Current padding animation, kept so the next keyboard change can cancel it before starting
     * another.
     */
    private ValueAnimator paddingAnimator;
    private LocalBroadcastManager broadcastManager;

    private ActivityCallbacks editorListener;

    private CraftLocale defaultLanguage;
    private CraftLocale currentLanguage;

    private int bubbleSize;
    private int collapsedPadding;

    public static void start(Context context, int point, int chatHeadIndex) {
        Intent intent = new Intent(context, EditorFloatingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(POINT, point);
        intent.putExtra(CHAT_HEAD_VIEW_INDEX, chatHeadIndex);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Soft input mode is set before super.onCreate so the keyboard stays hidden when the
        // window first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_editor);
        maskView = findViewById(R.id.mask_animation);

        overlayView = findViewById(R.id.mask_view);
        overlayColor = AppResources.getColor(R.color.overlay_color);

        defaultLanguage = CraftLocale.getDefault();

        spacingView = findViewById(R.id.spacing_view);
        overlayColor = getResources().getColor(R.color.overlay_color);
        backgroundView = findViewById(R.id.container);

        bubbleSize = getResources().getDimensionPixelSize(R.dimen.view_bubble_size);
        // Space above the panel for the bubble row while the keyboard is closed. Example: a 48 px
        // bubble and 8 px top padding give 56 px.
        collapsedPadding = bubbleSize +
                getResources().getDimensionPixelOffset(R.dimen.editor_floating_activity_top_padding);
        spacingView.setPadding(0, collapsedPadding, 0, 0);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_FINISH);
        intentFilter.addAction(ACTION_CHANGE_FRAGMENT);
        // Registered on the app-local broadcast manager and removed in onDestroy.
        broadcastManager.registerReceiver(finishReceiver, intentFilter);

        // Tapping outside the panel acts like back, so open popups and sections close before the
        // panel does.
        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        if (getIntent() != null) {
            // -1 means no bubble is selected, and loadEditorFragment then does nothing.
            chatHeadViewIndex = getIntent().getIntExtra(CHAT_HEAD_VIEW_INDEX, -1);
        }
        arrowView = (ImageView) findViewById(R.id.arrow_layout);
        updateArrow(getIntent(), false);
        contentContainer = findViewById(R.id.content_container);
        // The content scales around the bubble's centre, so the shrink animation in finish
        // collapses toward the arrow.
        int point = getPointFromIntent(getIntent());
        contentContainer.setPivotX(point);

        getWindow().getAttributes().gravity = Gravity.TOP;
        rootView = findViewById(android.R.id.content);

        perfTracker.add("onCreate");
    }

    /**
     * Reuses the panel for another bubble: hides the trash target, moves the arrow with animation,
     * and loads the new bubble's fragment if the service is already bound.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (editorService != null) {
            editorService.hideTrash();
        }

        chatHeadViewIndex = intent.getIntExtra(CHAT_HEAD_VIEW_INDEX, -1);
        updateArrow(intent, true);
        loadEditorFragment();
    }

    /**
     * Returns the bubble centre, the stored x plus half the bubble size, or 0 when the extra is
     * missing or not positive. Example: point 300 with a 96 px bubble gives 348.
     */
    private int getPointFromIntent(Intent intent) {
        if (intent != null) {
            int point = intent.getIntExtra(POINT, -1);
            if (point > 0) {
                return point + bubbleSize / 2;
            }
        }
        return 0;
    }

    /**
     * Any running arrow animation is cancelled first so an old target cannot override the new one;
     * a point of 0 hides the arrow.
     */
    private void updateArrow(Intent intent, boolean animate) {
        if (intent != null) {
            arrowView.animate().cancel();
            int point = getPointFromIntent(intent);

            if (point > 0) {
                arrowView.setVisibility(View.VISIBLE);
                if (animate) {
                    arrowView.animate().setInterpolator(new AccelerateDecelerateInterpolator())
                            .setDuration(200)
                            .translationX(point);
                } else {
                    arrowView.setTranslationX(point);
                }
            } else {
                arrowView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyLocale(currentLanguage);

        // Binding in onResume and unbinding in onStop means the fragment is loaded again through
        // onServiceConnected each time the panel returns to the foreground.
        if (!serviceBound) {
            bindService(new Intent(this, ChatHeadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }

    }

    @Override
    protected void onPause() {
        applyLocale(defaultLanguage);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // With a modal open, the service is told to go back to bubble mode before the activity
        // stops.
        if (editorFragment != null && editorFragment.hasOpenModal()) {
            notifyServiceHidden();
        }

        if (serviceBound) {
            // Chat heads stay hidden while a publish is pending, and also when no fragment was
            // loaded.
            boolean pendingPublish = editorFragment != null ? editorFragment.isPendingPublish() : true;
            editorService.setChatHeadsVisible(!pendingPublish);
            // serviceBound is cleared here because onServiceDisconnected is not called for an
            // explicit unbind.
            unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onStop();
    }

    /**
     * Plays the closing animation first: the arrow fades, the background fades after 100 ms, and
     * the content shrinks to its pivot over 200 ms. Only when the content animation ends does the
     * service return to bubble mode and the real finish run.
     */
    @Override
    public void finish() {
        arrowView.animate()
                .setDuration(200)
                .alpha(0);
        backgroundView.animate()
                .setStartDelay(100)
                .alpha(0)
                .setDuration(100);
        contentContainer.animate()
                .setDuration(200)
                .alpha(0)
                .scaleX(0)
                .scaleY(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The listener is cleared so later animations on this view do not call
                        // finish again.
                        contentContainer.animate().setListener(null);
                        notifyServiceHidden();
                        EditorFloatingActivity.super.finish();
                    }
                });
    }

    //region Keyboard
    @Override
    protected void onKeyboardShown(int keyboardHeight) {
        // onKeyboardShowing goes out at once. The top spacing then shrinks to 0 over 200 ms,
        // starting from the current padding so an interrupted opposite animation continues
        // smoothly, while the arrow fades. At the end chat heads are hidden and the fragment gets
        // onKeyboardShown.
        editorListener.onKeyboardShowing();
        cancelPaddingAnimation();

        arrowView.animate()
                .setStartDelay(0)
                .setDuration(200)
                .alpha(0f);

        paddingAnimator = ValueAnimator.ofInt(spacingView.getPaddingTop(), 0)
                .setDuration(200);
        paddingAnimator.setStartDelay(0);
        paddingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int pad = (int) animation.getAnimatedValue();
                spacingView.setPadding(0, pad, 0, 0);
            }
        });
        paddingAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setKeyboardVisible(true);
                paddingAnimator.removeListener(this);
                editorService.setChatHeadsVisible(false);
                if (editorListener != null) {
                    editorListener.onKeyboardShown();
                }
            }
        });
        paddingAnimator.start();
    }

    @Override
    protected void onKeyboardHidden() {
        // Mirrors the shown case: padding grows back to collapsedPadding with deceleration and the
        // arrow fades in. At the end chat heads reappear and the fragment is notified.
        cancelPaddingAnimation();

        arrowView.animate()
                .setStartDelay(0)
                .setDuration(200)
                .alpha(1);
        paddingAnimator = ValueAnimator.ofInt(spacingView.getPaddingTop(), collapsedPadding)
                .setDuration(200);
        paddingAnimator.setStartDelay(0);
        paddingAnimator.setInterpolator(new DecelerateInterpolator());
        paddingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int pad = (int) animation.getAnimatedValue();
                spacingView.setPadding(0, pad, 0, 0);
            }
        });
        paddingAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setKeyboardVisible(false);
                paddingAnimator.removeListener(this);
                editorService.setChatHeadsVisible(true);
                if (editorListener != null) {
                    editorListener.onKeyboardHidden();
                }
            }
        });
        paddingAnimator.start();
    }

    /**
     * Cancelling a running animator still fires its onAnimationEnd, so the previous end listener
     * runs before the new animation starts.
     */
    private void cancelPaddingAnimation() {
        if (paddingAnimator != null) {
            paddingAnimator.cancel();
        }
    }
    //endregion

    @Override
    public void onBackPressed() {
        // Back closes the innermost open layer first, in this order: popup, video trimmer, media
        // modal, create-folder input, directions section, materials section. Only when none is
        // open does the activity go back.
        if (editorFragment == null) {
            super.onBackPressed();
        } else if (editorFragment.hasOpenPopup()) {
            editorFragment.closePopup();
        } else if (editorFragment.isVideoTrimmerShown()) {
            editorFragment.dismissMediaModal();
        } else if (editorFragment.isMediaModalShown()) {
            editorFragment.closeMediaModal();
        } else if (editorFragment.isCreateFolderInputShown()) {
            editorFragment.hideCreateFolderInput();
        } else if (editorFragment.directionsShown) {
            // directionsShown is true in this branch, so this sets it false before collapsing the
            // section.
            editorFragment.directionsShown = !editorFragment.directionsShown;
            editorFragment.toggleSection(false, "directions", true, true);
        } else if (editorFragment.materialsShown) {
            editorFragment.materialsShown = !editorFragment.materialsShown;
            editorFragment.toggleSection(false, "materials", true, true);
        } else {
            super.onBackPressed();
        }
    }

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_FINISH.equals(intent.getAction())) {
                finish();
            }
        }

    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            perfTracker.add("serviceConnected");

            // The binder is cast to the service's local binder type, which only works when the
            // service runs in the same process.
            ChatHeadService.ChatHeadBinder binder = (ChatHeadService.ChatHeadBinder) service;
            editorService = binder.getService();
            serviceBound = true;

            // The fragment can only be loaded after binding, because the service owns both the
            // fragments and the chat heads.
            loadEditorFragment();

            editorService.setChatHeadsVisible(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; editorService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Set from the intent in onCreate and onNewIntent.
     */
    private int chatHeadViewIndex = -1;

    private void loadEditorFragment() {
        // Needs both a binding and a bubble index, so the load is triggered by whichever comes
        // last, onServiceConnected or onNewIntent.
        if (serviceBound && chatHeadViewIndex != -1) {
            perfTracker.add("updateStart");

            EditorFragment f = editorService.getEditorFragment(chatHeadViewIndex);
            // The fragment is linked to the chat head at the same index in the service's list.
            f.setChatHead(editorService.getChatHeads().get(chatHeadViewIndex));
            f.setEditMode(true);
            perfTracker.add("getFragment");

            CraftLocale language = f.getLanguage();
            if (language != null && !language.equals(currentLanguage)) {
                currentLanguage = language;
                applyLocale(currentLanguage);
            } else if (language == null) {
                currentLanguage = defaultLanguage;
                applyLocale(currentLanguage);
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, f)
                    .commitAllowingStateLoss();
            perfTracker.add("commit");
            editorFragment = f;
            editorListener = f;
        }
    }

    /**
     * Skipped when the service is not bound.
     */
    private void notifyServiceHidden() {
        if (serviceBound) {
            editorService.returnToBubbleMode();
        }
    }

    @Override
    public TimingTracker getTimingTracker() {
        return perfTracker;
    }

    /**
     * Shows the overlay and hides the trash target the first time this is called while the overlay
     * is gone; later calls do nothing.
     */
    @Override
    public void onRefresh() {
        if (overlayView.getVisibility() == View.GONE) {
            overlayView.setVisibility(View.VISIBLE);
            editorService.hideTrash();
        }
    }

}
