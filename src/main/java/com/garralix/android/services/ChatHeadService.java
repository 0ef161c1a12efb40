/*
 * Runs a foreground service that floats chat-head bubbles over other apps through the
 * WindowManager, each head paired with an EditorFragment for one craft item. Heads come from start
 * intents or local broadcasts, either blank or built from an item fetched over the API, and are
 * kept in an ordered list plus a head-to-fragment map. The ChatHeadController and ChatHeadSettings
 * modes take turns laying the heads out, and showModeWithArgs detaches the old mode before
 * attaching the new one. The fade, close and trash overlay windows are created in onCreate and
 * removed in onDestroy. The service stops itself once the last head goes away.
 */
package com.garralix.android.services;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ContextThemeWrapper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.garralix.android.R;
import com.garralix.android.activities.EditorFloatingActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.fragments.EditorFragment;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.util.MainThread;
import com.garralix.android.util.Logger;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.views.chatheads.ChatHeadController;
import com.garralix.android.views.chatheads.ChatHeadMode;
import com.garralix.android.views.chatheads.ChatHeadSettings;
import com.garralix.android.views.chatheads.ChatHeadView;
import com.garralix.android.views.chatheads.CloseView;
import com.garralix.android.views.components.TrashView;
import com.facebook.rebound.SpringSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ChatHeadService extends Service {

    /**
     * Screen size in pixels, refreshed by updateScreenMetrics and passed to every attach and
     * detach call of a mode.
     */
    private int screenHeight;
    private int screenWidth;
    private WindowManager windowManager;
    private ChatHeadMode currentMode;
    private int bubbleSize;
    private DisplayMetrics displayMetrics;
    private CloseView closeView;
    private FrameLayout fadeOverlay;
    private int statusBarHeight;
    /**
     * A 5 dp inset in pixels, computed in onCreate and exposed through getEdgeMargin.
     */
    private int edgeMargin;
    private boolean chatHeadsVisible = true;

    /**
     * Holds exactly one instance per mode class, filled at the end of onCreate. Looking up a class
     * that was never registered gives null, and showModeWithArgs would then fail on it.
     */
    private final Map<Class<? extends ChatHeadMode>, ChatHeadMode> modes = new HashMap<>(3);

    public Context getThemedContext() {
        return themedContext;
    }

    /**
     * One SpringSystem shared by every ChatHeadView created in addChatHead.
     */
    private SpringSystem eventLogger = SpringSystem.create();

    /**
     * Wraps the service in AppTheme so the head, close and trash views built from it get themed
     * attributes.
     */
    private Context themedContext = new ContextThemeWrapper(ChatHeadService.this, R.style.AppTheme);

    private LocalBroadcastManager localBroadcastManager;

    public int getEdgeMargin() {
        return edgeMargin;
    }

    /**
     * The order here is the head index passed as selected_index, to EditorFloatingActivity and to
     * getEditorFragment.
     */
    private List<ChatHeadView> chatHeads = new ArrayList<>();
    /**
     * Concurrent because handleEditCraftItem iterates it on the executor thread while the main
     * thread adds and removes entries.
     */
    private Map<ChatHeadView, EditorFragment> chatHeadItems = new ConcurrentHashMap<>();

    public void showMode(Class<? extends ChatHeadMode> modeClass) {
        showModeWithArgs(modeClass, null);
    }

    /**
     * When mode is already the current instance it is attached again without a detach;
     * onConfigurationChanged relies on this to re-lay heads out for new screen sizes.
     * EVENT_ON_MINIMIZE is broadcast only when switching from a different mode into
     * ChatHeadController.
     */
    public void showModeWithArgs(Class<? extends ChatHeadMode> modeClass, Bundle arguments) {

        ChatHeadMode mode = modes.get(modeClass);
        ChatHeadMode previousMode = null;
        if (currentMode != null && mode != currentMode) {
            currentMode.detachHeads(screenWidth, screenHeight);
            previousMode = currentMode;
        }

        currentMode = mode;

        mode.attachHeads(this, arguments, screenWidth, screenHeight, true);

        if (previousMode != null && !modeClass.equals(previousMode.getClass())) {

            if (currentMode instanceof ChatHeadController) {
                localBroadcastManager.sendBroadcast(new Intent(EVENT_ON_MINIMIZE));
            }
        }
    }

    public boolean isOverTrash(ChatHeadView chatHeadView) {
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {

        // Extras-only intents are parsed on the single executor thread, so craft items are handled
        // one at a time in arrival order.
        if (intent != null) {

            if (ACTION_ADD_VIEW.equals(intent.getAction())) {

                fetchAndAddChatHead(null);
            } else if (intent.hasExtra(JSON_CRAFT_ITEM)) {

                executor.execute(new Runnable() {
                    @Override
                    public void run() {

                        handleEditCraftItem(intent);
                    }
                });
            }
        } else {

            // A null intent only hides the trash, and no head is added.
            hideTrash();
        }

        // Asks the system to redeliver the last intent if the process is killed, so a pending
        // craft item is handled again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Runs on the executor thread, and every view change is posted to MainThread.handler. With an
     * existing head holding the same item id, that head is selected: from bubble mode by switching
     * to settings with its index, otherwise by asking the current mode to select it. Without such
     * a head the item is fetched and added.
     */
    public void handleEditCraftItem(final Intent intent) {

        String craftItem = intent.getStringExtra(JSON_CRAFT_ITEM);

        ChatHeadView selectedChatHead = null;

        try {

            final JSONObject json = new JSONObject(craftItem);
            // optLong gives 0 when "id" is missing, so such a JSON only matches a fragment whose
            // item id is 0.
            Long itemId = json.optLong("id");

            if (chatHeadItems.size() > 0) {
                for (Map.Entry<ChatHeadView, EditorFragment> chatHeadViewEditorFragmentEntry : chatHeadItems.entrySet()) {
                    if (itemId.equals(chatHeadViewEditorFragmentEntry.getValue().getItemId())) {
                        selectedChatHead = chatHeadViewEditorFragmentEntry.getKey();
                        break;
                    }
                }
            }

            if (selectedChatHead == null) {

                MainThread.handler.post(new Runnable() {
                    @Override
                    public void run() {

                        fetchAndAddChatHead(json);
                    }
                });
            } else if (currentMode != null) {

                if (currentMode instanceof ChatHeadController) {

                    final ChatHeadView view = selectedChatHead;

                    MainThread.handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // For example, a matching head at list position 2 opens settings with
                            // selected_index 2, and the trash is then shown at that head's
                            // settings position.
                            Bundle args = new Bundle(1);
                            args.putInt("selected_index", chatHeads.indexOf(view));

                            showModeWithArgs(ChatHeadSettings.class, args);
                            Point pos = ((ChatHeadSettings) currentMode).getHeadPosition(view);
                            updateTrashPosition(view, pos);
                        }
                    });
                } else {

                    final ChatHeadView view = selectedChatHead;
                    final ChatHeadMode mode = currentMode;
                    MainThread.handler.post(new Runnable() {
                        @Override
                        public void run() {

                            mode.selectHead(view);
                        }
                    });
                }
            } else {

                // No mode is active yet, so settings mode is shown without a selected index.
                showMode(ChatHeadSettings.class);
            }
        } catch (Exception e) {

            // Any failure, such as malformed JSON, is logged and dropped, so the executor thread
            // stays alive for later items.
            Logger.logException("Error when editing craftItem", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Started first, before any view work, with a count of zero heads, since the list is still
        // empty.
        startForegroundNotification();

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_ADD_VIEW);
        intentFilter.addAction(ACTION_CLOSE_EDITOR);
        intentFilter.addAction(ACTION_REMOVE_ALL);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(this.actionReceiver, intentFilter);

        edgeMargin = DisplayUtils.dpToPx(this, 5);


        //If applicable find the height of the status bar
        int statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(statusBarId);
        } else {
            statusBarHeight = 0;
        }

        //gets the windowManager from the system
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        bubbleSize = getResources().getDimensionPixelSize(R.dimen.view_bubble_size);

        displayMetrics = new DisplayMetrics();
        // Must come after windowManager and displayMetrics are set, and before the overlays, which
        // are placed from the screen size.
        updateScreenMetrics();

        //Creates the overlay views used by the modes
        createTrashView();

        // The fade overlay is created before the close view because the close view's show and hide
        // listener changes the overlay's alpha and visibility.
        createFadeOverlay();

        createCloseView();

        //Initialised all modes
        modes.put(ChatHeadController.class, new ChatHeadController(this));
        modes.put(ChatHeadSettings.class, new ChatHeadSettings(this));
    }

    private void createFadeOverlay() {

        // Removing the old window first keeps repeated calls from stacking extra overlay windows.
        if (fadeOverlay != null) {
            windowManager.removeViewImmediate(fadeOverlay);
        }

        fadeOverlay = new FrameLayout(this);
        fadeOverlay.setAlpha(0.0f);
        // A gradient that runs from transparent at the top to a darker tint at the bottom.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x00000000, 0x50000000});
        // setBackground exists only from Jelly Bean on, so older versions use the deprecated
        // setter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            fadeOverlay.setBackgroundDrawable(gradientDrawable);
        } else {
            fadeOverlay.setBackground(gradientDrawable);
        }

        int height = DisplayUtils.dpToPx(this, 164);
        // Not focusable and not touch-modal, so keys and touches outside the window still reach
        // whatever lies below. FLAG_LAYOUT_NO_LIMITS lets it sit past the screen edges.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                height,
                WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Puts the overlay's bottom edge at the bottom of the screen. For example, with
        // heightPixels 1920, a status bar of 72 and a height of 492 px, y = 1920 + 72 − 492 =
        // 1500.
        layoutParams.y = getDisplayMetrics().heightPixels + statusBarHeight - height;
        windowManager.addView(fadeOverlay, layoutParams);
    }

    private void fetchAndAddChatHead(final JSONObject json) {

        // A missing "id" falls back to -1, which picks the same direct-add path as a null JSON.
        final long id = (json == null) ? -1 : json.optLong("id", -1);

        // A blank head, or one for an item without an id, is added at once from the JSON as given.
        if (json == null || id == -1) {

            addChatHead(json);
        } else {

            long rootId = json.optLong("rootId", -1);
            String languageTag = json.optString("languageTag");
            // The lookup uses the item's rootId and languageTag, not its own id, and the head is
            // built from the returned result instead of the incoming JSON.
            ApiHelper.getUnsecured("/api/item/get.json",
                    "id", rootId,
                    "languageTag", languageTag).enqueue(new ApiCallback() {
                @Override
                public void onStart(ApiRequest request) {
                }

                @Override
                public void onSuccess(ApiResponse response) {

                    if (response.getFailure() == null) {

                        JSONObject result = response.getResult();
                        if (result != null) {

                            addChatHead(result);
                        }
                    } else {

                        ToastUtils.showErrorToast(ChatHeadService.this, response.getFailure());

                        // If the failed fetch was for the first head, removeAllChatHeads stops the
                        // service instead of leaving it running with no heads.
                        if (chatHeads.size() <= 0) {
                            removeAllChatHeads(false);
                        }
                    }
                }

                @Override
                public void onError(ApiResponse response) {

                    if (response.getFailure() != null) {

                        ToastUtils.showErrorToast(ChatHeadService.this, response.getFailure());
                    }

                    if (chatHeads.size() <= 0) {
                        removeAllChatHeads(false);
                    }
                }
            });
        }
    }

    /**
     * Each head gets its own window, a list slot and an EditorFragment entry.
     */
    private void addChatHead(JSONObject item) {

        ChatHeadView chatHeadView = new ChatHeadView(themedContext, windowManager, eventLogger, this);
        WindowManager.LayoutParams params = chatHeadView.getWindowLayoutParams();
        windowManager.addView(chatHeadView, params);

        chatHeads.add(chatHeadView);

        EditorFragment craftItem = EditorFragment.newInstance(item);
        chatHeadItems.put(chatHeadView, craftItem);

        // The close view is rebuilt after each head window is added, and its window is re-added
        // after the head's.
        createCloseView();

        // The cap is applied after the add. Adding a sixth head makes the size 6, so the current
        // mode's closeTopHead is called; a mode is already set, because an earlier add showed
        // settings mode.
        if ((chatHeads.size()) > 5) {

            currentMode.closeTopHead();
        }

        showMode(ChatHeadSettings.class);

        // Refreshes the notification text, which shows the head count.
        updateNotification();
    }

    /**
     * Returns the top-left window position that puts the head's center on the close view's center,
     * including the close view's end offset. For example, close x 400, end x 0, close width 200
     * and head width 100 give 400 + 0 + 100 − 50 = 450.
     */
    public int[] getCenteredPosition(ChatHeadView head) {

        int[] location = new int[2];

        location[0] = closeView.getWindowPosition().x + closeView.getEndValueX() + (closeView.getMeasuredWidth() / 2) - (head.getMeasuredWidth() / 2);
        location[1] = closeView.getWindowPosition().y + closeView.getEndValueY() + (closeView.getMeasuredHeight() / 2) - (head.getMeasuredHeight() / 2);

        return location;
    }

    public double distanceToCloseView(float rawX, float rawY) {

        double distance;

        if (closeView.isHidden()) {

            // A hidden close view reports the largest double, so no distance threshold can count
            // as near it.
            distance = Double.MAX_VALUE;
        } else {

            int closeViewX = closeView.getWindowPosition().x;
            int closeViewY = closeView.getWindowPosition().y;
            int closeViewWidth = closeView.getMeasuredWidth();
            int closeViewHeight = closeView.getMeasuredHeight();

            // Distance from the raw touch point to the close view's center, with its current
            // vertical translation added. Integer halves round odd sizes down.
            distance = Math.hypot(
                    rawX - closeViewX - (closeViewWidth / 2),
                    rawY - closeViewY - closeView.getTranslationY() - (closeViewHeight / 2));
        }

        return distance;
    }

    @Override
    public void onDestroy() {

        // Unregistering first keeps broadcasts from reaching the receiver while the overlays are
        // being torn down.
        localBroadcastManager.unregisterReceiver(this.actionReceiver);

        trashView.destroy();

        removeOverlays();

        super.onDestroy();
    }

    /**
     * Removes the three shared overlay windows, skipping any that was never created.
     */
    public void removeOverlays() {

        if (fadeOverlay != null) {
            windowManager.removeViewImmediate(fadeOverlay);
        }

        if (closeView != null) {
            windowManager.removeViewImmediate(closeView);
        }

        if (trashView != null) {
            windowManager.removeViewImmediate(trashView);
        }
    }

    public CloseView getCloseView() {

        return closeView;
    }

    public int getScreenHeight() {

        return screenHeight;
    }

    public int getScreenWidth() {

        return screenWidth;
    }

    /**
     * Like createFadeOverlay, this drops the old window before adding the new one. The new view's
     * layout params are read fresh, which onConfigurationChanged uses after a rotation.
     */
    private void createCloseView() {

        if (closeView != null) {

            windowManager.removeViewImmediate(closeView);
        }

        closeView = new CloseView(themedContext, windowManager, this);
        closeView.setChatHeadCloseViewListener(new CloseView.CloseViewListener() {
            @Override
            public void onShow() {

                fadeOverlay.setAlpha(1.0f);
                fadeOverlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onHide() {

                fadeOverlay.setAlpha(0.0f);
                fadeOverlay.setVisibility(View.GONE);
            }
        });

        windowManager.addView(closeView, closeView.getWindowLayoutParams());
    }

    public ChatHeadMode getCurrentMode() {

        return this.currentMode;
    }

    public List<ChatHeadView> getChatHeads() {

        return chatHeads;
    }

    public int getBubbleSize() {

        return bubbleSize;
    }

    /**
     * Each head is taken out of the list before its window is detached, so the loop never sees a
     * removed head. The map is then cleared and the service stops itself.
     */
    public void removeAllChatHeads(boolean gracefully) {

        for (Iterator<ChatHeadView> iterator = chatHeads.iterator(); iterator.hasNext(); ) {
            ChatHeadView value = iterator.next();
            iterator.remove();
            detachChatHead(value, gracefully);
        }

        chatHeads.clear();
        chatHeadItems.clear();
        stopSelf();
    }

    /**
     * Always returns true. Even with a null argument it checks the count: zero heads stops the
     * service, and otherwise the notification count is refreshed.
     */
    public boolean removeChatHead(ChatHeadView stub, boolean gracefully) {

        if (stub != null) {

            chatHeadItems.remove(stub);
            chatHeads.remove(stub);
            detachChatHead(stub, gracefully);
        }

        if (chatHeads.size() <= 0) {
            stopSelf();
        } else {

            updateNotification();
        }

        return true;
    }

    /**
     * Releases the head, removes its window at once and then tells the current mode, which may lay
     * out the remaining heads.
     */
    private void detachChatHead(final ChatHeadView chatHeadView, boolean gracefully) {

        if (chatHeadView != null) {

            chatHeadView.release();

            windowManager.removeViewImmediate(chatHeadView);

            if (currentMode != null) {
                currentMode.onHeadRemoved(chatHeadView);
            }
        }
    }

    public void onChatHeadCaptured(ChatHeadView chatHeadView) {

        currentMode.onHeadCaptured(ChatHeadService.this, chatHeadView);
    }

    /**
     * Lets clients in the same process that bind to the service call its public methods directly.
     */
    public class ChatHeadBinder extends Binder {

        public ChatHeadService getService() {

            return ChatHeadService.this;
        }
    }

    public DisplayMetrics getDisplayMetrics() {

        return displayMetrics;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Remeasures first, because the fade overlay, the close view and the mode layout below all
        // depend on the new size.
        updateScreenMetrics();
        WindowManager.LayoutParams fadeParams = (WindowManager.LayoutParams) fadeOverlay.getLayoutParams();
        fadeParams.y = getDisplayMetrics().heightPixels + statusBarHeight - fadeParams.height;
        windowManager.updateViewLayout(fadeOverlay, fadeParams);
        createCloseView();
        if (currentMode != null) {
            // The same mode class is shown again, so its heads are attached afresh with the new
            // screen width and height, without a detach.
            showMode(currentMode.getClass());
        }
    }

    public void onEditorFinished() {

        editorLaunched = false;
        // Clears the flag before telling the floating editor activity to finish, so the next press
        // or release can open a new editor.
        localBroadcastManager.sendBroadcast(new Intent("EditorFloatingActivity.ACTION_FINISH"));
    }

    public void openEditor(ChatHeadView chatHeadView, Point dragPoint) {

        // The activity gets the drag x position and the head's list index, which it can later pass
        // to getEditorFragment.
        EditorFloatingActivity.start(themedContext, dragPoint.x, chatHeads.indexOf(chatHeadView));

        editorLaunched = true;
    }

    /**
     * While the editor is open, a release reopens it for this head. Otherwise the trash is shown
     * at the point.
     */
    public void onChatHeadReleased(ChatHeadView chatHeadView, Point point) {
        if (editorLaunched) {

            openEditor(chatHeadView, point);
        } else {

            updateTrashPosition(chatHeadView, point);
        }

    }

    public void updateScreenMetrics() {

        // Fills the shared DisplayMetrics in place, so callers holding getDisplayMetrics see the
        // new values.
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    private Notification buildNotification() {

        Intent openMainActivity = new Intent(themedContext, HomeActivity.class);
        // CLEAR_TOP brings an existing HomeActivity forward instead of stacking another one.
        openMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and FLAG_UPDATE_CURRENT, so the intent can be sent on every tap.
        PendingIntent openMainScreen = PendingIntent.getActivity(themedContext, 0, openMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);

        // setAutoCancel(false) keeps the notification after a tap, and the text shows the current
        // number of heads.
        return new NotificationCompat.Builder(themedContext)
                .setSmallIcon(R.drawable.ic_trash_fixed)
                .setContentTitle(getString(R.string.vertical_name))
                .setContentText(getString(R.string.notification_editing_craft, chatHeads.size()))
                .setAutoCancel(false)
                .setColor(themedContext.getResources().getColor(R.color.gray))
                .setContentIntent(openMainScreen)
                .build();
    }

    private void updateNotification() {

        // Reuses the foreground notification's id, so it is replaced in place instead of adding a
        // second one.
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, buildNotification());
    }

    private void startForegroundNotification() {

        startForeground(NOTIFICATION_ID, buildNotification());
    }

    public EditorFragment getEditorFragment(int selectedIndex) {

        // Returns null when there are no heads. Otherwise selectedIndex must lie in 0 to size − 1,
        // or the list lookup throws.
        return (chatHeads.size() > 0) ? chatHeadItems.get(chatHeads.get(selectedIndex)) : null;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        return binder;
    }

    /**
     * Opens the editor for the head passed in, at its position in settings mode.
     */
    public void onChatHeadPressed(ChatHeadView chatHeadView) {
        // Only a press in settings mode, with no editor already open, opens the editor. In bubble
        // mode a press does nothing here.
        final boolean possibleRelease = currentMode instanceof ChatHeadSettings && !editorLaunched;
        if (possibleRelease) {

            openEditor(chatHeadView, ((ChatHeadSettings) currentMode).getHeadPosition(chatHeadView));
        }
    }

    /**
     * Trash view shown while chat heads are handled.
     */
    private TrashView trashView;

    public void updateTrashPosition(ChatHeadView view, Point position) {
        // Only the x coordinate of the point is used to place the trash.
        trashView.showAt(position.x);
    }

    public void hideTrash() {
        trashView.hide();
    }

    public boolean isTrashActive() {
        return trashView.isActive();
    }

    /**
     * Creates the trash view and adds it to the window.
     */
    public void createTrashView() {
        // Built with the themed context and added as its own window. It must exist before
        // hideTrash or updateTrashPosition is called.
        trashView = new TrashView(getThemedContext());
        WindowManager.LayoutParams layoutParams = trashView.getWindowLayoutParams();
        windowManager.addView(trashView, layoutParams);
    }

    /**
     * Hides the trash view and switches back to the bubble mode.
     */
    public void returnToBubbleMode() {

        hideTrash();

        // Switching to ChatHeadController from settings also broadcasts EVENT_ON_MINIMIZE through
        // showModeWithArgs.
        showMode(ChatHeadController.class);
    }

    public void setChatHeadsVisible(boolean visible) {
        // Repeated calls with the same value do nothing, so past this check the flag simply flips
        // to the requested value.
        if (chatHeadsVisible == visible) {
            return;
        }

        chatHeadsVisible = !chatHeadsVisible;

        for (final ChatHeadView chatHead : chatHeads) {

            // Cancelling stops a running fade, whose end callback may still set GONE; for a
            // fade-in, VISIBLE is set after the cancel for that reason.
            chatHead.animate().cancel();

            if (visible) {

                chatHead.setVisibility(View.VISIBLE);

                chatHead.animate()
                        .alpha(1f)
                        .setDuration(200)
                        .setListener(null);
            } else {

                chatHead.animate()
                        .alpha(0f)
                        .setDuration(200)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // GONE is set only once the fade-out finishes, so the head stays
                                // visible while it fades.
                                chatHead.setVisibility(View.GONE);
                            }
                        });
            }
        }
    }

    private final IBinder binder = new ChatHeadBinder();

    /**
     * Single background thread that handles incoming craft items.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Broadcast actions used by this service.
     */
    public static final String ACTION_ADD_VIEW = "ChatHeadService.ACTION_ADD_VIEW";
    public static final String ACTION_REMOVE_ALL = "ChatHeadService.ACTION_REMOVE_ALL";
    public static final String ACTION_CLOSE_EDITOR = "ChatHeadService.ACTION_CLOSE_EDITOR";
    public static final String EVENT_ON_MINIMIZE = "ChatHeadService.EVENT_ON_MINIMIZE";

    /**
     * Identifier of the foreground notification.
     */
    private static final int NOTIFICATION_ID = 1000;
    public static final String JSON_CRAFT_ITEM = "ChatHeadService.JSON_CRAFT_ITEM";

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Same actions as the filter registered in onCreate. ACTION_ADD_VIEW adds a blank head
            // just as the start-intent path does.
            if (ACTION_ADD_VIEW.equals(intent.getAction())) {

                fetchAndAddChatHead(null);
            } else if (ACTION_CLOSE_EDITOR.equals(intent.getAction())) {

                returnToBubbleMode();
            } else if (ACTION_REMOVE_ALL.equals(intent.getAction())) {

                // Removing all heads also stops the service.
                removeAllChatHeads(false);
            }
        }
    };

    /**
     * Whether the editor has been launched.
     */
    boolean editorLaunched = false;
}
