/*
 * Shows the actions for a forum comment: add an emoji reaction, flag it, or copy its text.
 * showActions opens an item dialog whose choice is matched by label, so the owner's shorter list
 * needs no index shift. A reaction is toggled on the CommentView at once and then sent to the
 * server on the shared single-thread executor. If that request fails, the reaction is toggled back
 * on the UI thread.
 */
package com.garralix.android.views.collections;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.emojicon.EmojiconGridView;
import com.garralix.android.emojicon.emoji.Emojicon;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.views.EmojiconDialog;
import com.garralix.android.views.components.CommentView;

import org.json.JSONObject;

public class CommentActionsMenu {

    private Activity activity;
    private long userId;
    
    private EmojiconDialog emojiDialog;

    public CommentActionsMenu(Fragment fragment) {
        emojiDialog = new EmojiconDialog(fragment.getContext());
        activity = fragment.getActivity();
        // The user id is read once here; every reaction this menu makes later uses this value.
        userId = SessionManager.getInstance().getUserIdValue();
    }

    public void showActions(JSONObject comment, CommentView view) {
        showMenu(comment, view);
    }

    private void showMenu(JSONObject comment, CommentView view) {
        final String addReactionLabel = StringResources.getString(R.string.add_a_reaction);
        final String flagLabel = StringResources.getString(R.string.flag_as_inappropriate);
        final String copyLabel = StringResources.getString(R.string.copy_to_clipboard);

        // The user's own comments cannot be flagged
        final String labels[] = JsonUtils.isOwner(comment, SessionManager.getInstance().getUser()) ?
                new String[] {addReactionLabel, copyLabel} :
                new String[] {addReactionLabel, flagLabel, copyLabel};

        // Choices are compared by label text, not by index, because the owner's list has two
        // entries and everyone else's has three. Example: index 1 is copy for the owner but flag
        // for anyone else.
        DialogHelper.showItemsDialog(getContext(), null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (addReactionLabel.equals(labels[which])) {
                    showEmojiPicker(comment, view);
                } else if (flagLabel.equals(labels[which])) {
                    // Flagging sends the comment's id; only a successful response shows the
                    // flagged toast.
                    ApiHelper.getUnsecured("/api/secure/forum/thread/comment/flag.json", "commentId", comment.optLong("id"))
                            .enqueue(new ContextApiCallback() {
                                @Override
                                public void onSuccess(ApiResponse response) {
                                    ToastUtils.showToastResource(CommentActionsMenu.this.getContext(), R.string.flagged);
                                }
                            });
                } else if (copyLabel.equals(labels[which])) {
                    // Copies the comment's message field; a missing field copies an empty string.
                    DeviceUtils2.copyToClipboard(getActivity(), comment.optString("message"));
                    ToastUtils.showToastResource(getActivity(), R.string.copied_to_clipboard);
                }

            }
        }, labels);
    }

    public void showEmojiPicker(JSONObject comment, CommentView commentView) {
        // The listener is bound to this comment and view, so the picked emoji goes to the comment
        // the menu was opened for.
        emojiDialog.setEmojiconListener(new EmojiconGridView.EmojiSelectListener() {
            @Override
            public void onEmojiSelected(Emojicon emojicon) {
                emojiDialog.dismiss();
                String reaction = emojicon.getEmoji();
                
                // Picking an emoji the user has already given this comment does nothing, so the
                // picker only ever adds.
                if (!JsonUtils.hasReaction(comment, userId, reaction)) {
                    addReaction(comment, reaction, commentView);
                }
            }
        });
        emojiDialog.show();
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addReaction(JSONObject comment, String emoji, CommentView commentView) {
        // Applied optimistically; applying the same reaction again reverts it on failure
        boolean add = commentView.applyReaction(emoji, userId);

        CraftApplication.singleExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // loadResponse blocks, which is why it runs on the executor rather than on the
                    // UI thread.
                    ApiResponse response = ApiHelper.reactTo(comment, emoji, add).loadResponse();

                    if (response.getFailure() == null) {
                        // On success the result is read but not used; the view already shows the
                        // change.
                        response.getResult();
                    } else {
                        // No UI work is done when there is no activity.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Applying the same emoji again undoes the optimistic toggle,
                                    // and then the failure is shown.
                                    commentView.applyReaction(emoji, userId);
                                    DialogHelper.showResponseError(getActivity(), response.getFailure());
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any exception is logged and the toggle is undone, without an error dialog.
                    CrashReporter.logException(e);

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                commentView.applyReaction(emoji, userId);
                            }
                        });
                    }
                }
            }
        });
    }
}
