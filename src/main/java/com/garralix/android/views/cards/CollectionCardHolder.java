/*
 * View holder for a collection card that fills a cover image grid, an avatar grid, a title and an
 * item-count subtitle from one collection JSON object. bind drives everything: it clears the cover
 * grid, then calls bindCoverMedias and bindAccessList, which subclasses can override to lay the
 * same data out differently, and then sets the texts and the click handler. The image size given
 * to the constructor is kept in imageWidth and imageHeight and reused for every cover load.
 */
package com.garralix.android.views.cards;

import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.components.ImageViewGrid;
import com.garralix.android.views.components.ImageViewVerticalGrid;
import com.garralix.android.views.components.SquareFrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionCardHolder extends BaseExploreHolder {
    protected AppCompatImageView bookmarkIcon;
    protected ImageViewGrid coverGrid;
    protected View imageContainer;
    /**
     * Pixel size passed to the cover grid on each bind; subclasses read it too.
     */
    int imageHeight;
    int imageWidth;
    protected TextView subtitleText;
    protected TextView titleText;
    protected ImageViewVerticalGrid verticalGrid;

    /**
     * Optional views are null-checked here because the layouts that use this holder need not
     * contain the vertical grid or the bookmark icon.
     */
    public CollectionCardHolder(View view, boolean bookmarkedProfile, int imageWidth, int imageHeight) {
        super(view);
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.coverGrid = (ImageViewGrid) view.findViewById(R.id.image_view);
        this.verticalGrid = (ImageViewVerticalGrid) view.findViewById(R.id.image_view_vertical_grid);
        if (this.verticalGrid != null) {
            // Corner radius is fixed at 40 dp, converted to pixels for this view's display.
            this.verticalGrid.setCornerRadius(DisplayUtils.dpToPx(view.getContext(), 40));
        }
        this.titleText = (TextView) view.findViewById(R.id.title_text_view);
        this.subtitleText = (TextView) view.findViewById(R.id.subtitle_text_view);
        this.imageContainer = view.findViewById(R.id.image_view_container);
        if (this.imageContainer instanceof SquareFrameLayout) {
            this.imageContainer.setBackgroundResource(R.color.collection_card_bg_gray);
        }
        this.bookmarkIcon = (AppCompatImageView) view.findViewById(R.id.icon_text_view_bookmark);
        if (this.bookmarkIcon != null) {
            // The bookmark icon is shown only when bookmarkedProfile is true and is removed from
            // layout otherwise.
            this.bookmarkIcon.setVisibility(bookmarkedProfile ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the cover grid only for a non-null, non-empty array; otherwise it is made INVISIBLE,
     * so it still keeps its space in the layout.
     */
    public void bindCoverMedias(JSONArray coverMedias) {
        if (coverMedias != null && (coverMedias == null || coverMedias.length() > 0)) {
            this.coverGrid.setVisibility(View.VISIBLE);
            this.coverGrid.setImages(coverMedias, this.imageWidth, this.imageHeight);
            return;
        }
        this.coverGrid.setVisibility(View.INVISIBLE);
    }

    /**
     * With null, zero or one access entries the avatar grid is removed from layout; two or more
     * entries show it, so a single-entry list shows no avatars.
     */
    public void bindAccessList(JSONArray accessList) {
        if (accessList == null || accessList.length() <= 1) {
            this.verticalGrid.setVisibility(View.GONE);
            return;
        }
        this.verticalGrid.setVisibility(View.VISIBLE);
        // The avatar size comes from the grid's layout params, not from imageWidth and
        // imageHeight.
        this.verticalGrid.setAvatars(accessList, this.verticalGrid.getLayoutParams().width, this.verticalGrid.getLayoutParams().height);
    }

    /**
     * Fills the card from one collection object; the click listener captures json and position as
     * they are at this call.
     */
    @Override
    public void bind(final JSONObject json, final int position, final PagedListAdapter.OnItemClickListener listener) {
        // Clearing first drops images from any earlier bind before the new covers are set.
        this.coverGrid.clearImages();
        bindCoverMedias(json.optJSONArray("coverMedias"));
        bindAccessList(json.optJSONArray("accessList"));
        String title = json.optString("name");
        // A missing or empty "name" falls back to the localized untitled string.
        if (TextUtils.isEmpty(title)) {
            title = StringResources.getString(R.string.untitled, new Object[0]);
        }
        this.titleText.setText(title);
        JSONArray craftItemRootIds = json.optJSONArray("craftItemRootIds");
        String subtitle;
        // Exactly one entry uses the one_item string; any other length, including 0, goes through
        // n_items with the count, e.g. 4 entries format n_items with 4.
        if (craftItemRootIds != null) {
            if (craftItemRootIds.length() == 1) {
                subtitle = StringResources.getString(R.string.one_item, new Object[0]);
            } else {
                subtitle = StringResources.getString(R.string.n_items, new Object[]{Integer.valueOf(craftItemRootIds.length())});
            }
            this.subtitleText.setText(subtitle);
        } else {
            // A missing craftItemRootIds array shows the same text as an empty one: n_items with
            // 0.
            this.subtitleText.setText(StringResources.getString(R.string.n_items, new Object[]{Integer.valueOf(0)}));
        }
        // A null listener makes the click do nothing.
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(json, position, CollectionCardHolder.this);
                }
            }
        });
    }
}
