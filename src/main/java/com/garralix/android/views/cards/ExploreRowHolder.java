/*
 * Binds a search-query explore entry into a row with a 16:9 thumbnail, a title, an optional "see
 * more" subtitle and an optional follow button. The constructor derives the usable image width
 * from the given width minus the container's horizontal padding, then sizes the container's height
 * from that width, so setImageWidth must run before applyThumbHeight. bind delegates to
 * bindWithActivity, which resolves the title, hooks the follow button to FollowApi for the related
 * query id and loads locale-specific media. On a tap it stores the loaded drawable on
 * SearchResultsFragment2 before calling the click listener. Follow changes are reported through
 * OnRowActionListener.
 */
package com.garralix.android.views.cards;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.fragments.SearchResultsFragment2;
import com.garralix.android.util.ContextUtils;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.FollowApi;
import com.garralix.android.util.FollowItemUtil;
import com.garralix.android.util.StringUtils;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.components.CustomImageView;

import org.json.JSONObject;

public class ExploreRowHolder extends BaseExploreHolder {
    private final String source;
    OnRowActionListener listener;
    BaseActivity activity;
    Button followButton;
    View container;
    CustomImageView imageView;
    TextView titleView;
    TextView subtitleView;
    String craftName;
    /**
     * Holds -1 until setImageWidth runs; the constructor calls it before anything reads the width.
     */
    int imageWidth = -1;
    /**
     * Null means the follow button is shown; see shouldShowFollow.
     */
    Boolean showFollow;
    CraftLocale locale;
    private final String appName;
    // -1 means the radius has not been loaded yet
    static float thumbCornerRadius = -1f;


    public static ExploreRowHolder create(ViewGroup parent, CraftLocale locale, int width, Boolean showFollow, String source) {
        return createWithLayout(R.layout.list_item_explore_row_one_column, parent, locale, width, showFollow, source);
    }

