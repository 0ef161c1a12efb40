/*
 * Binds a user entry into a details card with an avatar, name, about text, a member-since line, a
 * follow button and the user's last published projects with a count. The constructor finds the
 * views, reads the spacing dimensions, hides the optional parts and pads the content according to
 * fullPadding. bind fills all of these from the item JSON and uses the locale set through
 * setLocale for its texts. Project rows in lastPublishedContainer are kept across binds and
 * reused; new rows are inflated through the adapter's ImageLoader, and each carries a
 * ProjectRowHolder tag that bindLastPublished reads. A follow tap updates the button at once,
 * notifies FollowStateListener and reverts if FollowApi reports an error.
 */
package com.garralix.android.views.cards;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.ImageLoader;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.util.FollowApi;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StringUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.UserAvatarImageView;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.components.CustomImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDetailsHolder extends BaseExploreHolder {
    private UserAvatarImageView avatarView;
    private TextView aboutView;
    private TextView nameView;
    private TextView lastActiveView;
    private TextView cityView;
    private TextView projectsCountView;
    private View touchFeedbackView;
    private View topSpace;
    /**
     * Top padding given to every project row after the first.
     */
    private int insetQuarter;
    private LinearLayout lastPublishedContainer;
    Button followButton;
    CraftLocale locale;
    FollowStateListener followListener;
    /**
     * Content padding on all sides; the bottom is 0 when fullPadding is false.
     */
    int insetPadding;
    ImageLoader adapterImageLoader;
    int projectSpacing;
    String source;

    /**
     * Null when the three-argument constructor is used; follow toggles then run directly.
     */
    BaseFragment fragmentHost;


    public static UserDetailsHolder create(ViewGroup parent, String source, ImageLoader adapterImageLoader) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_user_details, parent, false);
        return new UserDetailsHolder(v, source, adapterImageLoader);
    }


    public UserDetailsHolder(View v, String source, ImageLoader adapterImageLoader) {
        // This variant has no host fragment and uses full padding.
        this(v, null, true, source, adapterImageLoader);
    }

    public UserDetailsHolder(View v, BaseFragment fragmentHost, boolean fullPadding, String source,
                             ImageLoader adapterImageLoader) {
        super(v);

        this.adapterImageLoader = adapterImageLoader;
        this.source = source;
        this.fragmentHost = fragmentHost;

        projectSpacing = AppResources.getDimensionPixelSize(R.dimen.user_row_projects_spacing);
        insetQuarter = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_quarter);


        topSpace = v.findViewById(R.id.top_space);
        avatarView = v.findViewById(R.id.image_view_user_avatar);
        avatarView.removeTouchFeedback();
        followButton = v.findViewById(R.id.btn_follow);
        aboutView = v.findViewById(R.id.text_view_user_about);
        nameView = v.findViewById(R.id.text_view_author_name);
        cityView = v.findViewById(R.id.text_view_city);
        cityView.setVisibility(View.GONE);
        lastActiveView = v.findViewById(R.id.text_view_last_active);
        lastActiveView.setVisibility(View.GONE);
        projectsCountView = v.findViewById(R.id.text_view_projects_count);
        lastPublishedContainer = v.findViewById(R.id.last_published_container);
        lastPublishedContainer.setVisibility(View.GONE);
        touchFeedbackView = v.findViewById(R.id.touch_feedback_view);

        View container = v.findViewById(R.id.content);

        insetPadding = AppResources.getDimensionPixelSize(R.dimen.spacing_inset);
        if (fullPadding) {
            container.setPadding(insetPadding, insetPadding, insetPadding, insetPadding);
        } else {
            container.setPadding(insetPadding, insetPadding, insetPadding, 0);
        }
    }

    public boolean isTopSpaceVisible() {
        return true;
    }

    public void bindLastPublished(View v, JSONObject lastPublishedItem) {
        // The view's tag must be the ProjectRowHolder set when the row was added. A null item
        // hides the row, which happens to surplus rows when the new list is shorter than the
        // existing children.
        ProjectRowHolder holder = (ProjectRowHolder) v.getTag();
        if (lastPublishedItem != null) {
            v.setVisibility(View.VISIBLE);
            CustomImageView image = holder.imageView;
            image.clearAll();
            String previewImage = lastPublishedItem.optString("previewImage");
            // With an empty preview the image stays cleared, so a recycled row shows no old
            // picture.
            if (!TextUtils.isEmpty(previewImage)) {
                image.load(previewImage, image.getLayoutParams().width, image.getLayoutParams().height).loadWithoutCallback();
            }
            holder.titleView.setText(lastPublishedItem.optString("title"));
        } else {
            v.setVisibility(View.GONE);
        }
    }

    @Override
    public void bind(final JSONObject item, int position, final PagedListAdapter.OnItemClickListener clickListener) {
        avatarView.clearImage();

        // isTopSpaceVisible always returns true here and is public, so a subclass can override it;
        // the top space then appears only above the item at position 0.
        if (isTopSpaceVisible()) {
            if (position == 0) {
                topSpace.setVisibility(View.VISIBLE);
            } else {
                topSpace.setVisibility(View.GONE);
            }
        } else {
            topSpace.setVisibility(View.GONE);
        }

        String about = item.optString("about");
        if (TextUtils.isEmpty(about)) {
            aboutView.setVisibility(View.GONE);
        } else {
            aboutView.setText(about);
            aboutView.setVisibility(View.VISIBLE);
        }
        final long userId = item.optLong("id");
        nameView.setText(item.optString("name"));
        long created = item.optLong("created", 0);

        // A missing or zero "created" leaves the line INVISIBLE, which keeps its space, while the
        // constructor had set it to GONE.
        if (created > 0) {
            lastActiveView.setText(StringResources.getLocalizedString(locale,
                    R.string.member_since, StringUtils.formatRelativeDate(created, false)));
            lastActiveView.setVisibility(View.VISIBLE);
        } else {
            lastActiveView.setVisibility(View.INVISIBLE);
        }

        avatarView.setUser(item, avatarView.getLayoutParams().width,
                avatarView.getLayoutParams().height, true)
                .clearTransformation();

        // no follow button on the current user's own row
        if (SessionManager.getInstance().isLoggedIn()
                && item.optLong("id", -2) == SessionManager.getInstance().getUserIdValue()) {
            followButton.setVisibility(View.GONE);
        } else {
            followButton.setVisibility(View.VISIBLE);
            // The button's starting state comes from FollowApi.isUserFollowed at bind time.
            boolean following = FollowApi.isUserFollowed(userId);

            UiHelper.setFollowStateFull(followButton, following, false, locale);

            followButton.setOnClickListener(new View.OnClickListener() {
                // Holds the state shown after the latest toggle until the callback flips it back.
                boolean following;

                @Override
                public void onClick(View v) {
                    // With a host fragment, the toggle is passed to runAfterLogin instead of
                    // running directly.
                    if (fragmentHost != null) {
                        fragmentHost.runAfterLogin(new Runnable() {
                            @Override
                            public void run() {
                                toggleFollow();
                            }
                        });
                    } else {
                        toggleFollow();
                    }
                }

                final void toggleFollow() {
                    // State is re-read from FollowApi on each tap, not taken from the field, and
                    // the local value decides which call is made: true means unfollow.
                    boolean following = FollowApi.isUserFollowed(userId);
                    this.following = !following;
                    UiHelper.setFollowState(followButton, this.following);
                    if (followListener != null) {
                        followListener.onFollowStateChanged(this.following);
                    }
                    // The button stays disabled until the callback re-enables it, so a second tap
                    // cannot start another request while one is pending.
                    followButton.setEnabled(false);
                    if (following) {
                        FollowApi.unfollowUser(userId, source, followCallback);
                    } else {
                        FollowApi.followUser(userId, source, followCallback);
                    }
                }

                FollowApi.FollowCallback followCallback = new FollowApi.FollowCallback() {
                    @Override
                    public void onResult(JSONObject result, ApiFailure error) {
                        // This flips the field back to its value from before the toggle. Example:
                        // false becomes true in toggleFollow and false again here; on an error
                        // that value restores the button and the listener.
                        following = !following;
                        // on failure restore the previous state in the UI
                        if (error != null) {
                            UiHelper.setFollowState(followButton, following);
                            if (followListener != null) {
                                followListener.onFollowStateChanged(following);
                            }
                        }
                        followButton.setEnabled(true);
                    }
                };
            });
        }

        JSONArray lastPublished = item.optJSONArray("lastPublished");
        if (lastPublished != null && lastPublished.length() > 0) {
            int count = lastPublished.length();
            int currentChildren = lastPublishedContainer.getChildCount();
            // The loop runs over the larger of the item count and the existing row count. Example:
            // 2 projects and 3 existing rows loop 3 times; the third row gets a null project and
            // is hidden.
            if (count <= currentChildren) {
                count = currentChildren;
            }
            // reuse existing rows, inflate new ones for the rest
            for (int i = 0; i < count; i++) {
                final JSONObject project = lastPublished.optJSONObject(i);

                // This condition amounts to i >= currentChildren, meaning there is no existing row
                // to reuse at this index.
                if (currentChildren == 0 || (currentChildren > 0 && i > currentChildren - 1)) {

                    if (adapterImageLoader != null) {
                        // The index is captured for the binder. The first row gets no top margin
                        // or padding; each later row gets the projectSpacing margin and the
                        // insetQuarter top padding.
                        final int rowIndex = i;
                        adapterImageLoader.inflate(R.layout.view_project_row,
                                null,
                                new ImageLoader.RowBinder() {
                                    @Override
                                    public void bind(View view, int layoutRes, ViewGroup parent) {
                                        ProjectRowHolder rowHolder = new ProjectRowHolder();
                                        rowHolder.imageView = view.findViewById(R.id.image_view);
                                        rowHolder.imageView.removeTouchFeedbackView();

                                        rowHolder.titleView = view.findViewById(R.id.text_view_title);

                                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
                                                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        if (rowIndex > 0) {
                                            lp.topMargin = projectSpacing;
                                        }
                                        // The row is added to the container and then tagged and
                                        // bound inside the binder, so bindLastPublished finds the
                                        // tag it needs.
                                        lastPublishedContainer.addView(view, lp);

                                        if (rowIndex > 0) {
                                            view.setPadding(0, insetQuarter, 0, 0);
                                        }

                                        view.setTag(rowHolder);
                                        bindLastPublished(view, project);
                                    }
                                });
                    } else {
                        // Without an image loader, no further rows are added. The count text and
                        // the click listener below are still set.
                        break;
                    }

                    // Skips the direct bind below, because a new row is bound in its binder.
                    continue;
                }


                // An existing child at this index is reused and rebound to the new project or
                // hidden.
                bindLastPublished(lastPublishedContainer.getChildAt(i), project);
            }


            int publishedCount = item.optInt("publishedItemCount");

            String countString;
            // Exactly 1 gives the singular string; any other value, including 0 when
            // "publishedItemCount" is missing, gives the plural string with the number.
            if (publishedCount == 1) {
                countString = StringResources.getLocalizedString(locale,
                        R.string.published_project);
            } else {
                countString = StringResources.getLocalizedString(locale,
                        R.string.published_projects, publishedCount);
            }

            projectsCountView.setText(countString);

            lastPublishedContainer.setVisibility(View.VISIBLE);
            projectsCountView.setVisibility(View.VISIBLE);
        } else {
            // A missing or empty array hides both the rows and the count.
            lastPublishedContainer.setVisibility(View.GONE);
            projectsCountView.setVisibility(View.GONE);
        }

        touchFeedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The item and position come from this bind call, so a recycled holder reports
                    // its latest binding.
                    clickListener.onItemClick(item, position, UserDetailsHolder.this);
                }
            }
        });
    }


    /**
     * Holds one project row's views and is stored as that row's tag, so a reused row can be
     * rebound without looking up its views again.
     */
    public static class ProjectRowHolder {
        CustomImageView imageView;
        TextView titleView;
    }

    /**
     * Called with the new state when the follow button is tapped, and with the restored state when
     * the request fails.
     */
    public interface FollowStateListener {
        void onFollowStateChanged(boolean followed);
    }


    public UserAvatarImageView getAvatarView() {
        return avatarView;
    }

    public void setFollowListener(FollowStateListener followListener) {
        this.followListener = followListener;
    }

    public Button getFollowButton() {
        return followButton;
    }

    public void setLocale(CraftLocale locale) {
        this.locale = locale;
    }
}
