/*
 * Shows query tiles in a square-cell grid, 3 columns on phones and 5 on tablets, with tile size
 * worked out from the screen width in configureLayout before the base setup reads the layout
 * manager and decoration. The tile list is taken once, through ensureLoaded, from the
 * application's pending-request list. Each tile is drawn by CategoryViewHolder, which stacks a
 * greyscale image over a colour copy of the same media and fades them to mark a query as pending
 * or followed. Clicks are passed to the item click listener with the tile's item and position.
 */
package com.garralix.android.views.adapters;

import android.animation.AnimatorSet;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.FollowApi;
import com.garralix.android.util.FollowItemUtil;
import com.garralix.android.util.Logger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.GridLayoutManagerWrapper;
import com.garralix.android.views.GridSpacingItemDecoration;
import com.garralix.android.views.cards.BaseExploreHolder;
import com.garralix.android.views.components.CustomImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TopQueriesAdapter extends PagedAdapter {

    public static final List<JSONObject> topQueries = new ArrayList<>();
    GridLayoutManagerWrapper layoutManager;
    GridSpacingItemDecoration spacingDecoration;
    int fullWidth;
    int imageSize;
    int containerWidth;
    int spacing;

    private int gridSpacing;
    String language;

    boolean compactMode;
    CraftLocale localizer;
    boolean loaded = false;

    public TopQueriesAdapter(RecyclerView container, String language, boolean compact) {
        // No refresh layout is passed, and auto-refresh is off.
        super(container, null, false);
        this.language = language;
        this.localizer = CraftLocale.getDefault();
        this.compactMode = compact;
    }

    public void ensureLoaded() {
        if (!loaded) {
            // The flag is set before loading, so later calls do nothing even if the first call
            // found no pending requests.
            loaded = true;
            loadTopQueries();
        }
    }

    public void loadTopQueries() {
        ArrayList<JSONObject> backgroundQueries = CraftApplication.getInstance().getPendingRequests();
        // A null or empty pending list leaves the adapter's state as it was.
        if (backgroundQueries != null && backgroundQueries.size() > 0) {
            setItems(backgroundQueries);
            showEmptyView = false;
            // The whole list is set at once, so no further pages are expected.
            hasMore = false;
            notifyDataSetChanged();
        }
    }

    @Override
    protected void setupView() {
        // configureLayout must run first: layoutManager and spacingDecoration are null until it
        // does, and they are what createLayoutManager and createItemDecoration return.
        configureLayout();
        super.setupView();
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        return layoutManager;
    }

    @Override
    public RecyclerView.ItemDecoration createItemDecoration() {
        return spacingDecoration;
    }

    @Override
    public ApiCall createRequest() {
        // The request asks for a size of 96 through the unsecured API helper.
        return ApiHelper.getUnsecured("/api/search/top-queries.json", "size", 96);
    }

    @Override
    public int getLayoutType() {
        return 2;
    }

    @Override
    public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Every tile uses the same holder and tile size, whatever the view type.
        return CategoryViewHolder.create(parent, imageSize, compactMode);
    }

    public static class CategoryViewHolder extends BaseExploreHolder {

        View mainContainer;
        int itemSize;
        CustomImageView imageView;
        CustomImageView colorImageView;
        TextView titleView;
        View iconTextView;
        View touchFeedbackView;
        String appName;
        AnimatorSet animator;
        CraftLocale locale;
        private final boolean compact;

        /**
         * Inflates the square tile layout with the parent's context, without attaching it.
         */
        public static CategoryViewHolder create(ViewGroup parent, int itemSize, boolean compactMode) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.list_item_category_square, parent, false);
            return new CategoryViewHolder(view, itemSize, compactMode);
        }

        public CategoryViewHolder(View view, int itemSize, boolean compactMode) {
            super(view);

            compact = compactMode;
            appName = CraftApplication.getInstance().getAppName();
            mainContainer = view.findViewById(R.id.main_container);

            this.itemSize = itemSize;
            imageView = (CustomImageView) view.findViewById(R.id.image_view);

            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 turns imageView greyscale, while colorImageView keeps its colour, so
            // fading imageView out reveals the colour version under it.
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            imageView.getImageView().setColorFilter(filter);
            colorImageView = (CustomImageView) view.findViewById(R.id.color_image_view);
            titleView = (TextView) view.findViewById(R.id.text_view_title);
            iconTextView = view.findViewById(R.id.icon_text_view);
            imageView.setPriorityImmediate(true);
            touchFeedbackView = view.findViewById(R.id.touch_feedback_view);

            // Forces a square cell of itemSize pixels on both axes.
            view.getLayoutParams().height = itemSize;
            view.getLayoutParams().width = itemSize;
        }

        public void animateSelection(boolean selected) {
            // A running animation is cancelled first so two fades never act on the same views
            // together.
            if (animator != null && animator.isRunning()) animator.cancel();
            if (selected) {
                animator = ViewAnimations.createAlphaSet(animator, null,
                        iconTextView, 1f,
                        imageView, 0f
                );
            } else {

                animator = ViewAnimations.createAlphaSet(animator, null,
                        iconTextView, 0f,
                        imageView, 1f
                );
            }

            animator.start();
        }

        @Override
        public void bind(final JSONObject item, final int position, final OnItemClickListener itemClickListener) {
            imageView.clearAll();
            colorImageView.clearAll();
            String labelKey = FollowItemUtil.getRelatedQueryId(item);
            boolean isPending = SessionManager.getInstance().containsPendingFollowQuery(labelKey);
            boolean followed = FollowApi.isFollowing("search_query", labelKey);
            // A tile counts as selected when its query is either awaiting a follow in the session
            // or already followed.
            boolean selected = isPending || followed;
            try {
                titleView.setText(item.optString("label"));
                if (locale == null) {
                    locale = CraftLocale.getDefault();
                }
                // Both image views load the same localized media at the square tile size.
                JSONObject localizedCopy = FollowItemUtil.getOrCreateMedia(locale, item);
                imageView.loadJson(localizedCopy, itemSize, itemSize).loadWithoutCallback();
                colorImageView.loadJson(localizedCopy, itemSize, itemSize).loadWithoutCallback();
                // The alpha values match the end states of animateSelection, so a bound tile looks
                // the same as one that finished animating.
                if (selected) {
                    iconTextView.setAlpha(1f);
                    imageView.setAlpha(0f);
                } else {
                    iconTextView.setAlpha(0f);
                    imageView.setAlpha(1f);
                }
            } catch (Exception ex) {
                CrashReporter.logException(ex);
            }
            touchFeedbackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(item, position, CategoryViewHolder.this);
                    }
                }
            });
            // With debug logging on, the first three tiles animate into the selected state on
            // every bind.
            if(Logger.debugEnabled && position < 3) {
                animateSelection(true);
            }
        }
    }

    public void configureLayout() {
        int gridColumns;
        boolean tablet = DeviceUtils2.isTablet(getContext());
        if (tablet) {
            gridColumns = 5;
        } else {
            gridColumns = 3;
        }

        gridSpacing = AppResources.getDimensionPixelOffset(R.dimen.spacing_inset_eights);
        spacing = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_eights);
        containerWidth = DisplayUtils.getScreenWidth(getContext());
        // Leaves one gap on each side of every column; for example, a 1080-pixel width, 3 columns
        // and 12-pixel spacing give (1080 − 4 × 12) / 3 = 344 pixels per tile.
        int itemSize = (containerWidth - (gridColumns + 1) * gridSpacing) / gridColumns;
        imageSize = itemSize;
        fullWidth = containerWidth;
        layoutManager = new GridLayoutManagerWrapper(getContext(), gridColumns);
        // The decoration uses the same spacing and column count as the tile size computation, so
        // the tiles and gaps fill the width.
        spacingDecoration = new GridSpacingItemDecoration(getContext(), gridSpacing, gridSpacing, gridColumns, true);
    }
}
