/*
 * Shows a collection's entries as a feed, with each entry's comment thread requested alongside it.
 * Each "collection_item" row embeds a craft item card above a preview of its comments. Rows still
 * waiting to sync are appended at the end under their own header. Rows are JSON objects in the
 * inherited items list; getItemViewType picks the row kind from each object's "type", and
 * createItemViewHolder builds the matching holder. Taps inside a row go to a
 * CollectionItemListener set through setListener, along with the row's JSON and position. onResume
 * rebuilds the pending-sync tail, and reloadByThreadId swaps one row for a freshly fetched copy.
 */
package com.garralix.android.views.adapters;

import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.StringResources;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StringUtils;
import com.garralix.android.util.UserAvatarUtils;
import com.garralix.android.views.cards.BaseExploreHolder;
import com.garralix.android.views.cards.CraftItemViewHolder;
import com.garralix.android.views.cards.MyCraftsHeaderHolder;
import com.garralix.android.views.components.CommentView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.HorizontalImageListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends the craft item list, so folderId and collection come from the parent; this class
 * replaces the request, the view types and the row holder.
 */
public class CollectionFeedAdapter extends CraftItemListAdapter {

    /**
     * Half an inset in pixels, read once in the constructor and used as the top and bottom margin
     * of each comment row.
     */
    private int spacingPx = 0;
    /**
     * The pending-sync rows that onResume appended last time, kept so the next onResume can remove
     * exactly these objects before appending a fresh set.
     */
    private List<JSONObject> pendingItems = new ArrayList<>();
    /**
     * Header row placed above pendingItems, or null when no pending rows were appended.
     */
    private JSONObject pendingHeader;
    private CollectionItemListener listener;
    /**
     * Read once when the adapter is built and passed to each comment row as the viewer's id.
     */
    private long userId = SessionManager.getInstance().getUserIdValue();
    private JSONObject currentUser = SessionManager.getInstance().getUser();

