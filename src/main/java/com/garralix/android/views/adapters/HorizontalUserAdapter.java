/*
 * Shows users as a horizontal row of 48dp avatars, optionally followed by an add button in the
 * last slot. The add button is not an item: getItemCount adds one slot for it and getItemViewType
 * reports type 990 there. onCreateViewHolder builds the button holder for that type, and
 * onBindViewHolder skips binding it. Items are JSON objects with a "user" field, supplied from
 * outside, since no request is built. Avatar taps reach the item click listener through a
 * transparent overlay; add taps reach the listener set through setAddClickListener.
 */
package com.garralix.android.views.adapters;

import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.util.UserAvatarUtils;
import com.garralix.android.views.LinearLayoutManagerWrapper;
import com.garralix.android.views.SpacingItemDecoration;
import com.garralix.android.views.cards.BaseExploreHolder;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;

import org.json.JSONObject;

public class HorizontalUserAdapter extends PagedAdapter {

    private boolean showAddButton = true;
    /**
     * Avatar side in pixels: 48dp, converted once for this screen.
     */
    int avatarSize;
    /**
     * Read when the add button holder is created, so it must be set before that slot is first laid
     * out; a later change does not reach a button that already exists.
     */
    private View.OnClickListener addClickListener;

    public HorizontalUserAdapter(RecyclerView recyclerView, boolean showAddButton) {
        super(recyclerView, null, false);

        avatarSize = DisplayUtils.dpToPx(recyclerView.getContext(), 48);
        this.showAddButton = showAddButton;

        // Paging is off because there is no request; the list shows only the items given to it.
        setHasMore(false);
    }

    @Override
    public ApiCall createRequest() {
        return null;
    }

    @Override
    public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return UserAvatarViewHolder.create(parent, avatarSize);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(!isAddButtonPosition(position)) {//the add button has no item to bind
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder vh;

        // 990 is the type getItemViewType returns for the add slot.
        if(viewType == 990) {
            vh = AddButtonViewHolder.createAddButton(viewGroup, addClickListener);
        } else {
            vh = super.onCreateViewHolder(viewGroup, viewType);
        }

        return vh;
    }

    public boolean isAddButtonPosition(int position) {
        // When shown, the button is always the last position. Example: three users give
        // getItemCount 4, and position 3 is the button.
        return showAddButton && position == getItemCount() - 1;
    }

    @Override
    public int getItemCount() {
        int count = super.getItemCount();

        // One extra slot when the add button is shown.
        if(showAddButton) count++;

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return isAddButtonPosition(position) ? 990 : super.getItemViewType(position);
    }

    public void setAddClickListener(View.OnClickListener addClickListener) {
        this.addClickListener = addClickListener;
    }

    @Override
    public RecyclerView.ItemDecoration createItemDecoration() {
        // Extra-large spacing between avatars.
        return new SpacingItemDecoration(AppResources.getDimensionPixelOffset(R.dimen.spacing_xlarge));
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        // Horizontal and not reversed, so the add button ends up after the avatars.
        return new LinearLayoutManagerWrapper(getContext(), LinearLayoutManager.HORIZONTAL, false);
    }

    /**
     * Avatar cell: a square frame holding the avatar image, with a touch overlay on top.
     */
    public static class UserAvatarViewHolder extends BaseExploreHolder {
        private CustomImageView avatarView;
        private View addButtonOverlay;

        public CustomImageView getAvatar() {
            return avatarView;
        }

        public static UserAvatarViewHolder create(ViewGroup viewGroup, int avatarSize) {

            FrameLayout view = new FrameLayout(viewGroup.getContext());

            CustomImageView avatarView = new CustomImageView(viewGroup.getContext(), false);
            avatarView.setBackgroundColor(viewGroup.getContext().getResources().getColor(R.color.accent));
            avatarView.setBackgroundDrawable(AppCompatResources.getDrawable(viewGroup.getContext(), R.drawable.user_picture_placeholder_circular));
            avatarView.setLayoutParams(new ViewGroup.LayoutParams(avatarSize, avatarSize));

            view.setLayoutParams(new ViewGroup.LayoutParams(avatarSize, avatarSize));
            view.addView(avatarView);


            // Added last, so it draws above the avatar; without its own layout params it gets the
            // FrameLayout default, which fills the frame, so it takes taps across the whole cell.
            View addButtonOverlay = new View(viewGroup.getContext());
            addButtonOverlay.setBackgroundResource(R.drawable.touch_feedback_borderless);
            view.addView(addButtonOverlay);

            return new HorizontalUserAdapter.UserAvatarViewHolder(view, avatarView, addButtonOverlay);


        }

        public UserAvatarViewHolder(View v, CustomImageView avatarView, View addButtonOverlay) {
            super(v);
            this.avatarView = avatarView;
            this.addButtonOverlay = addButtonOverlay;
        }

        @Override
        public void bind(final JSONObject item, final int position, final OnItemClickListener listener) {
            // A missing "user" gives null here.
            JSONObject user = item.optJSONObject("user");
            UserAvatarUtils.loadAvatarForView(avatarView, user);

            // The click handler goes on the overlay because the overlay sits above the avatar.
            addButtonOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) listener.onItemClick(item, position, UserAvatarViewHolder.this);
                }
            });
        }
    }

    /**
     * Holder for the add button, with no bind step; everything is set at creation.
     */
    public static class AddButtonViewHolder extends RecyclerView.ViewHolder {

        public static AddButtonViewHolder createAddButton(ViewGroup viewGroup, View.OnClickListener listener) {
            // The same 48dp as the avatars, so the button lines up with them.
            int avatarSize = DisplayUtils.dpToPx(viewGroup.getContext(), 48);
            int iconSize = AppResources.getDimensionPixelSize(R.dimen.text_size_large_icon);

            IconTextView btn = new IconTextView(viewGroup.getContext());
            // The icon is given by name as the view's text.
            btn.setText("fa-plus");
            btn.setBackgroundResource(R.drawable.add_button_circle);
            btn.setTextColor(AppResources.getColor(R.color.white));
            btn.setLayoutParams(new ViewGroup.LayoutParams(avatarSize, avatarSize));
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconSize);
            btn.setGravity(Gravity.CENTER);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the button as the clicked view; with no listener, taps do nothing.
                    if(listener != null) listener.onClick(btn);
                }
            });

            return new AddButtonViewHolder(btn);
        }

        public AddButtonViewHolder(View v) {
            super(v);
        }

    }
}
