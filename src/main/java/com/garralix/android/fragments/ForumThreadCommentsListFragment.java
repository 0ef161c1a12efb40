/*
 * Shows the comments of one forum thread, or the replies under one parent comment, with a compose
 * bar for text and camera attachments above the list. The thread JSON arrives in the fragment
 * arguments. onCreate restores it along with any stored draft, onCreateView builds the compose bar
 * and toolbar, and onActivityCreated creates the CommentListAdapter, wires its listeners, loads
 * the comments and registers for comment and thread broadcasts. A sent comment is first inserted
 * locally as pending, then uploaded on CraftApplication.singleExecutor, and finally replaced by
 * the server's copy or flagged for retry. Attachments upload as soon as they are captured, and
 * unsent text and attachments are stored per thread as a draft when the fragment detaches.
 */
package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.CollectionItemsActivity;
import com.garralix.android.activities.ForumThreadCommentFormActivity;
import com.garralix.android.activities.ForumThreadCommentsListActivity;
import com.garralix.android.activities.ForumThreadEditActivity;
import com.garralix.android.activities.UserProfileActivity;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.emojicon.EmojiconGridView;
import com.garralix.android.emojicon.emoji.Emojicon;
import com.garralix.android.http.ProgressListenerAdapter;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.AuthAwareRunnable;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.UserAvatarUtils;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.gcm.NotificationHelper;
import com.garralix.android.views.AvatarItem;
import com.garralix.android.views.EmojiconDialog;
import com.garralix.android.views.UserAvatarImageView;
import com.garralix.android.views.adapters.CommentListAdapter;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.callbacks.ImageLoadCallback;
import com.garralix.android.views.callbacks.LoadFailureCallback;
import com.garralix.android.views.callbacks.ValueCallback;
import com.garralix.android.views.components.AddMediaButton;
import com.garralix.android.views.components.CommentView;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ModalContainerView;
import com.karumi.dexter.MultiplePermissionsReport;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls runAfterLogin, registerViewEvent, runOnUiThread and getFragment without qualification, and
 * overrides the file, permission, back-press and visibility hooks of HomeBaseFragment. The state
 * fields below are shared between the UI thread and callbacks posted back to it from background
 * executors.
 */
public class ForumThreadCommentsListFragment extends HomeBaseFragment
{
    private View buttonsContainer;
    private IconTextView sendButton;
    private View sendButtonFeedback;
    private TextInputEditText messageEditText;
    private IconTextView cameraButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private CommentListAdapter commentsAdapter;
    private ModalContainerView modalContainer;
    private CustomCameraView cameraView;
    private Toolbar toolbar;
    private View rootView;
    private LinearLayout imageListContainer;
    private View imagesContainer, imagesContainerLayout, commentBarInsetView;

    /**
     * Holds the target send-button state, not what is on screen right now. It flips as soon as a
     * show or hide starts, so the text watcher, the bar click and showSendButton/hideSendButton
     * each act once per transition.
     */
    private boolean sendButtonVisible = false;

    private AddMediaButton cameraPlaceholder;
    /**
     * insetSize is the size of one attachment thumbnail in the compose bar, and cameraSize is the
     * content area of the modal preview. Both depend on the activity, so they are set in
     * onCreateView.
     */
    private UiHelper.Size insetSize, cameraSize;
    /**
     * Set the first time notifyThreadChanged runs, so the activity result intent is built at most
     * once per fragment instance.
     */
    private boolean resultSent = false;

    private JSONObject thread;
    private JSONObject collectionFolder;
    /**
     * Defaults to -1 when the state bundle has no forumId. It is copied into the thread JSON
     * whenever the thread is restored or replaced.
     */
    private long forumId;
    private String languageTag;

    /**
     * Becomes true only in the login callback, when JsonUtils.isOwner matches the thread to the
     * current user. It decides which menu items show and whether a click on the header row opens
     * the edit screen.
     */
    boolean canEditThread;
    /**
     * Read from the thread's isPrivate flag in onCreate. It hides flag, delete and edit in the
     * menu and pads the toolbar avatar stack.
     */
    boolean isPrivate;

    private long threadId;
    /**
     * Newest comment time known to this screen, in the same units as the thread's lastCommented.
     * It is pushed to SessionManager as the thread's last check whenever a newer comment arrives
     * or is posted.
     */
    private long lastCommentedTime;
    /**
     * Id of the comment whose replies are listed. A value of zero or less means top-level comments
     * in the broadcast handlers. newInstance defaults it to -1 and restoreState falls back to 0,
     * while the toolbar title tests only for -1.
     */
    private long parentCommentId;
    /**
     * Comment to scroll to once the first load finishes. Only values above zero trigger the
     * scroll.
     */
    private long commentIdToScroll;
    private JSONObject threadSubject;
    private LoadingOverlay loadingIndicator;
    /**
     * attachments is the list of thumbnails in the compose bar, in display order; clearAttachments
     * swaps in a fresh list after a send. pendingAttachments keeps the list that was captured when
     * the last send started.
     */
    private List<AvatarItem> attachments = new ArrayList<>(), pendingAttachments = new ArrayList<>();
    /**
     * Remembers the attachment list of each locally posted comment so a retry can resend the same
     * media. It is keyed by object identity, so a lookup only works with the very JSONObject that
     * postComment created.
     */
    private final Map<JSONObject, List<AvatarItem>> commentAttachments = new IdentityHashMap<>();
    private CustomImageView commentsBarAvatar;
    /**
     * Text and attachment list stored for this thread by saveDraft. It is read only on a fresh
     * creation, so after recreation the restored views keep their own text.
     */
    private Pair<String, List<AvatarItem>> draft;
    private EmojiconDialog emojiPicker;
    private IconTextView smileButton;
    private int spacingMedium;
    private int imagesContainerHeight;
    /**
     * Single-threaded, so fade requests for the camera button reach the UI thread in the order
     * they were made. It is shut down in onDetach.
     */
    private ExecutorService animationExecutor = Executors.newSingleThreadExecutor();

    /**
     * Whether the comment list shows the thread header.
     */
    private boolean showHeader = true;
    /**
     * When true, the message field is focused after setup. The value is also passed along when
     * opening the replies of a row.
     */
    private boolean requestFocus = false;
    private View snackbarContainer;
    /**
     * True between onPause and onResume. While set, broadcast-driven scrolling and notification
     * clearing are skipped.
     */
    private boolean paused;
    /**
     * Guards the keyboard layout listener so onResume never adds it twice and onStop only removes
     * it when it was added.
     */
    private boolean layoutListenerAttached;
    private FrameLayout toolbarAvatarsContainer;

    /**
     * Default variant: header shown, no focus request, parentId -1 (top level) and comment id -1
     * (no comment to scroll to).
     */
    public static ForumThreadCommentsListFragment newInstance(JSONObject thread, long forumId) {
        return newInstance(thread, forumId, true, false, -1, -1L);
    }