    public CollectionFeedAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout, Long collectionId, JSONObject collectionObj) {
        super(recyclerView, swipeRefreshLayout, collectionId, collectionObj);
        spacingPx = AppResources.getDimensionPixelOffset(R.dimen.spacing_inset_half);
    }

    @Override
    public void reload(boolean initial) {
        // Skips the reload while a load is already running, so repeated triggers do not start
        // overlapping requests for the same list.
        if(!loading) {
            super.reload(initial);
        }
    }

    @Override
    public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Only view types 10, 2 and 6 get a holder here; any other type returns null.
        BaseExploreHolder vh = null;
        // Type 10 comes from getItemViewType for "collection_item" rows and inflates the grid
        // layout into the inner holder.
        if(viewType == 10) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_collection_item_grid, parent, false);

            vh = new CollectionItemViewHolder(itemView);
        } else if(viewType == 2) {
            // Type 2 is a plain craft item card with a white background, tagged with a different
            // source string than the parent's card.
            vh = CraftItemViewHolder.create(parent, getHelper(), "collection_item_list_feed");
            vh.itemView.setBackgroundColor(Color.WHITE);
        } else if(viewType == 6) {
            // Type 6 is the section header used for the pending-sync block.
            vh = MyCraftsHeaderHolder.create(parent);
        }

        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        // An empty list, or a position at or past the item count, falls through to the parent's
        // choice.
        int count = getItems().size();
        if(count > 0 && position < count) {
            JSONObject item = getItems().get(position);
            String type = item.optString("type");
            // "collection_item" maps to 10 and "header" to 6, the types createItemViewHolder
            // handles itself; any other or missing "type" is left to the parent.
            if("collection_item".equals(type)) return 10;
            if("header".equals(type)) return 6;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onResume() {
        // The parent's resume runs first, and the pending block is then rebuilt on top of whatever
        // items it left.
        super.onResume();

        //items pending sync are appended under their own header
        getItems().removeAll(pendingItems);
        // The previous pending rows and their header are removed before new ones are added, so a
        // second onResume does not duplicate the block.
        if(pendingHeader != null) {
            getItems().remove(pendingHeader);
            pendingHeader = null;
        }
        // The pending list is queried again on every resume, so items that synced in the meantime
        // drop out. Example: two pending items give a header plus those two rows, three new rows
        // at the end; none gives no header at all.
        pendingItems = SessionManager.getInstance().findItemsPendingFolder(collection);
        if(pendingItems.size() > 0) {
            pendingHeader = MyCraftsHeaderHolder.createHeaderJson(StringResources.getString(R.string.pending_sync));
            getItems().add(pendingHeader);
            getItems().addAll(pendingItems);
        }

        // A full refresh is signalled because rows may have been removed and added at different
        // positions.
        notifyDataSetChanged();
    }

    @Override
    public void onDataParsed(JSONArray data, boolean append) {
        // Only delegates; parsing the response is left to the parent.
        super.onDataParsed(data, append);
    }

    @Override
    public ApiCall createRequest() {
        // Always asks for the first 20 entries of this folder, with their comment threads;
        // folderId is the collection id passed to the constructor.
        return ApiHelper.getUnsecured("/api/secure/collection/item/list-with-threads.json", "size", "20", "folderId", folderId, "start", "0");
    }

    @Override
    public RecyclerView.ItemDecoration createItemDecoration() {
        // No item decoration is supplied for the feed.
        return null;
    }

    public void setListener(CollectionItemListener listener) {
        // The row holders read this field at click time, so rows that are already bound use the
        // new listener without being rebound.
        this.listener = listener;
    }

    /**
     * Refetches the first item whose threadReference id equals threadId and replaces that item in
     * place. Errors and null results leave the item as it was. The item's index is looked up again
     * when the response arrives, and nothing is replaced if the item is no longer in the list.
     */
    public void reloadByThreadId(long threadId) {
        JSONObject item;
        int i = 0;
        int count = items.size();

        for(; i<count; i++) {
            item = items.get(i);

            // Items without a "threadReference" object are skipped.
            JSONObject threadObj = item.optJSONObject("threadReference");
            if(threadObj != null && threadObj.optLong("id") == threadId) {
                // Captured because the loop index may no longer point at this item by the time the
                // response arrives.
                final JSONObject original = item;
                // The entry is fetched by its own "id", not by the thread id.
                ApiHelper.getUnsecured("/api/secure/collection/item/get.json", "collectionItemId", item.optLong("id")).enqueue(new ApiCallback() {
                    @Override
                    public void onStart(ApiRequest apiRequest) {

                    }

                    @Override
                    public void onSuccess(ApiResponse response) {
                        JSONObject updatedObj = response.getResult();
                        int position = items.indexOf(original);
                        if(updatedObj != null && position >= 0) {
                            items.set(position, updatedObj);
                            // Only this row is rebound, so its comment preview is redrawn from the
                            // new threadReference.
                            notifyItemChanged(position);
                        }
                    }

                    @Override
                    public void onError(ApiResponse response) {

                    }
                });


                // Stops at the first match, so each call sends at most one request.
                break;
            }
        }
    }

    /**
     * Callbacks for taps inside a collection entry row; each one receives the row's position as
     * captured when the row was last bound.
     */
    public interface CollectionItemListener {
        void onCommentButtonClick(JSONObject collectionItem, int position);

        /**
         * Receives the tapped user area and avatar views along with the user object; it is only
         * wired for rows whose item has a user.
         */
        void onUserAreaClick(JSONObject collectionItem, JSONObject user, int position, View userArea, CustomImageView avatar);

        /**
         * Fired from a comment's image list; index is the image's place in that list.
         */
        void onMediaClick(JSONObject collectionItem, JSONObject media, CustomImageView imageView, int index, int position);

        /**
         * Fired from the comment row's add-reaction callback.
         */
        void onCommentRowClicked(JSONObject comment, int position, CommentView commentRow);

        void onCommentReactionClicked(JSONObject comment, int position, CommentView commentRow, String reactionType);

        /**
         * Fired by the show-all button, which appears only when the thread's "commentCount"
         * exceeds the number of comments included with the item.
         */
        void onShowAllCommentsClick(JSONObject collectionItem, JSONObject threadRef, int position);

        void onSubCommentClick(JSONObject collectionItem, JSONObject comment, int position, CommentView commentRow);

        void onSubCommentLongClick(JSONObject collectionItem, JSONObject comment, int position, CommentView commentRow);

        /**
         * focusKeyboard is true when the reply placeholder is tapped and false when the comment
         * row's row-click callback fires.
         */
        void onReplyAction(JSONObject comment, JSONObject threadRef, int position, boolean focusKeyboard);
    }

    /**
     * Non-static so that its click handlers can reach the adapter's listener, spacing, viewer id
     * and helper.
     */
    public class CollectionItemViewHolder extends BaseExploreHolder {

        private TextView usernameView;
        private CustomImageView avatarView;
        private RelativeLayout contentLayout;
        private View commentButton;
        private View userArea;
        private FrameLayout subjectContainer;
        private View commentsContainer;
        private LinearLayout commentsList;
        private TextView showAllButton;
        private View separatorView;

        /**
         * Looks up each child view once; the layout must contain all of these ids, since the
         * avatar is used right away.
         */
        public CollectionItemViewHolder(View view) {
            super(view);

            usernameView = (TextView)view.findViewById(R.id.username);
            avatarView = (CustomImageView)view.findViewById(R.id.user_avatar);
            avatarView.removeTouchFeedbackView();
            separatorView = view.findViewById(R.id.separator_comments);
            contentLayout = (RelativeLayout)view.findViewById(R.id.content_layout);
            subjectContainer = (FrameLayout) view.findViewById(R.id.subject_container);
            commentButton = view.findViewById(R.id.btn_comment);
            userArea = view.findViewById(R.id.user_area);
            commentsContainer = view.findViewById(R.id.comments_container);
            commentsList = (LinearLayout)view.findViewById(R.id.comments_list);
            showAllButton = (TextView)view.findViewById(R.id.btn_show_all_comments);
        }

        /**
         * Rebinds every part of a possibly recycled row: avatar and name, the embedded craft item
         * card, the comment preview and all click handlers, each of which captures this item and
         * position.
         */
        @Override
        public void bind(final JSONObject collectionItem, final int position, final OnItemClickListener listener) {
            // Clears the previous row's image before the new avatar loads.
            avatarView.clearAll();
            long createDate = collectionItem.optLong("created");
            if(createDate > 0) {
                String msg = StringResources.getString(R.string.added_time, StringUtils.formatRelativeDateDefault(createDate));
                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append(msg);
            }

            JSONObject user = collectionItem.optJSONObject("user");
            // The avatar is requested at the size set in its layout params; user may be null at
            // this call.
            UserAvatarUtils.loadAvatar(avatarView, user, avatarView.getLayoutParams().width, avatarView.getLayoutParams().height, true);

            if(user != null) {
                String name = user.optString("name");
                usernameView.setText(name);
            } else {
                usernameView.setText("");
            }

            JSONObject subject = collectionItem.optJSONObject("subject");
            // The embedded card is rebuilt on every bind: old views are dropped and a new
            // CraftItemViewHolder is created and added, so nothing from a recycled row's subject
            // remains.
            subjectContainer.removeAllViews();

            // Only "craft_item" subjects get a card; for any other type the container stays empty.
            if("craft_item".equals(subject.optString("type"))) {
                final CraftItemViewHolder holder = CraftItemViewHolder.createWithOwner(subjectContainer, false, getHelper(), "collection_item_list_feed");
                // The embedded card is bound without a listener; clicks are wired on its touch
                // feedback view below, so they report this outer holder.
                holder.bind(subject, position, null);
                subjectContainer.addView(holder.itemView);

                holder.getTouchFeedbackView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cover drawable is saved before the click is handed on.
                        holder.saveCoverDrawable();
                        if(listener != null) {
                            // Here listener is the bind parameter, which shadows the adapter's
                            // field; it reports the whole collection item, not just the subject.
                            listener.onItemClick(collectionItem, position, CollectionItemViewHolder.this);
                        }
                    }
                });

                holder.getTouchFeedbackView().setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The long press is consumed only when an action listener exists;
                        // otherwise it is passed on.
                        if(itemActionListener != null) {
                            itemActionListener.onItemAction(collectionItem, position, CollectionItemViewHolder.this);
                            return true;
                        }

                        return false;
                    }
                });
            }

            JSONObject threadRef = collectionItem.optJSONObject("threadReference");
            if(threadRef != null) {
                // The preview shows the thread's "comments" array, while "commentCount" is the
                // thread's total, which can be larger.
                final JSONArray commentArray = threadRef.optJSONArray("comments");
                int totalCount = threadRef.optInt("commentCount");
                if (commentArray != null) {
                    int displayCount = commentArray.length();
                    int commentViewCount = commentsList.getChildCount();

                    // Loops over the larger of the existing rows and the comments, so spare rows
                    // get hidden. Example: 3 rows left from a recycled bind and 2 comments give 3
                    // passes, rebinding rows 0 and 1 and hiding row 2; 1 row and 3 comments create
                    // rows 1 and 2.
                    int count = commentViewCount > displayCount ? commentViewCount : (displayCount);
                    for (int h = 0; h < count; h++) {
                        CommentView commentRow = null;
                        // A new row is needed only when h is at or past the existing child count;
                        // lower indexes reuse the child already in the list.
                        if (commentViewCount == 0 || (commentViewCount > 0 && h > (commentViewCount - 1))) {
                            commentRow = new CommentView(getContext());
                            // Setup done once, when the row is created: margins from spacingPx and
                            // six thumbnails per image row.
                            commentRow.setVerticalMargins(spacingPx, spacingPx);
                            commentRow.setImageListThumbsPerRow(6);

                            commentsList.addView(commentRow);
                        }

                        if (commentRow == null) commentRow = (CommentView) commentsList.getChildAt(h);

                        // optJSONObject returns null past the end of the array, which is how spare
                        // rows reach the hidden branch.
                        final JSONObject comment = commentArray.optJSONObject(h);
                        if (comment != null) {
                            // userId tells the row who is viewing; taps on its images go to
                            // onMediaClick with this collection item.
                            commentRow.bindComment(comment, null, userId, new HorizontalImageListView.ItemClickListener() {
                                @Override
                                public void onItemClick(JSONObject image, CustomImageView imageView, int index) {
                                    if (CollectionFeedAdapter.this.listener != null) {
                                        CollectionFeedAdapter.this.listener.onMediaClick(collectionItem, image, imageView, index, position);
                                    }
                                }
                            }, true);

                            // Final copy, so that the handlers below can pass the row view.
                            final CommentView rowView = commentRow;
                            commentRow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (CollectionFeedAdapter.this.listener != null) {
                                        CollectionFeedAdapter.this.listener.onSubCommentClick(collectionItem, comment, position, rowView);
                                    }
                                }
                            });

                            commentRow.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    if (CollectionFeedAdapter.this.listener != null) {
                                        CollectionFeedAdapter.this.listener.onSubCommentLongClick(collectionItem, comment, position, rowView);
                                        return true;
                                    }
                                    return false;
                                }
                            });

                            // Tapping the reply placeholder asks for a reply with the keyboard
                            // focused.
                            commentRow.setReplyPlaceholderViewClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (CollectionFeedAdapter.this.listener != null) {
                                        CollectionFeedAdapter.this.listener.onReplyAction(comment, threadRef, position, true);
                                    }
                                }
                            });

                            // Maps the comment view's callbacks onto the adapter listener:
                            // add-reaction goes to onCommentRowClicked, a reaction to
                            // onCommentReactionClicked, and a row click to onReplyAction without
                            // keyboard focus.
                            commentRow.setCommentRowViewListener(new CommentView.CommentRowViewListener() {
                                @Override
                                public void onAddReactionClicked(JSONObject comment, CommentView rowView) {
                                    if (CollectionFeedAdapter.this.listener != null) {
                                        CollectionFeedAdapter.this.listener.onCommentRowClicked(comment, position, rowView);
                                    }
                                }

                                @Override
                                public void onReactionClicked(JSONObject comment, CommentView rowView, String reactionType) {
                                    if (CollectionFeedAdapter.this.listener != null) {
                                        CollectionFeedAdapter.this.listener.onCommentReactionClicked(comment, position, rowView, reactionType);
                                    }
                                }

                                @Override
                                public void onRowClicked(JSONObject comment) {
                                    if (CollectionFeedAdapter.this.listener != null) {
                                        CollectionFeedAdapter.this.listener.onReplyAction(comment, threadRef, position, false);
                                    }
                                }
                            });

                            commentRow.setVisibility(View.VISIBLE);
                        } else {
                            // Rows beyond the comment count stay attached but hidden, ready for a
                            // later bind with more comments.
                            commentRow.setVisibility(View.GONE);
                        }

                        // Runs on every pass with the same values, so the button ends in one
                        // state. Example: commentCount 12 with 3 comments included shows the
                        // button with 12; 3 of 3 hides it.
                        if(totalCount > displayCount) {
                            showAllButton.setText(StringResources.getString(R.string.show_all_comments, totalCount));
                            showAllButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (CollectionFeedAdapter.this.listener != null) {
                                        CollectionFeedAdapter.this.listener.onShowAllCommentsClick(collectionItem, threadRef, position);
                                    }
                                }
                            });

                            showAllButton.setVisibility(View.VISIBLE);
                        } else {
                            showAllButton.setVisibility(View.GONE);
                        }
                    }

                    commentsList.setVisibility(View.VISIBLE);
                    separatorView.setVisibility(View.VISIBLE);
                } else {
                    // A thread without a comments array hides the list, the button and the
                    // separator; the hidden rows stay in commentsList for reuse.
                    commentsList.setVisibility(View.GONE);
                    showAllButton.setVisibility(View.GONE);
                    separatorView.setVisibility(View.GONE);
                }
            } else {
                // No thread at all gives the same hidden state.
                commentsList.setVisibility(View.GONE);
                showAllButton.setVisibility(View.GONE);
                separatorView.setVisibility(View.GONE);
            }

            // Rebound on each bind so the handler reports this row's item and position.
            commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(CollectionFeedAdapter.this.listener != null) {
                        CollectionFeedAdapter.this.listener.onCommentButtonClick(collectionItem, position);
                    }
                }
            });

            if (user != null) {
                userArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (CollectionFeedAdapter.this.listener != null) {
                            CollectionFeedAdapter.this.listener.onUserAreaClick(collectionItem, user, position, userArea, avatarView);
                        }
                    }
                });
            } else {
                // Cleared so that a recycled row does not keep the previous item's user handler.
                userArea.setOnClickListener(null);
            }
        }
    }
}
