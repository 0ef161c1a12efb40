/*
 * Drives a RecyclerView that shows one forum thread's comments, fetched in a single request of
 * pageSize items from the thread comment list endpoint, with an optional thread or subject header,
 * a subscribe switch row, day separators and a "new messages" marker mixed in as synthetic JSON
 * rows. Each fetched comment passes through onItemBound, which decides which separator rows to
 * append before it, and getViewTypeFor maps each row's "type" string to one of the nested holders.
 * Locally posted comments are appended by addPendingComment with their preview views kept in
 * pendingViewsMap until clearPendingViews, and later swapped or removed through
 * updateCommentOrSubComment and updateSubComments. refresh must reset the separator state before
 * the superclass reloads, and reload re-arms the one-time subscribe switch insertion.
 */
package com.garralix.android.views.adapters;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DateUtils;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ItemHelper;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StringUtils;
import com.garralix.android.views.AvatarItem;
import com.garralix.android.views.cards.BaseExploreHolder;
import com.garralix.android.views.cards.CraftItemViewHolder;
import com.garralix.android.views.cards.SubscribeRowHolder;
import com.garralix.android.views.components.CommentView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.HorizontalImageListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentListAdapter extends PagedAdapter {

    /**
     * Number of comments asked for per request; since canLoadMore always returns false this is the
     * whole fetch, and reloadAll raises it to 20000 with nothing here setting it back.
     */
    private int pageSize = 20;
    /**
     * Index of the new messages header after the last onItemBound that saw one; 0 means none,
     * which restoreScrollPosition reads as "scroll to bottom".
     */
    private int newMessagesPosition;
    /**
     * Row drawn above the comments: either the thread's subject object as is, or a copy built by
     * updateThreadHeader; when non-null, index 0 is skipped by the id searches.
     */
    private JSONObject threadHeader = null;
    private JSONObject subject;
    private CommentView.SubCommentClickListener subCommentClickListener;
    private CommentView.CommentRowViewListener commentRowListener;
    private ReplyClickListener replyClickListener;
    /**
     * Preview views of comments still being posted, keyed by the pending JSON object itself; bind
     * finds them by passing in that same object.
     */
    private Map<JSONObject, List<AvatarItem>> pendingViewsMap = new HashMap<>();
    private long threadId;
    private long parentId;
    private boolean showThread;
    /**
     * True only between onResume adding the header and onDetach; isRefreshable returns this flag.
     */
    private boolean threadHeaderAdded = false;
    private boolean userIsSubjectAuthor = false;
    private String languageTag;
    private int toolbarSize;

    /**
     * Makes sure only one new messages header is inserted per refresh.
     */
    boolean newMessagesHeaderAdded = false;
    int dateHeaderAnchor = 0;
    JSONObject newMessagesHeader = null;
    /**
     * Time the user last read the thread; comments created after it get the new messages header,
     * and 0 or less disables it.
     */
    private long lastReadTime;
    /**
     * Subscription state read from the first loaded item and passed to the subscribe switch row
     * holder.
     */
    boolean subscribed;
    /**
     * Set back to true by reload so the next first item adds the subscribe switch again.
     */
    boolean firstLoad = true;
    private long currentUserId = SessionManager.getInstance().getUserIdValue();

    private ImageClickListener imageClickListener;
    private ErrorRetryListener errorRetryListener;

    /**
     * Reads the language tag and subject from the thread JSON; a null thread leaves the subject,
     * header and language tag null. A header is only set up when showThread is true, and a subject
     * is preferred over the thread's own message.
     */
    public CommentListAdapter(RecyclerView listView, SwipeRefreshLayout swipeRefreshLayout, long threadId, JSONObject thread,
                              boolean showThread, long lastReadTime, long parentId) {
        super(listView, swipeRefreshLayout, false);
        this.parentId = parentId;
        this.threadId = threadId;
        this.showThread = showThread;
        this.lastReadTime = lastReadTime;
        languageTag = thread != null ? thread.optString("languageTag") : null;
        toolbarSize = AppResources.getDimensionPixelOffset(R.dimen.toolbar_size);
        if(thread != null) {
            try {
                String message = thread.optString("message");
                subject = thread.optJSONObject("subject");
                if(subject != null) {
                    // userIsSubjectAuthor is set only from ItemHelper.isAuthor on the subject. bind
                    // uses it to show the user reply placeholder.
                    if(SessionManager.getInstance() != null) {
                        userIsSubjectAuthor = ItemHelper.isAuthor(subject);
                    }
                }
                // A thread with neither a subject nor a message gets no header, so getViewTypeFor
                // then skips its craft and collection checks.
                if(this.showThread) {
                    if(subject != null) {
                        threadHeader = subject;
                    } else if(!TextUtils.isEmpty(message)) {
                        setThreadHeader(thread);
                    }
                }

            } catch(Exception e) {
                // Any JSON or session failure is only logged, leaving whatever fields were set
                // before it.
                CrashReporter.logException(e);
            }
        }

    }

    @Override
    public void onResume() {
        addThreadHeader();
    }

    /**
     * Appends the header at the end of items only if that same object is not already there, so
     * repeated onResume calls don't duplicate it.
     */
    private void addThreadHeader() {
        if(threadHeader != null) {
            if(!items.contains(threadHeader)) {
                items.add(threadHeader);
            }
            threadHeaderAdded = true;
        }
    }

    @Override
    public void onDetach() {
        threadHeaderAdded = false;
    }

    @Override
    public boolean isRefreshable() {
        return threadHeaderAdded;
    }

    /**
     * Builds the holder for each view type from getViewTypeFor except 26, which onCreateViewHolder
     * handles first; an unknown type returns null.
     */
    @Override
    public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType) {
        BaseExploreHolder holder = null;
        if(viewType == CommentViewHolder.ITEM_TYPE) {
            CommentView view = new CommentView(getContext());
            holder = new CommentViewHolder(view, languageTag);
        } else if(viewType == 2) {
            holder = CraftItemViewHolder.createWithOwner(parent, false, getHelper(), "forum_comment_list");
        } else if(viewType == CollectionViewHolder.ITEM_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_header_collection_item,
                    parent, false);
            holder = new CollectionViewHolder(view);
        }
        else if(viewType == DateHeaderViewHolder.HEADER_DATE_ITEM_TYPE) {
            holder = DateHeaderViewHolder.createDateHeader(parent);
        }
        else if(viewType == DateHeaderViewHolder.HEADER_NEW_MESSAGES_ITEM_TYPE) {
            holder = DateHeaderViewHolder.createNewMessagesHeader(parent);
        }
        return holder;
    }

    /**
     * Craft and collection rows are only recognised while a header exists; otherwise such rows
     * fall through to the comment type 9. A header of type forum_thread also lands on type 9 and
     * is drawn as a comment.
     */
    @Override
    public int getViewTypeFor(int position) {
        if(threadHeader != null) {
            String type = items.get(position).optString("type");
            if("craft_item".equals(type)) {
                return 2;
            } else if(CollectionViewHolder.COLLECTION_ITEM.equals(type)) {
                return CollectionViewHolder.ITEM_TYPE;
            }
        }
        String type = items.get(position).optString("type");
        if("subscribe_switch".equals(type)) {
            return 26;
        } else if(DateHeaderViewHolder.DATE_HEADER_TYPE.equals(type)) {
            return DateHeaderViewHolder.HEADER_DATE_ITEM_TYPE;
        } else if(DateHeaderViewHolder.NEW_MESSAGES_HEADER_TYPE.equals(type)) {
            return DateHeaderViewHolder.HEADER_NEW_MESSAGES_ITEM_TYPE;
        } else {
            return CommentViewHolder.ITEM_TYPE;
        }
    }

    public void setImageClickListener(ImageClickListener imageClickListener) {
        this.imageClickListener = imageClickListener;
    }


    /**
     * Asks for at most pageSize comments of threadId; a parentId of 0 or less is sent as null so
     * the request is not narrowed to a parent.
     */
    @Override
    public ApiCall createRequest() {
        return ApiHelper.get("/api/forum/thread/comment/list.json", isLayoutType4(),
                "size", pageSize, "threadId", threadId, "parentId", parentId > 0 ? parentId : null);
    }

    @Override
    public int getLayoutType() {
        return 4;
    }

    /**
     * Sets a very large page size so the single non-paged request returns the whole thread, then
     * refreshes; later refreshes keep this size.
     */
    public void reloadAll() {
        pageSize = 20000;
        refresh();
    }

    public void scrollToBottom() {
        if(items.size() > 0) {
            getRecyclerView().scrollToPosition(items.size() - 1);
        }
    }

    /**
     * With a new messages header at index 5, that header is scrolled to the top of the list; with
     * none recorded (0) the list jumps to its last row.
     */
    public void restoreScrollPosition() {
        if(items.size() > 0) {
            if(newMessagesPosition > 0) {
                ((LinearLayoutManager) getRecyclerView().getLayoutManager()).scrollToPositionWithOffset(newMessagesPosition, 0);
            } else {
                scrollToBottom();
            }
        }
    }

    /**
     * Walks all rows and keeps the last forum_comment whose id matches, then puts it at the top
     * with no offset; -1 means there is no target and nothing happens.
     */
    public void scrollToComment(long commentId) {
        if(commentId == -1) {
            return;
        }
        int commentPosition = -1;
        int size = items.size();
        for(int i = 0; i < size; i ++) {
            JSONObject item = items.get(i);
            if(item != null) {
                String type = item.optString("type");
                long id = item.optLong("id", -1);
                if("forum_comment".equals(type) && id != -1 && id == commentId) {
                    commentPosition = i;
                }
            }
        }
        if(commentPosition != -1) {
            ((LinearLayoutManager) getRecyclerView().getLayoutManager()).scrollToPositionWithOffset(commentPosition, 0);
        }
    }

    @Override
    public void updateDecoration() {
        super.updateDecoration();
        // Shows the empty view exactly when there are no rows, after the superclass has updated
        // its decoration.
        showEmptyView = items.size() == 0;
    }

    /**
     * On the first item after construction or reload, reads "subscribed" from it and puts the
     * switch row at index 0, shifting every row down by one. A full data set change is sent
     * because all positions move.
     */
    @Override
    public void onItemLoaded(JSONObject item) {
        super.onItemLoaded(item);
        try {
            if(item != null && firstLoad) {
                firstLoad = false;
                subscribed = item.optBoolean("subscribed", false);
                // Subscribe switch always goes first
                getItems().add(0, JsonUtils.buildSubscribeSwitch(subscribed));
                notifyDataSetChanged();
            }

        } catch(Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Type 26 is handled here so the subscribe row can receive threadId and the current subscribed
     * flag; every other type goes to the superclass.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 26) {
            return SubscribeRowHolder.create(parent, threadId, "forum_thread", subscribed);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    /**
     * Appends the bound item to items itself, inserting separator rows before it as needed, then
     * notifies the inserted range. With fewer than two rows the item is just appended with no
     * separators.
     */
    @Override
    public void onItemBound(JSONObject item, int position) {
        try {
            int last = items.size();
            if(last > 1) {
                if("forum_comment".equals(item.optString("type"))) {
                    long itemtime = item.optLong("created");
                    // The first comment newer than lastReadTime gets the header in front of it;
                    // newMessagesHeaderAdded keeps later comments from adding another.
                    if(lastReadTime > 0 && !newMessagesHeaderAdded && itemtime > lastReadTime
                            && "forum_comment".equals(item.optString("type"))) {
                        newMessagesHeaderAdded = true;
                        newMessagesHeader = createNewMessagesHeader();
                        items.add(newMessagesHeader);
                    }
                    if(itemtime > 0) {
                        if(last == dateHeaderAnchor) {
                            items.add(createDateHeader(itemtime));
                        } else {
                            // A day header goes in only when the previous row is a comment with a
                            // creation time on a different day; a previous header or switch row
                            // adds none.
                            JSONObject previousItem = items.get(last - 1);
                            if("forum_comment".equals(previousItem.optString("type"))) {
                                long previousItemTime = previousItem.optLong("created", -1);
                                if(previousItemTime != -1) {
                                    if(!DateUtils.isSameDay(itemtime, previousItemTime)) {
                                        items.add(createDateHeader(itemtime));
                                    }
                                }
                            }
                        }
                    }
                } else if(last == 0){
                    dateHeaderAnchor = 1;
                }
                items.add(item);
                if(newMessagesHeader != null) {
                    // Recomputed after each append because rows added later can't shift the
                    // header, but this keeps the value current for restoreScrollPosition.
                    newMessagesPosition = items.indexOf(newMessagesHeader);
                }
                notifyItemChanged(last);
                // Covers the item and any headers just added: with 5 rows before and both headers
                // inserted, positions 5 to 7 are reported as inserted.
                notifyItemRangeInserted(last, items.size() - last);
            } else {
                items.add(item);
                notifyItemChanged(0);
                notifyItemInserted(last);
            }

        } catch(Exception e) {
            CrashReporter.logException(e);
        }

    }

    @Override
    public int getEmptyTextResId() {
        return R.string.no_messages;
    }

    /**
     * One holder for both the day header and the new messages header; both layouts must contain
     * header_date_text_view, which gets the row's "title".
     */
    public static class DateHeaderViewHolder extends BaseExploreHolder {

        public final static String DATE_HEADER_TYPE = "headerDate";
        public final static String NEW_MESSAGES_HEADER_TYPE = "headerNewMessages";
        /**
         * Row type for the new messages header; the day header uses 6, and both must differ from
         * the other types returned by getViewTypeFor.
         */
        public final static int HEADER_NEW_MESSAGES_ITEM_TYPE = 990;
        public final static int HEADER_DATE_ITEM_TYPE = 6;
        TextView titleView;

        public static DateHeaderViewHolder createDateHeader(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_header_date,
                    parent, false);
            return new DateHeaderViewHolder(view);
        }

        public static DateHeaderViewHolder createNewMessagesHeader(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_header_new_messages,
                    parent, false);
            return new DateHeaderViewHolder(view);
        }

        public DateHeaderViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.header_date_text_view);
        }

        @Override
        public void bind(final JSONObject json, final int position, final OnItemClickListener listener) {
            titleView.setText(json.optString("title"));
        }
    }

    /**
     * Builds a synthetic day separator row whose title is the relative date of the given time;
     * JSON errors go to the caller.
     */
    private JSONObject createDateHeader(long time) throws Exception{
        JSONObject dateHeader = new JSONObject();
        dateHeader.put("type", DateHeaderViewHolder.DATE_HEADER_TYPE);
        dateHeader.put("title", StringUtils.formatRelativeDateDefault(time));
        return dateHeader;
    }

    /**
     * Builds the synthetic new messages row with a localized title; its type makes getViewTypeFor
     * return the new messages view type.
     */
    private JSONObject createNewMessagesHeader() throws Exception{
        JSONObject newMessagesHeader = new JSONObject();
        newMessagesHeader.put("type", DateHeaderViewHolder.NEW_MESSAGES_HEADER_TYPE);
        newMessagesHeader.put("title", StringResources.getString(R.string.new_messages));
        return newMessagesHeader;
    }

    @Override
    public RecyclerView.ItemDecoration createItemDecoration() {
        return null;
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Adds or replaces a sub-comment under the row whose id is parentId, using updateSubComments
     * with remove false.
     */
    public void addSubComment(final JSONObject comment, final long parentId) {
        updateSubComments(comment, parentId, false);
    }

    /**
     * Edits the "subComments" array of the first row whose id equals parentId, skipping index 0
     * when a header exists. A missing array starts empty; remove rebuilds it without any entry
     * sharing the comment's id, otherwise an entry with the same id is overwritten in place or the
     * comment is appended.
     */
    public void updateSubComments(final JSONObject comment, final long parentId, final boolean remove) {
        try {
            int last = items.size();
            for(int i = 0; i < last; i ++) {
                JSONObject parent = items.get(i);
                // Skip the first item when it is the thread header
                if((threadHeader == null || (threadHeader != null && i > 0)) && parent.optLong("id") == parentId) {
                    JSONArray subComments = parent.optJSONArray("subComments");
                    if(subComments == null) {
                        subComments = new JSONArray();
                    }
                    int position = -1;
                    int length = subComments.length();
                    if(length > 0) {
                        if(remove) {
                            JSONArray filteredComments = new JSONArray();
                            for(int j = 0; j < length; j ++) {
                                JSONObject subComment = subComments.optJSONObject(j);
                                if(subComment != null) {
                                    if(comment.optLong("id") != subComment.optLong("id")) {
                                        filteredComments.put(subComment);
                                    }
                                }
                            }
                            subComments = filteredComments;
                        } else {
                            for(int j = 0; j < length; j ++) {
                                JSONObject subComment = subComments.optJSONObject(j);
                                if(subComment != null) {
                                    if(comment.optLong("id") == subComment.optLong("id")) {
                                        position = j;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if(!remove) {
                        if(position != -1) {
                            // Overwriting at the found index keeps the sub-comment's order: if id
                            // 42 sits at index 1 of three, the new version stays at index 1.
                            subComments.put(position, comment);
                        } else {
                            subComments.put(comment);
                        }
                    }
                    // Writes the array back to the parent row so a newly created array is kept,
                    // then redraws only that row.
                    parent.put("subComments", subComments);
                    notifyItemChanged(i);
                    break;
                }
            }
        } catch(Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Appends a locally posted comment and returns the position it ends up at, or -1 if recording
     * its views fails. On an empty list a day header goes at 0 and the comment at 1, so 1 is
     * returned.
     */
    public int addPendingComment(JSONObject pending, List<AvatarItem> views) {
        int newItemPosition = -1;
        try {
            if(views != null) {
                // Synchronized on the map to guard the add against clearPendingViews, which
                // removes under the same lock.
                synchronized(pendingViewsMap) {
                    pendingViewsMap.put(pending, views);
                }
            }
            newItemPosition = items.size();

        } catch(Exception e) {
            CrashReporter.logException(e);
            return newItemPosition;
        }
        // An empty list starts with a day header, and the whole set is refreshed since the empty
        // view is being replaced.
        if(newItemPosition == 0) {
            try {
                setShowEmptyView(false);
                items.add(createDateHeader(pending.optLong("created")));
                items.add(pending);
                newItemPosition ++;
            } catch(Exception e) {
                CrashReporter.logException(e);
                return newItemPosition;
            }

            try {
                notifyDataSetChanged();
            } catch(Exception e) {
                CrashReporter.logException(e);
            }
        } else {
            try {
                // With 7 rows and the last comment from an earlier day, a header lands at 7 and
                // the comment at 8, so 8 is returned; on the same day the comment lands at 7.
                JSONObject previousItem = items.get(newItemPosition - 1);
                int addedItems = 1;
                // Insert a date header when the day differs from the previous comment
                if(previousItem != null && "forum_comment".equals(previousItem.optString("type"))) {
                    long newItemTime = pending.optLong("created");
                    if(!DateUtils.isSameDay(newItemTime, previousItem.optLong("created"))) {
                        items.add(createDateHeader(newItemTime));
                        addedItems = 2;
                    }
                }
                items.add(pending);
                if(addedItems > 1) {
                    notifyItemRangeInserted(newItemPosition, addedItems);
                    // Point past the added date header
                    newItemPosition ++;
                } else {
                    notifyItemInserted(newItemPosition);
                }
            } catch(Exception e) {
                CrashReporter.logException(e);
            }
        }
        return newItemPosition;
    }

    /**
     * Updates or removes a pending comment, routing it to its parent when it carries a positive
     * parentId.
     */
    public void updateComment(JSONObject pending, boolean remove) {
        updateCommentOrSubComment(pending, remove, false);
    }

    /**
     * With replace true, a comment with a parentId is still looked up as a top-level row instead
     * of inside its parent's sub-comments. The top-level search matches any row type by id, skips
     * index 0 when a header exists, and does nothing when no row matches.
     */
    public void updateCommentOrSubComment(JSONObject pending, boolean remove, boolean replace) {
        if(pending != null) {
            long parentId = pending.optLong("parentId", 0);
            if(parentId > 0 && !replace) {
                updateSubComments(pending, parentId, remove);
            } else {
                long commentId = pending.optLong("id");
                int position = -1;
                int size = items.size();
                for(int i = 0; i < size; i ++) {
                    JSONObject comment = items.get(i);
                    if(comment != null
                            && // Skip the first item when it is the thread header
                                (threadHeader == null || (threadHeader != null && i > 0))
                                && comment.optLong("id") == commentId) {
                        position = i;
                        break;
                    }
                }
                if(position != -1) {
                    if(remove) {
                        items.remove(position);
                        notifyItemRemoved(position);
                    } else {
                        // Replaces the row object itself, so anything keyed by the old object,
                        // such as pendingViewsMap, no longer finds it through this row.
                        items.set(position, pending);
                        notifyItemChanged(position);
                    }
                }
            }
        }
    }

    /**
     * Ignores positions at or past the end of the list and only redraws the row it set.
     */
    public void replaceItem(JSONObject item, int position) {
        if(items.size() > position) {
            items.set(position, item);
            refreshItem(position);
        }
    }

    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * True when the last fully visible row isn't the final row, which includes the case where no
     * row is fully visible and the layout manager reports -1.
     */
    public boolean hasUnseenItemsBelow() {
        if(items.size() > 0) {
            int last = ((LinearLayoutManager)getRecyclerView().getLayoutManager()).findLastCompletelyVisibleItemPosition();
            return last != items.size() - 1;
        }
        return false;
    }

    public boolean isScrolledToEnd() {
        if(items.size() > 0) {
            int last = ((LinearLayoutManager)getRecyclerView().getLayoutManager()).findLastCompletelyVisibleItemPosition();
            return last == items.size() - 1 ;
        }
        return false;
    }

    public boolean isAtBottom() {
        return isScrolledToEnd();
    }

    /**
     * Drops the entry for this pending object and empties the list stored for it, which is the
     * same list given to addPendingComment, so holders of that list see it cleared.
     */
    public void clearPendingViews(JSONObject pending) {
        synchronized(pendingViewsMap) {
            if(pendingViewsMap.containsKey(pending)) {
                List<AvatarItem> list = pendingViewsMap.remove(pending);
                if(list != null) {
                    list.clear();
                }
            }
        }
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Only forum_comment rows are matched, and the first match is removed.
     */
    public void removeCommentById(long id) {
        int index = -1;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            JSONObject item = items.get(i);
            String type = item.optString("type", "");
            if("forum_comment".equals(type)) {
                long commentId = item.optLong("id", -1);
                if(commentId != -1 && commentId == id) {
                    index = i;
                    break;
                }
            }
        }
        if(index != -1) {
            removeItem(index);
        }
    }

    public void setSubCommentClickListener(CommentView.SubCommentClickListener subCommentClickListener) {
        this.subCommentClickListener = subCommentClickListener;
    }

    public void setReplyClickListener(ReplyClickListener replyClickListener) {
        this.replyClickListener = replyClickListener;
    }

    public void setErrorRetryListener(ErrorRetryListener errorRetryListener) {
        this.errorRetryListener = errorRetryListener;
    }

    public void setCommentRowListener(CommentView.CommentRowViewListener commentRowListener) {
        this.commentRowListener = commentRowListener;
    }

    public void setThreadHeader(JSONObject thread) {
        updateThreadHeader(thread, false);
    }

    /**
     * With mix false a fresh header object is built; with mix true the fields are written into the
     * existing header. Missing translations, reactions or user become null puts, which remove
     * those keys, while medias is only written when present. "created" is copied with optString,
     * so it is stored as a string.
     */
    public void updateThreadHeader(JSONObject thread, boolean mix) {
        try {
            if(!mix) {
                threadHeader = new JSONObject();
            }
            threadHeader.put("id", thread.optLong("id", 0));
            threadHeader.put("forumId", thread.optString("forumId"));
            threadHeader.put("title", thread.optString("title"));
            threadHeader.put("message", thread.optString("message"));
            threadHeader.put("created", thread.optString("created"));
            threadHeader.put("translations", thread.optJSONObject("translations"));
            threadHeader.put("language", thread.optString("language"));
            threadHeader.put("forumLanguageTag", thread.optString("forumLanguageTag"));
            threadHeader.put("reactions", thread.optJSONObject("reactions"));
            // The fixed type makes getViewTypeFor treat the header as a comment row.
            threadHeader.put("type", "forum_thread");
            JSONArray medias = thread.optJSONArray("medias");
            if(medias != null) {
                threadHeader.put("medias", medias);
            }
            threadHeader.put("user", thread.optJSONObject("user"));

        } catch(Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Never requests further pages; the single request sized by pageSize is the whole list.
     */
    @Override
    public boolean canLoadMore() {
        return false;
    }

    public class CommentViewHolder extends BaseExploreHolder {

        public final static int ITEM_TYPE = 9;
        CommentView commentView;
        String languageTag;

        public CommentViewHolder(View itemView, String languageTag) {
            super(itemView);
            this.commentView = (CommentView)itemView;
            this.languageTag = languageTag;
        }

        /**
         * Rebinds every listener on each call because the view is recycled; each listener captures
         * this row's json and position.
         */
        @Override
        public void bind(final JSONObject json, final int position, final OnItemClickListener listener) {

            if(!TextUtils.isEmpty(languageTag)) {
                bindLocaleTag(languageTag);
            }
            List<AvatarItem> views = null;
            // Rows without an id are pending posts, the only ones whose preview views are looked
            // up in pendingViewsMap.
            if(json.optLong("id", -1) == -1) {
                views = pendingViewsMap.get(json);
            }
            // Reply placeholders appear only when the thread's subject is a craft_item; the user
            // reply placeholder also needs the current user to be the subject's author.
            if(subject != null) {
                if("craft_item".equals(subject.optString("type"))) {
                    commentView.setShowReplyPlaceholderView(true);
                    if(userIsSubjectAuthor) {
                        commentView.setShowUserReplyPlaceholderView(true);
                    }
                } else {
                    commentView.setShowReplyPlaceholderView(false);
                    commentView.setShowUserReplyPlaceholderView(false);
                }
            } else {
                commentView.setShowReplyPlaceholderView(false);
                commentView.setShowUserReplyPlaceholderView(false);
            }

            if(json.optBoolean("errorFlag", false)) {
                commentView.showErrorButton();
            } else {
                commentView.hideErrorButton();
            }
            final List<AvatarItem> previewViews = views;
            commentView.setOnErrorButtonClickListener(new CommentView.ErrorButtonClickListener() {
                @Override
                public void onErrorButtonClicked(final JSONObject comment, final long commentOrParentId, CommentView view) {
                    if(errorRetryListener != null) {
                        // Hands the row, its preview views and its bound position to the retry
                        // listener, not the arguments given by the button callback.
                        errorRetryListener.onErrorRetry(json, previewViews, position);
                    }
                }
            });
            commentView.setCommentRowViewListener(commentRowListener);
            commentView.setOnSubCommentClickListener(subCommentClickListener);
            commentView.setReplyPlaceholderViewClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if(replyClickListener != null) {
                        replyClickListener.onReplyClick(json, json.optLong("id"), v);
                    }
                }
            });
            commentView.bind(json, views, currentUserId,  new HorizontalImageListView.ItemClickListener() {
                @Override
                public void onItemClick(JSONObject media, CustomImageView defaultImageView, int itemPosition) {
                    if(imageClickListener != null) {
                        imageClickListener.onImageClick(json, media, defaultImageView, position, itemPosition);
                    }
                }
            });

            commentView.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View view) {
                                                   if (listener != null) {
                                                       listener.onItemClick(json, position, CommentViewHolder.this);
                                                   }
                                               }
                                           }
            );
            commentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    // Consumes the long press only when an item action listener exists, so the
                    // platform can otherwise handle it.
                    boolean handled = false;
                    if(itemActionListener != null) {
                        itemActionListener.onItemAction(json, position, CommentViewHolder.this);
                        handled = true;
                    }
                    return handled;
                }
            });
        }

        public CommentView getCommentView() {
            return commentView;
        }
    }

    public class CollectionViewHolder extends BaseExploreHolder {

        public static final int ITEM_TYPE = 10;
        public static final String COLLECTION_ITEM = "collection_item";

        FrameLayout subjectContainer;
        TextView seeCollectionView;

        public CollectionViewHolder(View itemView) {
            super(itemView);
            subjectContainer = (FrameLayout)itemView.findViewById(R.id.subject_container);
            seeCollectionView = (TextView)itemView.findViewById(R.id.text_view_see_collection);
        }

        /**
         * For a craft_item subject the nested card is rebuilt on each bind, clearing the previous
         * one first so recycled rows don't stack cards; taps on it open the item's link directly.
         * Other subjects leave the container as it was.
         */
        @Override
        public void bind(final JSONObject json, final int position, final OnItemClickListener listener) {
            JSONObject subject = json.optJSONObject("subject");
            if(subject != null) {
                if("craft_item".equals(subject.optString("type"))) {
                    subjectContainer.removeAllViews();
                    CraftItemViewHolder holder = CraftItemViewHolder.create(subjectContainer , getHelper(), "forum_comment_list");
                    holder.bind(subject, position, new OnItemClickListener() {
                        @Override
                        public void onItemClick(JSONObject json, int position, RecyclerView.ViewHolder view) {
                            IntentLauncher.handleVerticalLink(getContext(), json);
                        }
                    });
                    subjectContainer.addView(holder.itemView);
                }
            }
            seeCollectionView.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View view) {
                                                   if (listener != null) {
                                                       listener.onItemClick(json, position, CollectionViewHolder.this);
                                                   }
                                               }
                                           }
            );
        }
    }


    /**
     * Clears the day and new messages header state before the superclass reloads, so the new batch
     * can insert its headers again and restoreScrollPosition does not use an old index.
     */
    @Override
    public void refresh() {
        newMessagesHeaderAdded = false;
        dateHeaderAnchor = 0;
        newMessagesHeader = null;
        newMessagesPosition = 0;
        super.refresh();
    }

    /**
     * Re-arms onItemLoaded so the subscribe switch is added again for the reloaded list.
     */
    @Override
    public void reload(boolean clear) {
        firstLoad = true;
        super.reload(clear);
    }

    public interface ReplyClickListener {
        /**
         * Gets the comment row and its id, used as the parent id of the reply.
         */
        void onReplyClick(final JSONObject json, final long parentId, final View view);
    }

    public interface ErrorRetryListener {
        /**
         * Gets the failed comment, its preview views if it was pending, and its row position.
         */
        void onErrorRetry(final JSONObject json, final List<AvatarItem> views, final int position);
    }

    public interface ImageClickListener {
        /**
         * Gets the comment, the tapped media, the image view shown, the comment's row position and
         * the media's index in its list.
         */
        void onImageClick(JSONObject comment, JSONObject media, CustomImageView defaultImageView, int position, int mediaIndex);
    }
}
