package com.garralix.android.views.adapters;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.IconFonts;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.util.UserAvatarUtils;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.cards.BaseExploreHolder;
import com.garralix.android.views.cards.SubscribeRowHolder;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the threads of one forum, followed by a single subscribe switch row after each reload.
 */
public class ForumThreadAdapter extends PagedAdapter
{
    // Actions deferred while a load is in progress, run once the load finishes
    LinkedList<Runnable> pendingActions = new LinkedList<>();

    long forumId;
    String forumName;

    public ForumThreadAdapter(RecyclerView recyclerView, SwipeRefreshLayout refreshLayout, Long forumId, String forumName)
    {
        super(recyclerView, refreshLayout, false);

        this.forumId = forumId;
        this.forumName = forumName;

        refresh();
    }

    @Override
    public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType)
    {
        // Type 26 never reaches this method, because onCreateViewHolder answers it first. Types
        // other than 2 get null here.
        if (viewType == 2)
        {
            return createThreadViewHolder(parent, forumName);
        }

        return null;
    }

    @Override
    public ApiCall createRequest()
    {
        // Asks for 20 threads of this forum and passes isRefreshing() with the request.
        return ApiHelper.get("/api/forum/thread/list.json", isRefreshing(), "size", "20", "forumId", forumId);
    }

    @Override
    public int getViewTypeFor(int position)
    {
        if (getItems().size() > 0 && position < getItems().size())
        {
            JSONObject obj = getItems().get(position);

            if (obj != null)
            {
                String type = obj.optString("type");
                if ("subscribe_switch".equals(type))
                {
                    // onCreateViewHolder answers type 26 with a SubscribeRowHolder. Positions past
                    // the list end go straight to super.
                    return 26;
                }
            }
        }

        return super.getViewTypeFor(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        if (viewType == 26)
        {
            // The holder takes the subscribed value as it is at creation time.
            return SubscribeRowHolder.create(viewGroup, forumId, "forum", subscribed);
        }

        return super.onCreateViewHolder(viewGroup, viewType);
    }

    boolean subscribed;
    boolean awaitingSubscription;

    @Override
    public void reload(boolean force)
    {
        // Marks the next loaded item as the one that carries the "subscribed" flag, so each reload
        // appends exactly one subscribe switch row.
        awaitingSubscription = true;
        super.reload(force);
    }

    @Override
    public int getLayoutType()
    {
        return 4;
    }

    @Override
    public void onItemLoaded(JSONObject obj)
    {
        super.onItemLoaded(obj);

        if (obj != null)
        {
            try
            {
                // Only the first non-null item after a reload is read. The flag is cleared first,
                // so later items add no second switch. The switch goes to the end of the list,
                // after the items already there.
                if (awaitingSubscription)
                {
                    awaitingSubscription = false;
                    subscribed = obj.optBoolean("subscribed", false);
                    getItems().add(JsonUtils.buildSubscribeSwitch(subscribed));
                    notifyDataSetChanged();
                }
            }
            catch (Exception e)
            {
                CrashReporter.logException(e);
            }
        }
    }

    @Override
    public void onItemBound(JSONObject obj, int position)
    {
        // Threads without a "read" flag count as unread, and their ids are queued with
        // SessionManager.
        if (isUnread(obj))
        {
            SessionManager.addPendingOfflineId(obj.optLong("id"));
        }

        getItems().add(obj);
        notifyItemChanged(position);
    }

    @Override
    public void onItemUpdated(JSONObject item)
    {
        super.onItemUpdated(item);

        // Queued actions run in the order they were added, while the lock is held. The queue is
        // empty afterwards.
        synchronized (pendingActions)
        {
            while (!pendingActions.isEmpty())
            {
                Runnable action = pendingActions.poll();
                action.run();
            }
        }
    }

    @Override
    public boolean canLoadMore()
    {
        // No further pages are requested after the first.
        return false;
    }

    public ThreadViewHolder createThreadViewHolder(ViewGroup parent, String localeTag)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_forum_thread, parent, false);
        ThreadViewHolder threadViewHolder = new ThreadViewHolder(view);
        // localeTag receives forumName from createItemViewHolder and is shown through
        // bindLocaleTag on every bind.
        threadViewHolder.label = localeTag;
        return threadViewHolder;
    }

    public boolean isUnread(JSONObject item)
    {
        // A missing "read" key means unread.
        return !item.optBoolean("read", false);
    }

    public void insertItemAt(JSONObject jsonObject, int position)
    {
        // While a load runs, the insert is queued and replayed in onItemUpdated, so the list does
        // not change under the load.
        if (isLoadInProgress())
        {
            synchronized (pendingActions)
            {
                pendingActions.add(() -> insertNow(jsonObject, position));
            }
        }
        else
        {
            insertNow(jsonObject, position);
        }
    }

    private void insertNow(JSONObject jsonObject, int position)
    {
        items.add(position, jsonObject);
        notifyDataSetChanged();
    }

    public void onNewComment(long threadId, long time)
    {
        // Same deferral as insertItemAt: while loading, the update is queued and applied once
        // onItemUpdated runs.
        if (isLoadInProgress())
        {
            synchronized (pendingActions)
            {
                pendingActions.add(() -> applyComment(threadId, time));
            }
        }
        else
        {
            applyComment(threadId, time);
        }
    }

    private void applyComment(long threadId, long time)
    {
        int updatedIndex = -1;
        int n = items.size();

        for (int i = 0; i < n; i++)
        {
            JSONObject entry = items.get(i);

            String type = entry.optString("type");
            long entryId = entry.optLong("id", -1);

            // Only "forum_thread" entries can match, and entries without an id read as -1. The
            // first match is updated and the scan stops. If nothing matches, nothing changes.
            if ("forum_thread".equals(type) && entryId == threadId)
            {
                updatedIndex = i;

                try
                {
                    entry.put("lastCommented", time);
                    // A missing commentCount counts as 0, so the first reply gives 1.
                    long count = entry.optLong("commentCount", 0);
                    entry.put("commentCount", count + 1);
                }
                catch (Exception e)
                {
                    CrashReporter.logException(e);
                }

                break;
            }
        }

        if (updatedIndex != -1)
        {
            notifyItemChanged(updatedIndex);
        }
    }

    public void mergeThreadUpdate(long id, JSONObject reactions, String emoji)
    {
        if (items != null && items.size() > 0)
        {
            int n = items.size();
            for (int i = 0; i < n; i++)
            {
                JSONObject entry = items.get(i);

                // Entries without an id read as 0 here and so match id 0. Any entry type can
                // match, and only the first match is updated.
                long threadId = entry.optLong("id");
                if (id == threadId)
                {
                    JsonUtils.setReactions(entry, reactions, emoji);
                    notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    public class ThreadViewHolder extends BaseExploreHolder
    {
        String label;
        IconTextView invisibleIcon;
        CustomImageView authorAvatar;
        LinearLayout lastUsersLayout;
        boolean showReplies;
        private TextView titleView;
        private TextView countsView;
        int maxAvatars = 10;

        public ThreadViewHolder(View view)
        {
            super(view);

            titleView = view.findViewById(R.id.title_text_view);
            countsView = view.findViewById(R.id.counts_text_view);
            invisibleIcon = view.findViewById(R.id.invisible_icon);

            authorAvatar = view.findViewById(R.id.thread_author_profile_picture);
            authorAvatar.removeTouchFeedbackView();

            lastUsersLayout = view.findViewById(R.id.thread_last_user_avatars);

            int width = DisplayUtils.dpToPx(view.getContext(), 20);
            int spacing = DisplayUtils.dpToPx(view.getContext(), 5);

            // Ten avatar slots are made once per holder: 20 dp square with a 5 dp right gap,
            // hidden until bind fills them. bind casts children 0 to maxAvatars - 1, so these must
            // be the layout's first children.
            for(int i = 0; i < maxAvatars; i++)
            {
                CustomImageView imageView = new CustomImageView(view.getContext());
                imageView.setClickable(false);
                imageView.removeTouchFeedbackView();
                imageView.setBackgroundResource(R.drawable.rounded_picture_background_placeholder);
                imageView.setVisibility(View.GONE);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
                params.rightMargin = spacing;

                lastUsersLayout.addView(imageView, params);
            }
        }

        public void applyTitleFont(boolean unread)
        {
            if (unread)
            {
                titleView.setTypeface(IconFonts.getBoldTypeface(itemView.getContext()));
                countsView.setTypeface(IconFonts.getBoldTypeface(itemView.getContext()));
            }
            else
            {
                titleView.setTypeface(IconFonts.getRegularTypeface(itemView.getContext()));
                countsView.setTypeface(IconFonts.getRegularTypeface(itemView.getContext()));
            }
        }

        @Override
        public void bind(final JSONObject forumPost, final int position, final PagedListAdapter.OnItemClickListener onItemClickListener)
        {
            bindLocaleTag(label);

            titleView.setText(forumPost.optString("title", ""));

            bindCounts(forumPost);

            boolean unread = isUnread(forumPost);
            applyTitleFont(unread);

            invisibleIcon.setVisibility(forumPost.optBoolean("invisible") ? View.VISIBLE : View.GONE);

            authorAvatar.clearAll();
            JSONObject user = forumPost.optJSONObject("user");
            UserAvatarUtils.loadAvatarForView(authorAvatar, user);

            // A recycled holder still shows the previous thread's avatars, so every slot is
            // cleared and hidden before the new ones are shown.
            for(int i = 0; i < maxAvatars; i++)
            {
                CustomImageView userImage = (CustomImageView) lastUsersLayout.getChildAt(i);
                userImage.clearAll();
                userImage.setVisibility(View.GONE);
            }

            JSONArray users = forumPost.optJSONArray("lastCommentedBy");

            if (users != null)
            {
                int n = users.length();

                // At most maxAvatars users are shown. Further entries are skipped.
                for(int i = 0; i < n; i++)
                {
                    if (i < maxAvatars)
                    {
                        JSONObject currentUser = users.optJSONObject(i);

                        CustomImageView userImage = (CustomImageView) lastUsersLayout.getChildAt(i);
                        userImage.setVisibility(View.VISIBLE);

                        UserAvatarUtils.loadAvatar(userImage, currentUser, userImage.getLayoutParams().width, userImage.getLayoutParams().height, true);
                    }
                }
            }

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The view count is raised and redrawn before the listener runs, so the row
                    // shows the new count at once. Only this local object changes.
                    try
                    {
                        long viewCount = forumPost.optLong("viewCount");
                        forumPost.put("viewCount", viewCount + 1);
                        bindCounts(forumPost);
                    }
                    catch (Exception e)
                    {
                        Log.e("mediabox", "error incrementing " + forumPost, e);
                    }

                    if (onItemClickListener != null)
                    {
                        onItemClickListener.onItemClick(forumPost, position, ThreadViewHolder.this);
                    }

                    // Marking the item read and rebinding its position switches the title and
                    // counts to the regular font. position is the one captured at this bind.
                    try
                    {
                        forumPost.put("read", true);
                        notifyItemChanged(position);
                    }
                    catch (Exception e)
                    {
                        CrashReporter.logException(e);
                    }
                }
            });
        }

        public void bindCounts(JSONObject forumPost)
        {
            String text;

            // With showReplies, only the comment count shows, e.g. "3 replies". Otherwise both
            // counts go into forum_thread_counts.
            if (showReplies)
            {
                long commentCount = forumPost.optLong("commentCount", 0);
                String replies = StringResources.getString(R.string.replies).toLowerCase();
                text = commentCount + " " + replies;
            }
            else
            {
                text = StringResources.getString(R.string.forum_thread_counts, forumPost.optLong("viewCount"), forumPost.optLong("commentCount"));
            }

            countsView.setText(text);
        }
    }
}