    /**
     * Packs the thread and display options into the arguments that restoreState reads. With a null
     * thread no arguments are set, and onCreate then shows an error and finishes the activity. The
     * Bundle capacity of 2 is only an initial size; the bundle grows to hold all seven entries.
     */
    public static ForumThreadCommentsListFragment newInstance(JSONObject thread, long forumId, boolean showHeader, boolean requestCommentFocus, long parentId, long commentId) {
        ForumThreadCommentsListFragment fragment = new ForumThreadCommentsListFragment();
        if(thread != null) {
            Bundle bundle = new Bundle(2);
            IntentCache.putForumThreadInBundle(bundle, thread);
            bundle.putLong("forumId", forumId);
            // optString yields an empty string when the thread has no forumLanguageTag, so the
            // stored tag is never null when a thread is given.
            bundle.putString("languageTag", thread.optString("forumLanguageTag"));
            bundle.putLong("parentId", parentId);
            bundle.putLong("forumThreadCommentIdToScroll", commentId);
            bundle.putBoolean("showHeader", showHeader);
            bundle.putBoolean("requestFocus", requestCommentFocus);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    /**
     * Compares against the thread subject's "type". For example, subject {"type":"craft_item"}
     * with "craft_item" gives true, while a missing subject or an empty argument gives false.
     */
    public boolean isSubjectType(String subjectType)
    {
        if(threadSubject != null && !TextUtils.isEmpty(subjectType)) {
            return subjectType.equals(threadSubject.optString("type"));
        }
        return false;
    }

    /**
     * Used for both the arguments and the saved state. When no thread can be read, every other key
     * is skipped and the fields keep their current values. Missing keys fall back to forumId -1,
     * parentId 0, scroll target -1, the default locale, header shown and no focus.
     */
    public void restoreState(Bundle state)
    {
        thread = IntentCache.getForumThreadFromBundle(state);

        if(thread != null) {
            threadSubject = thread.optJSONObject("subject");
            forumId = state.getLong("forumId", -1);
            parentCommentId = state.getLong("parentId", 0);
            commentIdToScroll = state.getLong("forumThreadCommentIdToScroll", -1);
            languageTag = state.getString("languageTag", CraftLocale.getDefault().toString());
            showHeader = state.getBoolean("showHeader", true);
            requestFocus = state.getBoolean("requestFocus", false);
            if(thread != null) {
                threadId = thread.optLong("id");
                try {
                    // Writes forumId into the thread JSON, so the edit and replies screens that
                    // receive this object carry it too.
                    thread.put("forumId", forumId);
                }catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Starts from the original arguments and then overwrites the thread id and JSON. A thread
        // replaced by onForumThreadUpdate therefore survives recreation.
        outState.putAll(getArguments());
        outState.putLong("forumThreadId", thread.optLong("id"));
        outState.putString("forumThread", thread.toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        emojiPicker = new EmojiconDialog(getContext());
        loadingIndicator = new LoadingOverlay(getContext());

        // Arguments are read first, and saved state is used only when they held no thread. The
        // draft is loaded only when there is no saved state.
        if(getArguments() != null) {
            restoreState(getArguments());
        }
        if(savedInstanceState == null) {
            draft = SessionManager.getUploadMediaGroup(threadId);
        }
        if(thread == null && savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        // Without a thread nothing on this screen can work, so the host activity is closed right
        // away.
        if(thread == null) {
            Toast.makeText(getContext(), R.string.generic_error_message, Toast.LENGTH_LONG).show();
            getActivity().finish();
        }else {
            isPrivate = thread.optBoolean("isPrivate", false);
            // update the edit permission and the avatar when the login state changes
            registerViewEvent(new AuthAwareRunnable() {
                @Override
                public void onLoggedIn() {
                    JSONObject user = SessionManager.getInstance().getUser();
                    if(user != null) {
                        if(thread != null) {
                            canEditThread = JsonUtils.isOwner(thread, user);
                        }
                        UserAvatarUtils.loadCurrentUserAvatar(commentsBarAvatar);
                    }
                }

                @Override
                public void onLoggedOut() {
                    UserAvatarUtils.loadCurrentUserAvatar(commentsBarAvatar);
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_thread_comments_list, menu);
        // Three cases. A private thread hides flag, delete and edit; the owner keeps delete and
        // edit but loses flag; everyone else keeps only flag.
        if(isPrivate) {
            menu.findItem(R.id.action_flag).setVisible(false);
            menu.findItem(R.id.action_delete).setVisible(false);
            menu.findItem(R.id.action_edit).setVisible(false);
        }else if(canEditThread) {
            menu.findItem(R.id.action_flag).setVisible(false);
        }else {
            menu.findItem(R.id.action_delete).setVisible(false);
            menu.findItem(R.id.action_edit).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if(item.getItemId() == R.id.action_delete) {
            // show confirm delete dialog
            DialogHelper.showConfirmResource(getActivity(), R.string.are_you_sure_you_want_to_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadingIndicator.show();
                    ApiHelper.getUnsecured("/api/secure/forum/thread/delete.json", "threadId", threadId).enqueue(new ContextApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            loadingIndicator.dismiss();
                            // Broadcasts the deletion so other screens can drop the thread before
                            // this activity closes.
                            BroadcastManagerHelper.triggerForumThreadDelete(getActivity(), threadId);
                            //go back screen
                            getActivity().finish();
                        }

                        @Override
                        public void onError(ApiResponse response) {
                            loadingIndicator.dismiss();
                            if(getActivity() != null) {
                                // Shows the server's failure when there is one, otherwise a
                                // generic error string.
                                if(response.getFailure() != null) {
                                    ToastUtils.showErrorToast(getActivity(), response.getFailure());
                                }else{
                                    ToastUtils.showToastResource(getActivity(), R.string.error_message_favorite);
                                }
                            }
                        }
                    });
                }
            });
        }else if(item.getItemId() == R.id.action_flag) {
            // Flagging needs a logged-in user. The success toast only appears when the response
            // carries no failure.
            runAfterLogin(new Runnable() {
                @Override
                public void run() {
                    ApiHelper.getUnsecured("/api/secure/forum/thread/flag.json", "threadId", threadId).enqueue(new ContextApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            if(response.getFailure() == null) {
                                ToastUtils.showToastResource(getContext(), R.string.flagged);
                            }
                        }
                    });
                }
            });
        }else if(item.getItemId() == R.id.action_edit) {
            // Opens the editor for a result with request code 1009. The header-row click below
            // uses the same code.
            ForumThreadEditActivity.startForResult(getFragment(), 1009, thread);
        }
        // Returns false for every item, including the ones handled above.
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forum_thread_comments_list, null);

        rootView = view;
        // The root view must be focusable so postComment and the camera close path can move focus
        // off the message field and clear it.
        rootView.setFocusable(true);

        snackbarContainer = view.findViewById(R.id.snackbar_container);
        smileButton = (IconTextView) view.findViewById(R.id.smile_button);
        messageEditText = (TextInputEditText) view.findViewById(R.id.edit_text_message);

        // Runs once, after the first layout, because the usable width is only known then. For
        // example, a hint 300 px wide in a field with 240 px between its paddings is cut with an
        // ellipsis to fit 240 px.
        messageEditText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    // Removing the listener first keeps the measurement from running on every
                    // later layout pass.
                    UiHelper.removeLayoutListener(messageEditText, this);
                    // ellipsize the hint if it does not fit into the edit text
                    CharSequence hintText = StringResources.getString(R.string.message);
                    float desiredWidth = messageEditText.getPaint().measureText(hintText.toString());
                    int usableWidth = messageEditText.getMeasuredWidth() - messageEditText.getPaddingLeft() - messageEditText.getPaddingRight();

                    if(desiredWidth > usableWidth) {
                        messageEditText.setHint(TextUtils.ellipsize(hintText, messageEditText.getPaint(), usableWidth, TextUtils.TruncateAt.END));
                        messageEditText.requestLayout();
                    }
                }
            }
        });

        setupEmojiPopup(view);
        commentsBarAvatar = (CustomImageView) view.findViewById(R.id.profile_image_comments_bar);
        commentsBarAvatar.removeTouchFeedbackView();

        UserAvatarUtils.loadCurrentUserAvatar(commentsBarAvatar);