    public static ExploreRowHolder createWithLayout(int layout, ViewGroup parent, CraftLocale locale, int width, Boolean showFollow, String source) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ExploreRowHolder(v, locale, width, showFollow, source);
    }

    public ExploreRowHolder(View v, CraftLocale locale, int width, String source) {
        this(v, locale, width, null, source);
    }

    public ExploreRowHolder(View v, CraftLocale locale, int width, Boolean showFollow, String source) {
        super(v);
        this.source = source;
        this.showFollow = showFollow;

        container = v.findViewById(R.id.main_container);
        // The container must be found first, because the width calculation reads its padding, and
        // applyThumbHeight at the end of the constructor depends on this width.
        setImageWidth(width);


        craftName = CraftApplication.getInstance().getCraftType().getCraftName();

        // The radius is static, so it is read from the dimension resources once, by the first
        // holder built, and shared by all later holders.
        if (thumbCornerRadius == -1) {
            thumbCornerRadius = AppResources.getDimensionPixelSize(R.dimen.explore_thumb_corner_radius);
        }
        this.locale = locale;

        followButton = v.findViewById(R.id.btn_follow);
        // Not every row layout has a follow button, so its visibility is set only when the view
        // exists.
        if (followButton != null) {
            if (shouldShowFollow()) {
                followButton.setVisibility(View.VISIBLE);
            } else {
                followButton.setVisibility(View.GONE);
            }
        }

        imageView = v.findViewById(R.id.image_view);
        imageView.removeTouchFeedbackView();
        imageView.setPriorityImmediate(true);
        titleView = v.findViewById(R.id.text_view_title);
        subtitleView = v.findViewById(R.id.text_view_subtitle);
        appName = CraftApplication.getInstance().getAppName();

        applyThumbHeight();
    }

    public boolean shouldShowFollow() {
        // A null flag counts as true; for example, the four-argument constructor passes null, so
        // those rows show the button.
        return showFollow != null ? showFollow.booleanValue() : true;
    }

    public void setImageWidth(int width) {
        // Example: width 720 with 16 px padding on each side gives an image width of 688.
        this.imageWidth = width - container.getPaddingLeft() - container.getPaddingRight();
    }

    @Override
    public void bind(JSONObject item, int position, final PagedListAdapter.OnItemClickListener clickListener) {
        bindWithActivity(null, item, position, clickListener, null);
    }

    public void bindWithActivity(final BaseActivity ownerActivity, final JSONObject item, final int position, final PagedListAdapter.OnItemClickListener clickListener,
                                 Drawable placeholderDrawable) {
        imageView.clearAll();

        String slug = item.optString("query");
        String title = item.optString("label");
        // When there is no label, the title is built from the query text by
        // StringUtils.capitalizeWords.
        if (TextUtils.isEmpty(title)) {
            title = StringUtils.capitalizeWords(slug);
        }

        item.optString("slug");

        if (shouldShowFollow()) {
            // With following enabled, the slug is replaced by the related query id from
            // FollowItemUtil; that id is the key used for both the follow state and the follow
            // request.
            slug = FollowItemUtil.getRelatedQueryId(item);

            // The activity is resolved once and kept for the life of the holder. The caller's
            // activity is preferred; otherwise the one found from the item view's context is used.
            if (activity == null) {
                if (ownerActivity != null) {
                    activity = ownerActivity;
                } else {
                    activity = (BaseActivity) ContextUtils.findActivity(itemView.getContext());
                }
            }

            // The button starts from FollowApi's current state for this query id. Any follow
            // change is passed to the row-action listener together with this row's item and
            // position.
            FollowApi.bindFollowButtonWithListener(activity, followButton,
                    "search_query",
                    slug,
                    FollowApi.isFollowing("search_query", slug),
                    true, source,
                    new FollowApi.SearchResultListener() {
                        @Override
                        public void onFollowChanged(String slug, String terms, boolean added) {
                            if (listener != null) {
                                listener.onRowAction(item, position, ExploreRowHolder.this);
                            }
                        }
                    });
        }

        try {
            // A null locale falls back to the default and is stored, so later binds reuse it.
            if (locale == null) {
                locale = CraftLocale.getDefault();
            }
            // Media is picked for the locale. Any exception from this lookup or from the image
            // load is sent to CrashReporter, and the title, subtitle and click handler below are
            // still set.
            JSONObject localizedItem = FollowItemUtil.getOrCreateMedia(locale, item);

            imageView.loadJson(localizedItem,
                    imageWidth,
                    container.getLayoutParams().height,
                    placeholderDrawable);

            // useCornerRadius returns false here and is a public method a subclass can override.
            // The radius must also be positive, which rules out both the unloaded -1 and a zero
            // dimension.
            if (useCornerRadius() && thumbCornerRadius > 0) {
                imageView.setRoundCornersRadius(thumbCornerRadius);
            }

            imageView.loadWithoutCallback();
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        titleView.setText(title);

        if (subtitleView != null) {
            // The subtitle view exists only in some layouts and uses the same resolved locale as
            // the image.
            subtitleView.setText(StringResources.getString(R.string.see_more_projects, locale));
        }


        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The drawable is stored only when the image has finished loading and is
                    // non-null, and it is set before the click is reported.
                    if (imageView.isLoaded() && imageView.getDrawable() != null) {
                        SearchResultsFragment2.pendingTransitionImage = imageView.getDrawable();
                    }
                    clickListener.onItemClick(item, position, ExploreRowHolder.this);
                }
            }
        });
    }

    public boolean useCornerRadius() {
        return false;
    }

    // 16:9 thumbnail
    public int computeThumbHeight() {
        // Example: an image width of 688 gives 688 × 9 / 16 = 387.
        return Math.round(imageWidth / (16f / 9f));
    }

    public void applyThumbHeight() {
        // The height goes on the container's existing layout params, and bindWithActivity passes
        // that height to the image load.
        container.getLayoutParams().height = computeThumbHeight();
    }

    public Button getFollowButton() {
        return followButton;
    }

    public void performFollowClick() {
        if (followButton != null) {
            // Runs the click handler that bindWithActivity attached; without a follow button
            // nothing happens.
            followButton.callOnClick();
        }
    }

    public interface OnRowActionListener {
        void onRowAction(JSONObject item, int position, RecyclerView.ViewHolder holder);
    }


    public void setListener(OnRowActionListener listener) {
        this.listener = listener;
    }

    public View getContainer() {
        return container;
    }

    public CustomImageView getImageView() {
        return imageView;
    }
}
