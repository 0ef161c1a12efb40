/*
 * Lists the user's notifications as a streamed, paged feed. Layout type 4 makes the base
 * PagedAdapter parse each page from the response stream as it arrives, and canLoadMore returning
 * true lets each parsed item be added to the stored items. Each row is a NotificationViewHolder
 * that shows the sender's avatar, the title, the message and a short relative time, with bold text
 * for unread entries and regular gray text for read ones. Tapping a row passes its JSON and
 * position to the click listener.
 */
package com.garralix.android.views.adapters;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.IconFonts;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.util.StringUtils;
import com.garralix.android.views.UserAvatarImageView;
import com.garralix.android.views.cards.BaseExploreHolder;

import org.json.JSONObject;

public class NotificationAdapter extends PagedAdapter {

    public NotificationAdapter(RecyclerView recyclerView, SwipeRefreshLayout refreshLayout) {
        // Through PagedAdapter's three-argument constructor, this becomes showLoadMore true and
        // canRefresh false in the base class.
        super(recyclerView, refreshLayout, true);
    }

    @Override
    public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType) {

        // Only view type 2 gets a holder; every other type yields null.
        if (viewType == 2) {
            return NotificationViewHolder.create(parent);
        }

        return null;
    }

    @Override
    public ApiCall createRequest() {
        // Each page asks for 10 notifications; later pages follow the nextUrl that PagedAdapter
        // reads from the result.
        return ApiHelper.get("/api/secure/notification/list.json", isLayoutType4(), "size", "10");
    }

    @Override
    public int getLayoutType() {
        // Type 4 sends page loads through PagedAdapter.processRequest, the streaming path, instead
        // of fetchFromNetwork.
        return 4;
    }

    /**
     * The streamed notifications are kept by the base adapter, which stores items only when this is true.
     */
    @Override
    public boolean canLoadMore() {
        return true;
    }

    public void notifyItemChangedAt(int position) {
        // Out-of-range positions, including any past the end of the stored items, are ignored, so
        // the list is never told about a row it does not have.
        if (position < 0 || position >= getItems().size()) {
            return;
        }
        notifyItemChanged(position);
    }

    public static class NotificationViewHolder extends BaseExploreHolder {

        public UserAvatarImageView getAvatar() {
            return avatarView;
        }

        private UserAvatarImageView avatarView;
        private TextView titleView;
        private TextView messageView;
        private TextView timeView;

        public static NotificationViewHolder create(ViewGroup parent) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_notification, parent, false);
            return new NotificationViewHolder(itemView);
        }

        /**
         * The child views are looked up once here and reused on every bind; touch feedback is
         * turned off on the avatar, so only the row's own click listener reacts to taps.
         */
        public NotificationViewHolder(View itemView) {
            super(itemView);
            avatarView = (UserAvatarImageView) itemView.findViewById(R.id.profile_picture);
            avatarView.removeTouchFeedback();
            titleView = (TextView) itemView.findViewById(R.id.title_text_view);
            messageView = (TextView) itemView.findViewById(R.id.description_text_view);
            timeView = (TextView) itemView.findViewById(R.id.time_text_view);
        }

        @Override
        public void bind(final JSONObject json, final int position, final PagedListAdapter.OnItemClickListener listener) {
            // A missing "read" value counts as -1, so the entry is treated as unread and shown in
            // bold.
            long read = json.optLong("read", -1);
            titleView.setText(json.optString("title", ""));
            messageView.setText(json.optString("message", ""));

            // Both branches set the typeface and the title colour, so a recycled holder never
            // keeps the style from its previous row.
            if (read > 0L) {
                titleView.setTypeface(IconFonts.getRegularTypeface(messageView.getContext()));
                messageView.setTypeface(IconFonts.getRegularTypeface(messageView.getContext()));
                titleView.setTextColor(titleView.getResources().getColor(R.color.medium_gray));
            } else {
                titleView.setTypeface(IconFonts.getBoldTypeface(messageView.getContext()));
                messageView.setTypeface(IconFonts.getBoldTypeface(messageView.getContext()));
                titleView.setTextColor(titleView.getResources().getColor(R.color.item_title));
            }

            // A missing "created" value is read as 0 and formatted in the default locale.
            String relativeTime = StringUtils.formatRelativeTimeShort(CraftLocale.getDefault(), json.optLong("created"));
            timeView.setText(relativeTime);
            // Holders are reused, so the old image is cleared before the avatar is set from the
            // "from" object at the view's layout size.
            avatarView.clearImage();
            JSONObject from = json.optJSONObject("from");
            int width = avatarView.getLayoutParams().width;
            int height = avatarView.getLayoutParams().height;
            avatarView.setUser(from, width, height, true).clearTransformation();
            // The listener is set again on every bind, so it always carries this bind's JSON and
            // position.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(json, position, NotificationViewHolder.this);
                    }
                }
            });
        }
    }

}