        // Any text shows the send button. Clearing the text hides it only while there are no
        // attachments, since attachments alone can be sent.
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(messageEditText.getText().length() > 0) {
                    if(!sendButtonVisible) {
                        showSendButton();
                    }
                }else if(sendButtonVisible && attachments.isEmpty()){
                    hideSendButton();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        buttonsContainer = view.findViewById(R.id.buttons_container);
        sendButton = (IconTextView) view.findViewById(R.id.send_button);
        sendButtonFeedback = view.findViewById(R.id.send_button_touch_feedback);

        // The whole button area is clickable, but it submits only while the send button state is
        // on.
        buttonsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(sendButtonVisible) {
                    submitComment();
                }
            }
        });

        cameraButton = (IconTextView) view.findViewById(R.id.camera_button);
        // Camera use needs a login. With no attachments the bar first grows from 0 to
        // imagesContainerHeight, and the camera opens when that animation ends.
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runAfterLogin(new Runnable() {
                    @Override
                    public void run() {
                        if(attachments.isEmpty()) {
                            ViewAnimations.animateHeight(imagesContainerLayout, 0, imagesContainerHeight, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    openCamera();
                                }
                            });
                        }else {
                            openCamera();
                        }
                    }
                });
            }
        });


        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Nested scrolling is turned off so the list scrolls on its own inside the swipe-refresh
        // layout.
        recyclerView.setNestedScrollingEnabled(false);
        modalContainer = (ModalContainerView) view.findViewById(R.id.modal_container_view);
        modalContainer.setToolbarHeight(UiHelper.getActionBarHeight(getActivity()));

        // The camera preview fills the modal's content area minus its padding. Captured images are
        // capped at 1024 through setMaxImageSize.
        cameraSize = UiHelper.createContentSize(getActivity(), modalContainer.getPadding());
        cameraView = new CustomCameraView(getActivity());
        cameraView.setMaxImageSize(1024);
        modalContainer.setupModalCameraPreview(cameraSize);

        cameraView.setCustomCameraViewListener(cameraListener);

        spacingMedium = AppResources.getDimensionPixelOffset(R.dimen.spacing_medium);

        imagesContainer = view.findViewById(R.id.images_container);
        imagesContainerLayout = view.findViewById(R.id.images_container_layout);
        commentBarInsetView = imagesContainerLayout.findViewById(R.id.comment_bar_inset_view);
        imageListContainer = (LinearLayout) view.findViewById(R.id.image_list_container);
        insetSize = UiHelper.createImageSize(getActivity(), AppResources.getDimensionPixelOffset(R.dimen.spacing_inset));
        // Full height of the expanded attachment bar: one thumbnail plus the inset view under it.
        // Every expand and collapse animates between 0 and this value.
        imagesContainerHeight = insetSize.height + commentBarInsetView.getLayoutParams().height;

        // The "add media" tile at the end of the thumbnail row also opens the camera after a login
        // check.
        cameraPlaceholder = new AddMediaButton(getActivity());
        cameraPlaceholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runAfterLogin(new Runnable() {
                    @Override
                    public void run() {
                        openCamera();
                    }
                });
            }
        });
        insetSize = UiHelper.createImageSize(getActivity(), AppResources.getDimensionPixelOffset(R.dimen.spacing_inset));

        // Passing -1 gives the tile no right margin. The tile stays the last child, because
        // attachment views are always inserted before it.
        imageListContainer.addView(cameraPlaceholder, createImageParams(-1));

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        if(toolbar != null && getActivity() instanceof BaseActivity && thread != null) {
            String title;

            // In a replies view the title is the localized "replies" string in the thread's
            // language, falling back to the default-locale string when that is empty. Otherwise
            // the thread title is used.
            if (parentCommentId != -1) {
                CraftLocale locale = null;
                if(languageTag != null) {
                    locale = CraftLocale.forLanguageTag(languageTag);
                }
                title = StringResources.getLocalizedString(locale == null ? CraftLocale.getDefault() : locale, R.string.replies);
                if(TextUtils.isEmpty(title)) {
                    title = StringResources.getString(R.string.replies);
                }
            } else {
                title = thread.optString("title");
            }

            // Titles that start with "tag." are shown as an empty title.
            if(title != null && title.startsWith("tag.")) {
                title = "";
            }

            ((BaseActivity) getActivity()).setupToolbarWithTitle(toolbar, title, true);
        }

        // Restores the stored draft. Each attachment view is rebuilt from the item's stored JSON,
        // and the bar is expanded when at least one is present.
        if(draft != null) {
            messageEditText.setText(draft.first);
            if (draft.second != null) {
                attachments = draft.second;

                for (AvatarItem item : attachments) {
                    CustomImageView imageView = new CustomImageView(getActivity());
                    imageView.loadJson(item.json, insetSize).loadWithoutCallback();
                    setupAttachmentView(imageView, item);
                }

                if (attachments.size() > 0) {
                    ViewAnimations.animateHeight(imagesContainerLayout, 0, imagesContainerHeight, null);
                }
            }
        }

        if(thread != null) {
            // Avatars are 36 dp square, and each one is offset 12 dp further from the end edge.
            final int avatarSize = DisplayUtils.dpToPx(getContext(), 36);
            final int avatarOffset = DisplayUtils.dpToPx(getContext(), 12);
            toolbarAvatarsContainer = ((FrameLayout)toolbar.findViewById(R.id.toolbar_avatars_container));
            toolbarAvatarsContainer.setVisibility(View.VISIBLE);
            if(isPrivate) {
                toolbarAvatarsContainer.setPadding(0, 0, AppResources.getDimensionPixelOffset(R.dimen.spacing_inset), 0);
            }

            // add avatars in reverse order so the first one is drawn on top
            final JSONArray lastCommentedBy = thread.optJSONArray("lastCommentedBy");
            if(lastCommentedBy != null) {
                // Walks indexes 4 down to 0, so at most five avatars are shown. With the 12 dp
                // offset, index 4 sits 48 dp from the end edge and is added first, and index 0
                // sits at the edge and is added last, so it draws on top. Missing indexes are
                // skipped.
                for (int i = 4; i > -1; i--) {
                    final JSONObject user = lastCommentedBy.optJSONObject(i);
                    if (user != null) {
                        CustomImageView userView = new CustomImageView(getContext());
                        userView.setBackgroundResource(R.drawable.rounded_picture_background_placeholder);
                        UserAvatarUtils.loadAvatar(userView, user, avatarSize, avatarSize, true);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(avatarSize, avatarSize, Gravity.END);
                        if (i > 0) {
                            //pad every next avatar so they show up as overlapped
                            params.rightMargin = i * avatarOffset;
                        }
                        toolbarAvatarsContainer.addView(userView, params);
                    }
                }
            }
        }

        return view;
    }

    /**
     * Root height from the previous layout pass. Zero means nothing has been measured yet, so the
     * first pass only records a value.
     */
    private int lastRootHeight = 0;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(thread == null) {
            ToastUtils.showToastResource(getActivity().getApplicationContext(), R.string.item_not_found);
            getActivity().finish();
        }else {
            // The last check is read before it is updated. The adapter below receives this earlier
            // value, while SessionManager moves on to the newest comment time.
            long lastCheck = SessionManager.getInstance().getForumThreadLastCheck(threadId);
            lastCommentedTime = thread.optLong("lastCommented", -1);

            // Example: a stored check of 1000 with lastCommented 1500 stores 1500. A thread
            // without lastCommented (-1) resets the stored check to 0.
            if(lastCommentedTime > lastCheck) {
                // update last check to the last commented time
                SessionManager.getInstance().setForumThreadLastCheck(threadId, lastCommentedTime);
            }else if(lastCommentedTime == -1) {
                // lastCommented isnt set, reset last check
                SessionManager.getInstance().setForumThreadLastCheck(threadId, 0);
            }

            commentsAdapter = new CommentListAdapter(
                recyclerView,
                swipeRefreshLayout,
                threadId,
                thread,
                showHeader,
                lastCheck,
                parentCommentId
            );
            commentsAdapter.setCommentRowListener(new CommentView.CommentRowViewListener() {
                // Row callbacks. Reaction taps need a login, adding a reaction opens the emoji
                // picker, and a row tap opens a replies screen.
                @Override
                public void onAddReactionClicked(JSONObject data, CommentView commentView) {
                    showEmojiPicker(data);
                }

                @Override
                public void onReactionClicked(final JSONObject comment, CommentView commentView, final String reaction) {
                    runAfterLogin(new Runnable() {
                        @Override
                        public void run() {
                            toggleReaction(comment, reaction);
                        }
                    });
                }

                @Override
                public void onRowClicked(JSONObject data) {
                    // A comment with replies opens its own thread of replies, and a reply opens
                    // its parent's. For example, id 42 with 3 subcomments gives 42, while id 50
                    // with none and parentId 7 gives 7.
                    long commentId = data.optInt("subCommentCount") > 0 ? data.optLong("id") : data.optLong("parentId");
                    ForumThreadCommentsListActivity.startWithParent(getActivity(), thread, -1, languageTag, requestFocus, commentId);
                }
            });
            commentsAdapter.setErrorRetryListener(new CommentListAdapter.ErrorRetryListener() {
                @Override
                public void onErrorRetry(final JSONObject comment, final List<AvatarItem> attachments, final int position) {
                    // Failed comments can be retried or removed through showRetryDialog, using the
                    // adapter position given here.
                    showRetryDialog(comment, position);
                }
            });
            commentsAdapter.setReplyClickListener(new CommentListAdapter.ReplyClickListener() {
                @Override
                public void onReplyClick(JSONObject comment, long parentId, View view) {
                    // Replies are written in a separate form screen that this fragment starts for
                    // a result.
                    ForumThreadCommentFormActivity.startNewComment(getFragment(), threadId, parentId);
                }
            });
            commentsAdapter.setSubCommentClickListener(new CommentView.SubCommentClickListener() {

            });
            // The long-press action sheet anchors the profile transition to the row's avatar when
            // the holder is a CommentViewHolder, and uses no avatar otherwise.
            commentsAdapter.setItemActionListener(new PagedListAdapter.OnItemActionListener() {
                @Override
                public void onItemAction(JSONObject data, int position, @Nullable RecyclerView.ViewHolder viewHolder) {
                    if(CommentListAdapter.CommentViewHolder.class.isInstance(viewHolder)) {
                        CommentListAdapter.CommentViewHolder commentViewHolder = (CommentListAdapter.CommentViewHolder) viewHolder;
                        CommentView commentView = commentViewHolder.getCommentView();
                        showCommentActions(data, commentView.getProfilePicture());
                    }else {
                        showCommentActions(data, null);
                    }
                }
            });

            commentsAdapter.setItemClickListener(new PagedListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(final JSONObject data, int position, RecyclerView.ViewHolder vh) {
                    // Dispatches on the item type. Craft items open their link, collection items
                    // open their folder, comments open edit, retry or the action sheet, and the
                    // thread header opens the editor for the owner.
                    String commentType = data.optString("type");

                    if(!TextUtils.isEmpty(commentType)) {
                        if(commentType.equals("craft_item")) {
                            IntentLauncher.handleVerticalLink(getActivity(), data);
                        }else if(commentType.equals("collection_item")) {
                            long folderId = data.optLong("folderId", -1);
                            if(folderId > 0) {
                                // The last fetched folder is cached in collectionFolder, so a
                                // request is made only when the clicked item points to a different
                                // folder id.
                                if(collectionFolder == null || collectionFolder.optLong("id") != folderId) {
                                    loadingIndicator.show();
                                    ApiHelper.getUnsecured("/api/secure/collection/folder/get.json", "id", folderId).enqueue(new ContextApiCallback() {
                                        @Override
                                        public void onSuccess(ApiResponse response) {
                                            loadingIndicator.dismiss();
                                            JSONObject folder = response.getResult();
                                            if(folder != null) {
                                                collectionFolder = folder;
                                                CollectionItemsActivity.start(getFragment(), collectionFolder);
                                            }
                                        }

                                        @Override
                                        public void onError(ApiResponse response) {
                                            loadingIndicator.dismiss();
                                            DialogHelper.showResponseError(getContext(), response.getFailure());
                                        }
                                    });
                                }else {
                                    CollectionItemsActivity.start(getFragment(), collectionFolder);
                                }
                            }
                        }else if(commentType.equals("forum_comment")) {
                            // Only saved comments (id above zero) react. An owner's comment opens
                            // the editor, or the retry dialog if its upload failed; other people's
                            // comments get the action sheet.
                            if(data.optLong("id", 0) > 0) {
                                if(JsonUtils.isOwner(data, SessionManager.getInstance().getUser())) {
                                    if(!data.optBoolean("errorFlag", false)) {
                                        ForumThreadCommentFormActivity.startEditComment(getFragment(), data, threadId, parentCommentId);
                                    }else {
                                        showRetryDialog(data, position);
                                    }
                                }else {
                                    if(CommentListAdapter.CommentViewHolder.class.isInstance(vh)) {
                                        CommentListAdapter.CommentViewHolder commentViewHolder = (CommentListAdapter.CommentViewHolder) vh;
                                        CommentView commentView = commentViewHolder.getCommentView();
                                        showCommentActions(data, commentView.getProfilePicture());
                                    }else {
                                        showCommentActions(data, null);
                                    }
                                }
                            }
                        }else if(commentType.equals("forum_thread")) {
                            if(canEditThread) {
                                if(data.optLong("id", 0) > 0) {
                                    ForumThreadEditActivity.startForResult(getFragment(), 1009, data);
                                }
                            }
                        }
                    }
                }
            });

            commentsAdapter.setLoadListener(new PagedListAdapter.LoadStateListener() {
                @Override
                public void onRefreshChanged(boolean refreshing) {
                    // After a refresh, a requested comment is scrolled to after 100 ms so the rows
                    // can bind first. Otherwise, when the page size exceeds 20 and there are
                    // unseen items below, the previous scroll position is restored.
                    if(commentIdToScroll > 0) {
                        // wait a few ms before scrolling to the selected item
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                commentsAdapter.scrollToComment(commentIdToScroll);
                            }
                        }, 100);
                    }else if(commentsAdapter.getPageSize() > 20) {
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(commentsAdapter.hasUnseenItemsBelow()) {
                                    commentsAdapter.restoreScrollPosition();
                                }
                            }
                        }, 100);
                    }
                }

                @Override
                public void onLoadStarted() {

                }

                @Override
                public void onLoadFinished(ApiFailure failure) {

                }
            });

            commentsAdapter.setImageClickListener(new CommentListAdapter.ImageClickListener() {
                @Override
                public void onImageClick(JSONObject comment, JSONObject media, CustomImageView imageView, int selectedIndex, int selectedViewOffset) {
                    showMediaPreview(media, imageView);
                }
            });

            // A last check of -1 means the thread was never opened here, so only the first page is
            // loaded; otherwise every page is reloaded.
            if(lastCheck == -1) {
                // the user has never seen this item, load from first page
                commentsAdapter.refresh();
            }else{
                // the user has been here already, reload all
                commentsAdapter.reloadAll();
            }
            // Listens for pushed comments, thread updates and comment create, update and delete
            // events. onDetach removes the receiver.
            BroadcastManagerHelper.registerReceiver(
                getActivity(),
                commentEventReceiver,
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_COMMENT",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_UPDATE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_CREATE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_UPDATE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_DELETE"
            );

            if(requestFocus) {
                // focus the message field once it is laid out
                messageEditText.post(new Runnable() {
                    @Override
                    public void run() {
                        messageEditText.requestFocus();
                    }
                });
            }
        }
    }

    @Override
    public void onDetach() {
        // unregister the comment event receiver
        BroadcastManagerHelper.unregisterReceiver(getActivity(), commentEventReceiver);
        saveDraft();
        if(commentsAdapter != null) {
            commentsAdapter.safeCancel();
        }
        animationExecutor.shutdown();
        super.onDetach();
    }

    private void saveDraft()
    {
        // Stores a draft only when there is text or at least one attachment. The list is stored as
        // null when empty, so the draft can be text only.
        if(!TextUtils.isEmpty(messageEditText.getText()) || attachments.size() > 0) {
            List<AvatarItem> uploads = attachments.size() > 0 ? attachments : null;
            SessionManager.putUploadMediaGroup(threadId, messageEditText.getText().toString(), uploads);
        }
    }

    private void submitComment()
    {
        // Does nothing when both the text and the attachment list are empty. Otherwise a login is
        // required before anything is sent.
        if(!TextUtils.isEmpty(messageEditText.getText()) || !attachments.isEmpty()) {
            runAfterLogin(new Runnable() {
                @Override
                public void run() {
                    //clear text and attachments to allow writing new comment
                    final String message = messageEditText.getText().toString();

                    if(!attachments.isEmpty()) {
                        // The current list is captured before clearAttachments replaces
                        // attachments with a new empty list. The captured list is posted once the
                        // bar has collapsed, so the user can start a new comment at once.
                        pendingAttachments = attachments;
                        final List<AvatarItem> pendingAttachments = ForumThreadCommentsListFragment.this.pendingAttachments;
                        clearAttachments(new PendingSendCallback() {
                            @Override
                            public void onReady() {
                                postComment(message, pendingAttachments);
                            }
                        });
                    }else{
                        postComment(message, null);
                    }
                }
            });
        }
    }

    /**
     * Builds a local comment with the current user, message, parent id, creation time and
     * language. It is shown as pending at the end of the list, and the upload starts right after.
     */
    private void postComment(final String message, final List<AvatarItem> pendingAttachments) {
        try {
            final JSONObject comment = new JSONObject();
            // clear edit text so it doesnt show while sending message
            messageEditText.setText("");

            comment.put("user", SessionManager.getInstance().getUser());
            comment.putOpt("message", message);
            comment.put("parentId", parentCommentId);
            comment.put("created", new Date().getTime());
            comment.put("language", languageTag);

            // move focus to root view so edit text focus is cleared
            rootView.requestFocus();

            // The adapter position returned here is reused later to replace the row with the
            // server copy or to mark it as failed.
            final int position = commentsAdapter.addPendingComment(comment, pendingAttachments);
            commentAttachments.put(comment, pendingAttachments);

            // scroll should always scroll with new message
            commentsAdapter.scrollToBottom();

            // Any earlier pending hide is dropped first, so only one keyboard hide runs, 300 ms
            // after the latest send.
            messageEditText.removeCallbacks(hideKeyboardRunnable);
            messageEditText.postDelayed(hideKeyboardRunnable, 300);

            uploadComment(comment, position, message, pendingAttachments);
        }catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    private void uploadComment(final JSONObject comment, final int position, final String message, final List<AvatarItem> pendingAttachments) {
        // Runs on the shared single executor and then enqueues the request. A parentCommentId of 0
        // or -1 is sent as a null parentId, and mediaIds is an empty string when there are no
        // attachments.
        CraftApplication.singleExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Object mediaIds = pendingAttachments != null && !pendingAttachments.isEmpty() ? AvatarItem.collectIds(pendingAttachments) : "";
                ApiHelper.post(
                    "/api/secure/forum/thread/comment/create.json",
                    "threadId", threadId,
                    "parentId", parentCommentId > 0 ? Long.valueOf(parentCommentId) : null,
                    "message", message,
                    "mediaIds", mediaIds
                )
                .enqueue(new ApiCallback() {
                    @Override
                    public void onStart(ApiRequest request) {
                    }

                    @Override
                    public void onSuccess(ApiResponse response) {
                        // On success the pending views are cleared, the last check moves forward
                        // if this comment is newer, the row is replaced at its original position,
                        // the activity result is set and the creation is broadcast.
                        SessionManager.rememberSubjectItem(response.getResult());
                        try {
                            commentsAdapter.clearPendingViews(comment);

                            JSONObject newComment = response.getResult();
                            long created = newComment.optLong("created");

                            if (created > lastCommentedTime) {
                                lastCommentedTime = created;
                                SessionManager.getInstance().setForumThreadLastCheck(threadId, created);
                            }

                            commentsAdapter.replaceItem(newComment, position);
                            notifyThreadChanged();

                            BroadcastManagerHelper.triggerCommentCreate(getActivity(), threadId, newComment);
                        } catch(Exception e) {
                            CrashReporter.logException(e);
                        }
                    }

                    @Override
                    public void onError(ApiResponse response) {
                        try {
                            // A failed upload keeps the row and marks it with errorFlag. Tapping
                            // it later offers a retry through showRetryDialog.
                            comment.put("errorFlag",true);
                            commentsAdapter.refreshItem(position);
                        }catch (JSONException e) {
                            CrashReporter.logException(e);
                        }
                    }

                });
            }
        });
    }

    /**
     * Hides the keyboard that was open while typing. It is posted with a delay from postComment.
     */
    private Runnable hideKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            KeyboardUtils.hideKeyboard(messageEditText);
        }
    };

    /**
     * A marginRight of -1 means no margin. Thumbnails use spacingMedium to keep a gap before the
     * next view.
     */
    private LinearLayout.LayoutParams createImageParams(int marginRight) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(insetSize.width, insetSize.height);

        if(marginRight != -1) {
            lp.setMargins(0, 0, marginRight, 0);
        }

        return lp;
    }

    @Override
    public void onFileResult(Uri uri, File file, boolean portrait)
    {
        // Only acts while the modal is open; the picked file is then loaded for cropping.
        if(modalContainer.isOpen()) {
            modalContainer.loadCropImage(file);
        }
    }

    @Override
    public void onImagePickCancelled()
    {
        // A cancelled pick resets the camera only while the modal is still showing.
        if(modalContainer.isOpen()) {
            cameraView.resetCamera(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Opens the camera again once every requested permission is granted.
        if(PermissionUtils.allGranted(grantResults)) {
            openCamera();
        }
    }

    /**
     * This checks/request permissions and opens the custom modal camera view
     */
    public void openCamera()
    {
        // The permission request runs first, and the modal only appears once all permissions are
        // granted. Its preview grows out of the placeholder tile, and hiding it pauses the camera
        // and moves focus back to the root.
        PermissionUtils.requestCameraPermission(getActivity(), new ValueCallback<MultiplePermissionsReport>() {
            @Override
            public void onResult(MultiplePermissionsReport value) {
                if (value.areAllPermissionsGranted()) {
                    modalContainer.setVisibility(View.VISIBLE);

                    modalContainer.showPreview(cameraPlaceholder, cameraView, new ModalContainerView.PreviewListener() {
                        @Override
                        public void onHidden() {
                            KeyboardUtils.hideKeyboard(getActivity().getWindow().getCurrentFocus());
                            rootView.requestFocus();
                            cameraView.hideImagePreview();
                            cameraView.onPauseHook();
                        }

                        @Override
                        public void onHiddenWithImage(CustomImageView previewView) {
                            cameraView.resetCamera(true);
                        }
                    }, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeModal();
                        }
                    });
                }
            }
        });
    }


    /**
     * This hides the modal container
     */
    private void hideCameraModal()
    {
        // Unlike closeModal, this leaves the attachment bar and the camera button as they are. It
        // closes the preview of a comment's media.
        modalContainer.hidePreview(new ModalContainerView.PreviewListener() {
            @Override
            public void onHidden() {
            }

            @Override
            public void onHiddenWithImage(CustomImageView previewView) {
                modalContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * This hides the modal container and collapses the attachments bar when there are no attachments
     */
    public void closeModal()
    {
        // After the preview is hidden, the attachment bar collapses when it is expanded but holds
        // nothing, and the camera button returns after that. Otherwise the camera button is hidden
        // because the bar now holds attachments.
        modalContainer.hidePreview(new ModalContainerView.PreviewListener() {
            @Override
            public void onHidden() {
            }

            @Override
            public void onHiddenWithImage(CustomImageView previewView) {
                modalContainer.setVisibility(View.GONE);

                // Example: the camera was opened with no attachments, so the bar height is
                // imagesContainerHeight and the list is empty, so it collapses. If the bar is
                // already at height 0, the camera button is hidden instead.
                if(attachments.size() <= 0 && imagesContainerLayout.getLayoutParams().height > 0) {
                    ViewAnimations.animateHeight(imagesContainerLayout, imagesContainerHeight, 0, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            showCameraButton();
                        }
                    });
                }else{
                    hideCameraButton();
                }
            }
        });
    }

    /**
     * Builds the delete action for one attachment preview. It closes the preview, asks for
     * confirmation, requests deletion of the uploaded media and shrinks the thumbnail to zero
     * width before removing it.
     */
    private View.OnClickListener createRemoveAttachmentListener(final CustomImageView attachmentView, final AvatarItem item) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modalContainer.hidePreview(new ModalContainerView.PreviewListener() {
                    @Override
                    public void onHidden() {

                    }

                    @Override
                    public void onHiddenWithImage(CustomImageView previewView) {
                        DialogHelper.showConfirmResource(
                            getActivity(),
                            R.string.delete_media_confirm_message,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The click listener is cleared at once so the shrinking
                                    // thumbnail cannot open another preview.
                                    attachmentView.setOnClickListener(null);
                                    ApiService.startDeleteMedia(getActivity(), item.id);
                                    notifyThreadChanged();
                                    ViewAnimations.animateWidth(attachmentView, attachmentView.getWidth(), 0, new AnimatorListenerAdapter() {
                                        // Removal runs on both cancel and end, so the item leaves
                                        // the list even when the animation is interrupted.
                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                            removeAttachment();
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            removeAttachment();
                                        }

                                        private void removeAttachment() {
                                            attachments.remove(item);
                                            imageListContainer.removeView(attachmentView);

                                            // When the last attachment is removed, the bar
                                            // collapses, the camera button returns, and the send
                                            // button hides if the text is empty too.
                                            if(attachments.isEmpty()) {
                                                showCameraButton();

                                                ViewAnimations.animateHeight(imagesContainerLayout, imagesContainerHeight, 0, null);

                                                if(TextUtils.isEmpty(messageEditText.getText())) {
                                                    hideSendButton();
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        );
                    }
                });
            }
        };
    }

    @Override
    public ModalContainerView getModalView()
    {
        return modalContainer;
    }

    @Override
    public void onPause() {
        // Read by clearNotifications, scrollCommentsBy and the push handler to avoid acting while
        // the screen is in the background.
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Every resume clears this thread's notifications, reattaches the keyboard listener and
        // reports a view to the server.
        clearNotifications();
        registerLayoutListener();
        markThreadViewed();
    }

    public void markThreadViewed()
    {
        // The view report runs synchronously on the shared executor with the thread id and privacy
        // flag. Failures are only logged.
        CraftApplication.singleExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    ApiHelper.getUnsecured(
                            "/api/secure/forum/thread/view.json",
                            "threadId",
                            threadId,
                            "isPrivate",
                            thread.optBoolean("isPrivate", false)
                    ).execute();
                }catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }
        });
    }

    /**
     * Clears the notifications of this thread while the fragment is not paused
     */
    private void clearNotifications()
    {
        // Skipped for an unknown thread id (0 or less) or while paused.
        if(threadId > 0 && !paused) {
            NotificationHelper.cancelForumThreadNotification(getContext(), threadId);
        }
    }

    /**
     * Files from the capture path carry no bitmap, and the fixed orientation value 2 is passed on
     * to the upload.
     */
    private void addAttachment(File file, Uri uri, Bitmap bitmap) {
        addAttachmentWithUpload(file, uri, bitmap, 2);
    }

    /**
     * Adds the thumbnail and list entry first, closes the modal, then uploads on the shared
     * executor and reports progress on the thumbnail. On success the item gets the server JSON and
     * the thumbnail reloads from it.
     */
    private void addAttachmentWithUpload(final File file, Uri uri, Bitmap bitmap, final int exifOrientation) {
        final CustomImageView imageView = new CustomImageView(getActivity());
        final AvatarItem item;
        final boolean animate;

        // With a bitmap the thumbnail shows at once and progress updates apply directly. With only
        // a URI, the image loads at thumbnail size and progress updates are spaced out through the
        // handler.
        if(bitmap != null) {
            animate = true;
            imageView.setBitmap(bitmap);
        }else {
            animate = false;
            imageView.loadUri(uri).setOverrideSize(insetSize.width, insetSize.height).loadWithoutCallback();
        }

        item = new AvatarItem(imageView);

        // The item joins the list before the upload finishes, so the send button and a send can
        // already include it while the upload is running.
        attachments.add(item);

        closeModal();
        //start uploading to server
        imageView.showProgress();
        imageView.setProgress(0);

        // Main-thread handler for the delayed progress updates. All of its pending updates are
        // dropped when the upload ends.
        final Handler handler = new Handler(Looper.getMainLooper());

        setupAttachmentView(imageView, item);

        CraftApplication.singleExecutor.execute(new Runnable() {
            @Override
            public void run () {
                try {
                    ApiResponse response = ApiHelper.uploadFile(file, exifOrientation, new ProgressListenerAdapter() {
                        int progressStep = 0;
                        long lastUpdate = 0;

                        @Override
                        public void onPercent (final int percent) {
                            // Spaces queued progress updates about 50 ms apart. The first update
                            // has step 0, and lastUpdate is 0, so the delay comes out negative and
                            // becomes 0. If the next update comes 20 ms later, step 1 gives 50 −
                            // 20 = 30 ms. Each delayed update decrements the step when it runs, so
                            // a backlog shrinks as it drains.
                            runOnUiThread(() -> {
                                long updateTime = System.currentTimeMillis();
                                int progressDelay = (progressStep++) * 50;
                                long progressDelayTime = (progressDelay - (updateTime - lastUpdate));
                                if (progressDelayTime > progressDelay || progressDelayTime < 0) {
                                    progressDelayTime = 0;
                                }
                                lastUpdate = updateTime;

                                if (!animate) {
                                    handler.postDelayed(() -> {
                                        imageView.setProgress(percent);
                                        --progressStep;
                                    }, progressDelayTime);
                                } else {
                                    imageView.setProgress(percent);
                                }
                            });
                        }
                    }).execute();

                    // A missing result is skipped silently. The view is reloaded only while the
                    // fragment is still attached to an activity.
                    if (response.getFailure() == null) {
                        final JSONObject result = response.getResult();

                        if(result != null) {
                            notifyThreadChanged();
                            item.setData(result);
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Videos load from their own JSON, while images load at
                                        // the thumbnail size.
                                        if (result.optBoolean("isVideo", false)) {
                                            imageView.loadJson(result).loadWithoutCallback();
                                        } else {
                                            // load the uploaded image in the inset size
                                            imageView.loadJson(result, insetSize.width, insetSize.height).loadWithoutCallback();
                                        }
                                    }
                                });
                            }
                        }

                    } else {
                        runOnUiThread(() ->
                            DialogHelper.showResponseError(getActivity(), response.getFailure())
                        );
                    }

                    // Runs after success or failure, so no queued progress update can show after
                    // the progress indicator is hidden.
                    runOnUiThread(() -> {
                        handler.removeCallbacksAndMessages(null);
                        imageView.hideProgress();
                    });
                } catch (Exception e) {
                    // An exception during the upload shows its message, and the thumbnail keeps
                    // its progress indicator.
                    runOnUiThread(() -> DialogHelper.showCharSequenceMessage(getActivity(), e.getLocalizedMessage()));
                }
            }
        });
    }

    /**
     * The click opens a preview only once the item has server JSON. Videos loop in the preview,
     * the delete control removes the attachment, and closing goes through closeModal.
     */
    private void setupAttachmentView(final CustomImageView attachmentView, final AvatarItem item) {
        attachmentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View.OnClickListener deleteListener = createRemoveAttachmentListener(attachmentView, item);
                if(item.json != null) {
                    final boolean isVideo = item.json.optBoolean("isVideo");
                    modalContainer.loadMediaObject(item.json, cameraSize, attachmentView.getDrawable());
                    modalContainer.showPreview(attachmentView, null, new ModalContainerView.PreviewListener() {
                        @Override
                        public void onHidden() {

                        }

                        @Override
                        public void onHiddenWithImage(CustomImageView previewView) {
                            if(isVideo) {
                                previewView.setVideoLoop(true);
                                previewView.play();
                            }
                        }
                    }, deleteListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeModal();
                        }
                    });
                }
            }
        });

        // The view is inserted at childCount − 1, just before the placeholder tile. For example,
        // with two thumbnails and the tile, the new one goes to index 2 and the tile moves to 3.
        attachmentView.setLayoutParams(createImageParams(spacingMedium));

        // add before camera placeholder
        imageListContainer.addView(attachmentView, imageListContainer.getChildCount() - 1);
    }

    private void showSendButton()
    {
        // Only acts on a change. Any running animation on the button is cancelled with its
        // listener, so a stale end callback from an earlier hide cannot undo this show.
        if(!sendButtonVisible) {
            sendButtonVisible = true;

            sendButton.animate().setListener(null).cancel();

            ViewAnimations.animateAlpha(sendButton, 200, 1f, 0f, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    sendButton.animate().setListener(null);
                    sendButtonFeedback.setVisibility(View.VISIBLE);
                    // The avatar leaves the bar only after the fade finishes, so the send button
                    // takes its place, and the camera button is hidden because text or media is
                    // waiting to be sent.
                    commentsBarAvatar.setVisibility(View.GONE);
                }
            });

            hideCameraButton();
        }
    }

    private void hideSendButton()
    {
        if(sendButtonVisible) {
            sendButtonVisible = false;

            // The avatar comes back at once, while the send button and its touch area are hidden
            // only when the fade ends.
            commentsBarAvatar.setVisibility(View.VISIBLE);
            sendButton.animate().setListener(null).cancel();

            ViewAnimations.animateAlpha(sendButton, 200, 0f, 1f, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    sendButton.animate().setListener(null);
                    sendButton.setVisibility(View.GONE);
                    sendButtonFeedback.setVisibility(View.GONE);
                }
            });

            showCameraButton();
        }
    }

    private void showCameraButton()
    {
        // Goes through the single-threaded executor so fade in and fade out requests reach the UI
        // thread in the order they were made.
        animationExecutor.submit(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewAnimations.fadeIn(cameraButton);
                    }
                });
            }
        });
    }

    private void hideCameraButton()
    {
        animationExecutor.submit(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewAnimations.fadeOutIfVisible(cameraButton);
                    }
                });
            }
        });
    }

    /**
     * Called once the attachment bar has collapsed and its thumbnails are gone, so the send
     * continues with the captured list.
     */
    private interface PendingSendCallback {
        void onReady();
    }

    private void clearAttachments(final PendingSendCallback callback) {
        // Does nothing, and never calls back, when the list is empty. submitComment only uses it
        // when there are attachments.
        if(attachments.size() > 0) {
            ViewAnimations.animateHeight(imagesContainerLayout, imagesContainerHeight, 0, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Removes the first attachments.size() children. This relies on every
                    // thumbnail coming before the placeholder tile, which stays in the row.
                    imageListContainer.removeViews(0, attachments.size());
                    showCameraButton();
                    attachments = new ArrayList<AvatarItem>();
                    if(callback != null) {
                        callback.onReady();
                    }
                }
            });
        }
    }

    @Override
    public boolean handleBackPress()
    {
        // Back first closes an open modal and consumes the press. Otherwise the base class
        // decides.
        if(modalContainer.isOpen()) {
            closeModal();
            return true;
        }
        return super.handleBackPress();
    }

    private CustomCameraView.CustomCameraViewListener cameraListener = new CustomCameraView.CustomCameraViewListener() {
        @Override
        public void onCancelled() {
            closeModal();
        }

        @Override
        public void onCaptureHandle(final CustomCameraView.PictureCaptureCallback captureCallback) {
            // A capture waits for the image to be saved without error and then adds the saved file
            // as an attachment without a bitmap. The send button shows right away, while the file
            // is still being saved.
            captureCallback.addCallback(new LoadFailureCallback() {
                @Override
                public void onLoadFailed(CustomCameraView.ImageSaveTask saveTask, CustomCameraView.PictureBitmapTask bitmapTask, Throwable error) {
                    if(error == null) {
                        //image saved successfully
                        saveTask.addListener(new ImageLoadCallback() {
                            @Override
                            public void onImageLoaded(File file, Uri uri, Bitmap bitmap, boolean imagePreview, Exception error, long callDelay) {
                                addAttachment(file, uri, null);
                            }
                        });
                    }
                }
            });

            showSendButton();
        }

        @Override
        public void onImageConfirmed(File file, Uri uri, Bitmap bitmap, int width, int height, int orientation) {
            addAttachmentWithUpload(file, uri, bitmap, orientation);
            showSendButton();
        }

        @Override
        public void onCameraError(Exception e) {

        }
    };

    /**
     * Previews a media item of a comment, growing from the tapped image. Videos loop, and closing
     * uses hideCameraModal so the attachment bar is left alone.
     */
    private void showMediaPreview(JSONObject data, CustomImageView imageView) {
        final boolean isVideo = data.optBoolean("isVideo", false);
        modalContainer.loadMediaObject(data, cameraSize, imageView.getDrawable());
        modalContainer.showPreview(imageView, null, new ModalContainerView.PreviewListener() {
            @Override
            public void onHidden() {

            }

            @Override
            public void onHiddenWithImage(CustomImageView previewView) {
                KeyboardUtils.hideKeyboard(getActivity().getWindow().getCurrentFocus());
                if(isVideo) {
                    previewView.setVideoLoop(true);
                    previewView.play();
                }
            }
        }, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCameraModal();
            }
        });
    }

    public void scrollCommentsBy(final int dy) {
        // Ignored while paused so a layout change in the background does not move the list.
        if(!paused) {
            recyclerView.scrollBy(0, dy);
        }
    }

    /**
     * Called by the keyboard listener when the root grows again; it does nothing here.
     */
    public void onKeyboardHidden() {

    }

    /**
     * Tells the keyboard apart from smaller layout changes by a root-height change over 150 px.
     * For example, a drop from 1800 to 1100 scrolls the list by 700 and marks the keyboard
     * visible, and a rise back marks it hidden.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if(rootView != null) {
                int rootHeight = rootView.getHeight();
                int difference = Math.abs(rootHeight - lastRootHeight);

                if(lastRootHeight != 0 && difference > 150) {
                    if(lastRootHeight > rootHeight) {
                        scrollCommentsBy(difference);
                        keyboardVisible = true;
                    }else if(lastRootHeight < rootHeight) {
                        onKeyboardHidden();
                        keyboardVisible = false;
                    }
                }

                lastRootHeight = rootHeight;
            } // if view not found there is nothing to do
        }
    };

    BroadcastReceiver commentEventReceiver = new BroadcastManagerHelper.ActionReceiver() {
        // The snackbar's action scrolls to the bottom after 300 ms, dropping any scroll that is
        // already queued.
        private View.OnClickListener seeCommentListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.removeCallbacks(scrollToBottomRunnable);
                recyclerView.postDelayed(scrollToBottomRunnable, 300);
            }
        };

        // When the thread's subject is a craft item, its id is added to the known craft items on
        // every comment event for this thread.
        private void rememberCraftItem()
        {
            if(isSubjectType("craft_item")) {
                SessionManager.addKnownCraftItemId(threadSubject.optLong("id"));
            }
        }

        @Override
        public void onCommentCreate(long threadId, final JSONObject comment) {
            if(ForumThreadCommentsListFragment.this.threadId == threadId) {
                rememberCraftItem();

                // Only replies shown while the top-level list is open are handled here, by
                // updating their parent's subcomment data. Other created comments are left alone.
                long parentId = comment.optLong("parentId", 0);

                // the comment is a reply while the top level comments are shown
                if(parentCommentId <= 0 && parentId > 0) {
                    commentsAdapter.updateSubComments(comment, parentId, false);
                }
            }
        }

        @Override
        public void onCommentUpdate(long threadId, final JSONObject comment) {
            if(ForumThreadCommentsListFragment.this.threadId == threadId) {
                rememberCraftItem();

                // Example: in the top-level list (parentCommentId 0), a reply to 5 updates comment
                // 5's subcomments. In the replies of 5, a comment with parentId 5 is updated in
                // place. In the replies of 5, a reply to 9 is ignored.
                long parentId = comment.optLong("parentId", 0);

                // the comment is a reply while the top level comments are shown
                if(parentCommentId <= 0 && parentId > 0) {
                    commentsAdapter.updateSubComments(comment, parentId, false);
                }else if(parentId <= 0 || (parentId > 0 && parentId == parentCommentId)) {
                    commentsAdapter.updateCommentOrSubComment(comment, false, parentCommentId > 0);
                }
            }
        }

        @Override
        public void onCommentDelete(long threadId, JSONObject comment) {
            if(ForumThreadCommentsListFragment.this.threadId == threadId) {
                rememberCraftItem();

                long parentId = comment.optLong("parentId", 0);

                // The same routing as updates. Replies in the top-level list update their parent
                // as removals, and comments that belong to the shown level are removed by id.
                if(parentCommentId <= 0 && parentId > 0) {
                    commentsAdapter.updateSubComments(comment, parentId, true);
                }else if(parentId <= 0 || (parentId > 0 && parentId == parentCommentId)) {
                    commentsAdapter.removeCommentById(comment.optLong("id"));
                }
            }
        }

        @Override
        public void onForumComment(Intent intent) {
            try {
                // Pushed comments for other threads are ignored. A missing or malformed comment
                // extra throws and skips the rest of the handler through the catch.
                long commentThreadId = intent.getLongExtra("forumThreadId", -1);
                String collapseKey = intent.getStringExtra("collapseKey");

                if (ForumThreadCommentsListFragment.this.threadId == commentThreadId) {
                    JSONObject comment;
                    String commentJson = intent.getStringExtra("forumThreadComment");
                    comment = new JSONObject(commentJson);
                    long parentId = comment.optLong("parentId", 0);

                    // When the list is at the bottom and in the foreground, it follows the new
                    // comment. Otherwise a snackbar names the sender and offers to jump there.
                    if (commentsAdapter.isAtBottom() && !paused) {
                        // scroll to the new comment after a small delay
                        recyclerView.removeCallbacks(scrollToBottomRunnable);
                        recyclerView.postDelayed(scrollToBottomRunnable, 300);
                    } else {
                        JSONObject fromUser = comment.optJSONObject("user");
                        if (fromUser != null) {
                            Snackbar snackbar = Snackbar.make(snackbarContainer, StringResources.getString(R.string.new_message_from, fromUser.optString("username")), Snackbar.LENGTH_LONG);
                            snackbar.setAction(R.string.see_comment, seeCommentListener);
                            snackbar.show();
                        }
                    }

                    // Replies join their parent's subcomments, and top-level comments are appended
                    // as a new row.
                    if (parentId > 0) {
                        commentsAdapter.addSubComment(comment, parentId);
                    } else {
                        commentsAdapter.addPendingComment(comment, null);
                    }

                    // remember the time of the newest comment as last check
                    if (comment != null) {
                        // The newest comment's time becomes the stored last check. threadId here
                        // is the fragment's field, since this method has no parameter of that
                        // name.
                        lastCommentedTime = comment.optLong("created");
                        SessionManager.getInstance().setForumThreadLastCheck(threadId, lastCommentedTime);
                    }

                    // The push is treated as seen: its notification is marked read, local
                    // notifications are cleared, the unread thread count is refreshed and the view
                    // is reported.
                    markNotificationRead(collapseKey);
                    clearNotifications();
                    BroadcastManagerHelper.triggerUnreadForumThreadsIfCounted(getContext(), threadId);
                    markThreadViewed();
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }

        @Override
        public void onForumThreadUpdate(Intent intent, long threadId) {
            try {
                if(threadId == ForumThreadCommentsListFragment.this.threadId) {
                    String threadJson = intent.getStringExtra("forumThread");
                    final JSONObject newThread = new JSONObject(threadJson);
                    final JSONObject oldThread = ForumThreadCommentsListFragment.this.thread;
                    // The toolbar title changes only when the title text differs.
                    if(!newThread.optString("title").equals(oldThread.optString("title"))) {
                        //title updated, update toolbar title
                        ((BaseActivity) getActivity()).setToolbarTitle(newThread.optString("title"));
                    }

                    // The new thread replaces the old object and gets forumId again, since the
                    // broadcast copy is rebuilt from JSON.
                    ForumThreadCommentsListFragment.this.thread = newThread;
                    thread.put("forumId", forumId);

                    commentsAdapter.updateThreadHeader(thread, true);
                    // force the header row to rebind
                    commentsAdapter.notifyItemChanged(0);
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }
    };

    /**
     * Scrolls to the bottom when there are unseen comments below
     */
    private Runnable scrollToBottomRunnable = new Runnable() {
        @Override
        public void run() {
            // Scrolls only when the adapter reports unseen items below the visible ones.
            if(commentsAdapter.hasUnseenItemsBelow()) {
                commentsAdapter.scrollToBottom();
            }
        }
    };

    /**
     * Set by the keyboard layout listener from root height changes.
     */
    private boolean keyboardVisible = false;

    public void showCommentActions(final JSONObject comment, final UserAvatarImageView avatarView) {
        final String likeText = StringResources.getString(R.string.add_a_reaction);
        final String reportText = StringResources.getString(R.string.flag_as_inappropriate);
        final String copyText = StringResources.getString(R.string.copy_to_clipboard);
        final String openUserProfileText = StringResources.getString(R.string.open_user_profile);
        final String[] options;
        final JSONObject commentUser = comment.optJSONObject("user");

        // The comment's owner gets reaction and copy. Others get reaction, flag and copy, plus
        // profile when the comment has a user object. For example, a foreign comment without
        // "user" shows three options.
        if(JsonUtils.isOwner(comment, SessionManager.getInstance().getUser())) {
            options = new String[] {
                    likeText,
                    copyText
            };
        }else if(commentUser != null) {
            options = new String[] {
                    likeText,
                    reportText,
                    copyText,
                    openUserProfileText
            };
        }else {
            options = new String[] {
                    likeText,
                    reportText,
                    copyText
            };
        }

        // The chosen action is found by comparing the picked label rather than by index, because
        // the option lists differ in length and order.
        DialogHelper.showItemsDialog(getContext(), null, (dialog, which) -> {
            if(likeText.equals(options[which])) {
                showEmojiPicker(comment);
            }else if(reportText.equals(options[which])) {
                runAfterLogin(new Runnable() {
                    @Override
                    public void run() {
                        ApiHelper.getUnsecured("/api/secure/forum/thread/comment/flag.json", "commentId", comment.optLong("id")).enqueue(new ContextApiCallback() {
                            @Override
                            public void onSuccess(ApiResponse response) {
                                ToastUtils.showToastResource(getContext(), R.string.flagged);
                            }
                        });
                    }
                });
            }else if(copyText.equals(options[which])) {
                DeviceUtils2.copyToClipboard(getActivity(), comment.optString("message"));
                ToastUtils.showToastResource(getActivity(), R.string.copied_to_clipboard);
            }else if(openUserProfileText.equals(options[which])) {
                // With an avatar view the profile opens with a transition from it; otherwise the
                // profile screen starts plainly.
                if (avatarView != null) {
                    IntentLauncher.openUserProfile(getActivity(), commentUser, avatarView.getWidth(), avatarView);
                }else {
                    UserProfileActivity.start(getActivity(), commentUser);
                }
            }
        }, options);
    }

    /**
     * Marks the notification with this collapse key as read for the current user and broadcasts
     * the unread count returned by the server. Errors are ignored.
     */
    public void markNotificationRead(String collapseKey) {
        ApiHelper.getUnsecured("/api/secure/notification/read.json",
                "userId", SessionManager.getInstance().getUserId(),
                "collapseKey", collapseKey
        )
        .enqueue(new ContextApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    JSONObject result = response.getResult();
                    if(result != null) {
                        int count = result.optInt("unreadCount");
                        BroadcastManagerHelper.triggerUnreadNotificationsCount(getActivity(), count);
                    }
                }catch(Exception e) {
                    CrashReporter.logException(e);
                }
            }

            @Override
            public void onError(ApiResponse response) {

            }
        });
    }

    private void showRetryDialog(final JSONObject data, final int position) {
        DialogHelper.showItemsDialog(getActivity(), null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is Retry and index 1 is Delete, following the order of the labels passed
                // below. Retry clears the error flag, refreshes the row and uploads again with the
                // attachments remembered for this exact comment object.
                if(which == 0) {
                    try {
                        data.put("errorFlag", false);
                        commentsAdapter.refreshItem(position);
                    }catch (JSONException e) {
                        CrashReporter.logException(e);

                    }
                    uploadComment(data, position, data.optString("message"), commentAttachments.get(data));
                }else if(which == 1) {
                    commentsAdapter.removeItem(position);
                }
            }
        }, StringResources.getString(R.string.retry), StringResources.getString(R.string.delete));
    }

    private void setupEmojiPopup(View view) {
        UiHelper.setupEmojiPopup(getActivity(), view, smileButton, messageEditText);
    }

    private void notifyThreadChanged() {
        // Sets RESULT_OK with the thread id the first time anything changes, so the opening screen
        // can reload that thread.
        if(!resultSent && getActivity() != null) {
            resultSent = true;
            Intent resultIntent = new Intent();
            resultIntent.putExtra("forumThreadId", threadId);
            getActivity().setResult(Activity.RESULT_OK, resultIntent);
        }
    }

    private void refreshComment(JSONObject data, boolean checkDuplicates) {
        // Runs on the UI thread. A thread-type item refreshes the header row at position 0, and a
        // comment is updated where it sits, with replies handled when this is a replies view.
        runOnUiThread(() -> {
            if("forum_thread".equals(data.optString("type"))) {
                commentsAdapter.notifyItemChanged(0);
            }else {
                commentsAdapter.updateCommentOrSubComment(data, checkDuplicates, parentCommentId > 0);
            }
        });
    }

    private void toggleReaction(final JSONObject comment, final String emoji) {
        // Reacts optimistically. The reaction is toggled locally and shown before the request, and
        // on failure the same toggle runs again to undo it. The emoji is also stored on the
        // comment under _currentEmojiReaction.
        final boolean reacted = JsonUtils.toggleReaction(comment, SessionManager.getInstance().getUserIdValue(), emoji);
        // store the current user reaction type on the comment
        try {
            comment.put("_currentEmojiReaction", emoji);
        }catch (Exception e) {
            CrashReporter.logException(e);
        }

        refreshComment(comment, false);

        CraftApplication.singleExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    ApiResponse response = ApiHelper.reactTo(comment, emoji, reacted).execute();

                    if(response.getFailure() == null) {
                        JSONObject newItem = response.getResult();

                        // The row is refreshed only when the server's reactions changed the
                        // comment. Thread reactions are also broadcast so other screens showing
                        // the thread update.
                        if(JsonUtils.setReactions(comment, newItem, emoji)) {
                            runOnUiThread(() -> refreshComment(comment, false));
                        }

                        if("forum_thread".equals(comment.optString("type"))) {
                            BroadcastManagerHelper.triggerForumThreadReaction(getContext(), threadId, newItem, emoji);
                        }
                    }else{
                        runOnUiThread(() -> {
                            // Toggling a second time reverses the optimistic change. An error
                            // response also shows the failure, while an exception is only logged.
                            JsonUtils.toggleReaction(comment, SessionManager.getInstance().getUserIdValue(), emoji);
                            refreshComment(comment, false);
                            DialogHelper.showResponseError(getActivity(), response.getFailure());
                        });
                    }
                }catch (Exception e) {
                    CrashReporter.logException(e);
                    runOnUiThread(() -> {
                        JsonUtils.toggleReaction(comment, SessionManager.getInstance().getUserIdValue(), emoji);
                        refreshComment(comment, false);
                    });
                }
            }
        });
    }

    private void showEmojiPicker(final JSONObject comment) {
        // The listener is replaced on each call, so the picker always reacts for the comment it
        // was last opened for.
        emojiPicker.setEmojiconListener(new EmojiconGridView.EmojiSelectListener() {
            @Override
            public void onEmojiSelected(final Emojicon emojicon) {
                emojiPicker.dismiss();
                runAfterLogin(new Runnable() {
                    @Override
                    public void run() {
                        final String emoji = emojicon.getEmoji();

                        // prevent double reacting to the same emoji
                        if(!JsonUtils.hasReaction(comment, SessionManager.getInstance().getUserIdValue(), emoji)) {
                            toggleReaction(comment, emoji);
                        }
                    }
                });
            }
        });
        emojiPicker.show();
    }

    @Override
    public void onUserVisible(boolean visible) {
        // When the fragment becomes visible, every row is rebound and the modal preview lays out
        // again.
        commentsAdapter.notifyDataSetChanged();
        modalContainer.refreshPreviewLayout();
    }

    private void unregisterLayoutListener() {
        // Removes the keyboard listener only when it was added, and clears the flag so the next
        // resume adds it again.
        if(layoutListenerAttached) {
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
            layoutListenerAttached = false;
        }
    }

    private void registerLayoutListener() {
        // Needs the root view, so calls made before onCreateView do nothing.
        if(rootView != null && !layoutListenerAttached) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
            layoutListenerAttached = true;
        }
    }

    @Override
    public void onStop() {
        // The keyboard listener is detached while stopped and attached again in onResume.
        unregisterLayoutListener();
        super.onStop();
    }
}
