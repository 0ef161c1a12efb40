/*
 * Lists the followers of one member page by page and, when that member is the signed-in user and
 * the session allows it, puts an invite-friends card above the first page. parseItems inserts a
 * marker object at index 0, getViewTypeFor maps it to view type 8, and createItemViewHolder builds
 * an InviteHeaderHolder for it. The holder fills its three avatar slots from the Facebook friends
 * list. Its invite or close button animates the card shut and then drops index 0 from the items.
 * reload re-arms headerPending so the next first page gets the card back.
 */
package com.garralix.android.views.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.garralix.android.R;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.common.AppResources;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.UserAvatarUtils;
import com.garralix.android.views.cards.BaseExploreHolder;
import com.garralix.android.views.cards.UserDetailsHolder;
import com.garralix.android.views.components.CustomImageView;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.internal.ImageRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowersAdapter extends PagedAdapter {

    /**
     * Member whose followers are fetched; sent as the userId query parameter.
     */
    protected long userId;

    /**
     * True until the first page passes through parseItems; reload sets it again so that only a
     * first page can carry the header.
     */
    boolean headerPending = true;
    /**
     * Whether the invite card may be shown; the card's buttons clear it, so later reloads leave
     * the card out.
     */
    protected boolean showInviteHeader;

    public FollowersAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout, long userId) {
        super(recyclerView, swipeRefreshLayout, false);
        // The card is only offered on the signed-in user's own follower list; any other member's
        // list never gets it.
        if (SessionManager.getInstance().getUserIdValue() == userId) {
            showInviteHeader = SessionManager.getInstance().shouldShowInviteFriendsFollowersCard();
        } else {
            showInviteHeader = false;
        }

        this.userId = userId;

        // Runs last, once userId and showInviteHeader are set, so any request or parsing it starts
        // sees them.
        refresh();
    }

    @Override
    public ApiCall createRequest() {
        return ApiHelper.getUnsecured("/api/user/followers.json", "userId", userId);
    }

    /**
     * A member nobody follows: the screen shows its empty view, as FollowingsAdapter signals its
     * empty list.
     */
    @Override
    public void handleSuccess(JSONObject jsonResponse, boolean append) {
        super.handleSuccess(jsonResponse, append);
        if (getItems().isEmpty() && loadListener != null) {
            loadListener.onRefreshChanged(true);
        }
    }

    @Override
    public void reload(boolean force) {
        // Re-arms the header before the base reload so the reloaded first page can prepend it
        // again.
        headerPending = true;
        super.reload(force);
    }

    @Override
    public List<JSONObject> parseItems(JSONArray data) {
        // On the first page, prepend the invite-friends header item
        if (headerPending && showInviteHeader) {
            // Cleared whether or not a header is added, so later pages never get one.
            headerPending = false;
            List<JSONObject> items = new ArrayList<>();
            // An empty or null first page yields an empty list with no header, so the card never
            // appears on its own. Example: two followers give three items, the marker at index 0
            // and then both followers.
            if (data != null && data.length() > 0) {
                // The marker is a bare JSON object whose type is header; getViewTypeFor looks for
                // exactly this value.
                JSONObject header = new JSONObject();
                try {
                    header.putOpt("type", "header");
                } catch (Exception e) {
                }

                items.add(header);

                int len = data.length();
                for (int i = 0; i < len; i++) {
                    items.add(data.optJSONObject(i));
                }
            }
            return items;
        }

        // Later pages, and lists without the card, go through the base parsing unchanged.
        headerPending = false;
        return super.parseItems(data);
    }

    @Override
    public int getViewTypeFor(int position) {
        if ((getItems() != null) & (getItems().size() > 0)) {
            JSONObject data = getItems().get(position);
            // Only the marker item gets type 8; every other item keeps the base adapter's type.
            if (data != null && "header".equals(data.optString("type"))) {
                return 8;
            }
        }

        return super.getViewTypeFor(position);
    }

    @Override
    public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 8) {
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_home_invite_friends, parent, false);
            return new InviteHeaderHolder(headerView);
        }

        // Any type other than 8 is drawn as a user row tagged profilefollows.
        return UserDetailsHolder.create(parent, "profilefollows", getHelper());
    }

    /**
     * Inner rather than static, so its buttons can clear the adapter's showInviteHeader and call
     * removeHeader.
     */
    public class InviteHeaderHolder extends BaseExploreHolder {

        private int avatarSize = AppResources.getDimensionPixelSize(com.garralix.android.R.dimen.avatar_size_invite_friends_header);
        private Button inviteButton;
        private View closeButton;
        private FrameLayout avatarsContainer;

        private boolean loadingFriends = false;
        private boolean collapsing = false;
        private JSONArray friends;

        public InviteHeaderHolder(View itemView) {
            super(itemView);

            // Each later avatar is shifted by half an avatar width, so neighbours overlap by half.
            // Example: with avatarSize 40 the three left margins are 0, 20 and 40.
            int overlap = avatarSize / 2;

            inviteButton = (Button) itemView.findViewById(R.id.btn_invite_friends);
            closeButton = itemView.findViewById(R.id.btn_close);
            avatarsContainer = (FrameLayout) itemView.findViewById(R.id.avatars_container);

            UiHelper.setFullSpan(itemView);

            inviteButton.setOnClickListener(v -> {
                // Inviting goes through HomeActivity; in any other host the click only shows an
                // error toast.
                if (itemView.getContext() instanceof HomeActivity) {
                    // Cleared before the invite call, so the card stays off after a reload even if
                    // the invite never succeeds; the card only collapses on success.
                    showInviteHeader = false;
                    ((HomeActivity) itemView.getContext()).inviteFriends(new ContextApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            collapse();

                            AnalyticsHelper.logEventAsync("Invite Friends Home",
                                    "User ID", SessionManager.getInstance().getUserId());
                        }
                    });
                } else {
                    ToastUtils.showToastResource(itemView.getContext(), R.string.error_message_favorite);
                }
            });

            closeButton.setOnClickListener(v -> {
                showInviteHeader = false;
                collapse();

                AnalyticsHelper.logEventAsync("Invite Friends Home Dismiss",
                        "User ID", SessionManager.getInstance().getUserId());
            });

            // Placeholder avatars, overlapping by half their width
            for (int i = 0; i < 3; ++i) {
                // Three slots are made here, and bind later reuses them by child index 0 to 2, so
                // this count must match the loop there.
                CustomImageView v = new CustomImageView(itemView.getContext());
                v.setBackgroundResource(R.drawable.rounded_picture_background_placeholder);
                UserAvatarUtils.loadAvatar(v, null, avatarSize, avatarSize, true);

                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(avatarSize, avatarSize, Gravity.START);
                if (i > 0) p.leftMargin = i * overlap;

                avatarsContainer.addView(v, p);
            }
        }

        public void collapse() {
            // The guard stops a second click from starting another animation and removing a second
            // item; collapsing is never reset, so this holder collapses once.
            if (collapsing) {
                return;
            }
            collapsing = true;
            int minHeight = AppResources.getDimensionPixelSize(R.dimen.spacing_inset);

            // Animates from the current measured height down to spacing_inset over 300 ms, writing
            // each frame into the layout params and requesting a new layout.
            ValueAnimator anim = ValueAnimator.ofInt(itemView.getMeasuredHeight(), minHeight);
            anim.setDuration(300);
            anim.addUpdateListener(animation -> {
                int height = (int) animation.getAnimatedValue();
                itemView.getLayoutParams().height = height;
                itemView.requestLayout();
            });

            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The marker is removed from the items only after the animation ends.
                    removeHeader();
                }
            });

            anim.start();
        }

        @Override
        public void bind(JSONObject data, int position, PagedListAdapter.OnItemClickListener listener) {
            // Friends are fetched at most once at a time per holder, and only with a current
            // Facebook token; once friends is non-null no further fetch starts.
            if (AccessToken.getCurrentAccessToken() != null && friends == null && !loadingFriends) {
                loadingFriends = true;
                new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        "/me/friends",
                        null,
                        HttpMethod.GET,
                        response -> {
                            // On error an empty array is stored, so no retry happens and the
                            // placeholders stay.
                            if (response.getError() != null) {
                                friends = new JSONArray();
                            } else if (response.getJSONObject() != null) {
                                // If the response has no data array, friends stays null and the
                                // next bind fetches again; the same holds when the response body
                                // is null.
                                friends = response.getJSONObject().optJSONArray("data");
                                if (friends != null && friends.length() > 0) {
                                    // The first three friends fill the three slots in order, and
                                    // slots without a friend are hidden. Example: two friends show
                                    // two pictures and hide slot 2.
                                    for (int i = 0; i < 3; ++i) {
                                        JSONObject friend = friends.optJSONObject(i);
                                        if (friend != null) {
                                            CustomImageView iv = (CustomImageView) avatarsContainer.getChildAt(i);
                                            iv.setVisibility(View.VISIBLE);
                                            iv
                                                    .loadUri(ImageRequest.getProfilePictureUri(friend.optString("id"), avatarSize, avatarSize))
                                                    .setCircular()
                                                    .loadWithoutCallback();
                                        } else {
                                            avatarsContainer.getChildAt(i).setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }

                            // Reset on every outcome so that a null result can be retried.
                            loadingFriends = false;
                        }
                ).executeAsync();
            }
        }
    }

    /**
     * Assumes the header is the item at index 0, where parseItems placed it, then redraws the
     * whole list.
     */
    private void removeHeader() {
        getItems().remove(0);
        notifyDataSetChanged();
    }

}
