/*
 * Binds a followable search-query row: a background image, a title, an optional relative date and
 * a follow button. The image comes from the item's imageUrl or from a URL built for the item's
 * locale. On each bind the follow state is read from FollowApi and a new FollowClickListener is
 * attached; it reads this holder's fragment, followListener and followButton fields and waits for
 * login first when a fragment is set. Tapping the row calls the list listener, for some items
 * first handing the loaded background drawable to the results screen.
 */
package com.garralix.android.views.cards;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.fragments.SearchResultsFragment2;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.FollowApi;
import com.garralix.android.util.FollowItemUtil;
import com.garralix.android.util.ImageHelper;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.util.StringUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.components.CustomImageView;

import org.json.JSONObject;

public class SearchQueryFollowHolder extends BaseExploreHolder {
    /**
     * Row height: the avatar dimension plus an inset on each side. It is also used as the
     * background image height.
     */
    private final int avatarSize;
    private int quarterSpacing = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_quarter);
    private TextView titleView;
    private TextView lastActiveView;
    private View touchFeedbackView;
    private View topSpace;
    private CustomImageView backgroundImage;

    /**
     * When non-null, follow taps are deferred through runAfterLogin; the one-argument constructor
     * leaves it null.
     */
    BaseFragment fragment;
    /**
     * Notified with the new follow state on tap, and again from the result callback when a request
     * fails.
     */
    FollowStateListener followListener;
    Button followButton;
    CraftLocale locale;

    int displayWidth;
    int projectsSpacing;
    int insetSpacing;

    public SearchQueryFollowHolder(View itemView) {
        // Defaults to no fragment and to an inset at the bottom.
        this(itemView, null, true);
    }

    public SearchQueryFollowHolder(View itemView, BaseFragment mainFragment, boolean bottomSpace) {
        super(itemView);

        View content = itemView.findViewById(R.id.content);
        View innerContainer = itemView.findViewById(R.id.inner_container);
        avatarSize = AppResources.getDimensionPixelSize(R.dimen.craft_item_page_avatar_size) + AppResources.getDimensionPixelSize(R.dimen.spacing_inset) * 2;
        innerContainer.getLayoutParams().height = avatarSize;

        fragment = mainFragment;

        displayWidth = DisplayUtils.getScreenWidth(itemView.getContext());
        backgroundImage = (CustomImageView) itemView.findViewById(R.id.image_view_bg);

        projectsSpacing = AppResources.getDimensionPixelSize(R.dimen.user_row_projects_spacing);

        topSpace = itemView.findViewById(R.id.top_space);

        followButton = (Button) itemView.findViewById(R.id.btn_follow);

        titleView = (TextView) itemView.findViewById(R.id.text_view_title);
        lastActiveView = (TextView) itemView.findViewById(R.id.text_view_last_active);
        lastActiveView.setVisibility(View.GONE);

        touchFeedbackView = itemView.findViewById(R.id.touch_feedback_view);

        insetSpacing = AppResources.getDimensionPixelSize(R.dimen.spacing_inset);

        // bottomSpace decides whether the content gets an inset at the bottom as well as on the
        // other three sides.
        if (bottomSpace) {
            content.setPadding(insetSpacing, insetSpacing, insetSpacing, insetSpacing);
        } else {
            content.setPadding(insetSpacing, insetSpacing, insetSpacing, 0);
        }
    }

    /**
     * While this returns true, the top spacer is shown only for the item at position 0. An
     * override returning false hides the spacer at every position.
     */
    public boolean showsTopSpace() {
        return true;
    }

    public interface FollowStateListener {
        public void onFollowChanged(boolean follows);
    }

    public static SearchQueryFollowHolder create(ViewGroup parent) {
        Context context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_item_search_query_following, parent, false);
        return new SearchQueryFollowHolder(itemView);
    }

    @Override
    public void bind(final JSONObject item, final int position, final PagedListAdapter.OnItemClickListener listener) {
        // Cleared first because the holder is recycled and the old image would otherwise show
        // until the new one loads.
        backgroundImage.clearAll();
        final String query = item.optString("query");
        final String vertical = item.optString("vertical");
        final String languageTag = item.optString("languageTag");
        CraftLocale itemLocale;
        // An empty or unrecognized language tag falls back to the default locale, which is then
        // used to build the media URL.
        if (TextUtils.isEmpty(languageTag)) {
            itemLocale = CraftLocale.getDefault();
        } else {
            itemLocale = CraftLocale.forLanguageTag(languageTag);
            if (itemLocale == null) {
                itemLocale = CraftLocale.getDefault();
            }
        }
        String avatarUrl = item.optString("imageUrl");
        // A built URL is written back into the item, so later binds of the same JSON object skip
        // rebuilding it. A failing put is only logged, and the URL is still used.
        if (TextUtils.isEmpty(avatarUrl)) {
            avatarUrl = ImageHelper.buildMediaUrl(itemLocale, item);
            try {
                item.put("imageUrl", avatarUrl);
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }

        backgroundImage.load(avatarUrl, displayWidth, avatarSize).loadWithoutCallback();

        if (showsTopSpace()) {
            if (position == 0) {
                topSpace.setVisibility(View.VISIBLE);
            } else {
                topSpace.setVisibility(View.GONE);
            }
        } else {
            topSpace.setVisibility(View.GONE);
        }

        String title = item.optString("label");
        if (TextUtils.isEmpty(title)) {
            title = StringUtils.capitalizeFirst(query);
        }
        // The target id from FollowItemUtil and the item type together key both the state lookup
        // and the follow requests.
        final String followedId = FollowItemUtil.getRelatedQueryId(item);
        final String type = item.optString("type");

        titleView.setText(title);

        long createdAt = item.optLong("created", 0);
        // Only a positive created timestamp is shown as a relative date; a missing or zero value
        // hides the line.
        if (createdAt > 0) {
            lastActiveView.setText(StringUtils.formatRelativeDate(item.optLong("created"), false));
            lastActiveView.setVisibility(View.VISIBLE);
        } else {
            lastActiveView.setVisibility(View.GONE);
        }

        followButton.setVisibility(View.VISIBLE);

        // The state is read again on every bind, so a recycled row shows the current item's follow
        // status rather than the last item's.
        boolean isFollowing = FollowApi.isFollowing(type, followedId);
        UiHelper.setFollowStateFull(followButton, isFollowing, true, locale);

        // A new listener on each bind carries the type and id of the current item.
        followButton.setOnClickListener(new FollowClickListener(this, type, followedId));
        touchFeedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // For a "search_query" item with an empty vertical and a loaded background,
                    // the drawable is placed in a static field on SearchResultsFragment2 before
                    // the click is forwarded.
                    if (JsonUtils.isVerticalEmpty(item) && "search_query".equals(type) && backgroundImage.isLoaded() && backgroundImage.getDrawable() != null) {
                        SearchResultsFragment2.pendingTransitionImage = backgroundImage.getDrawable();
                    }
                    listener.onItemClick(item, position, SearchQueryFollowHolder.this);
                }
            }
        });
    }

}
