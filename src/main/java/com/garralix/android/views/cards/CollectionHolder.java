/*
 * Binds a collection card: a cover image grid sized from the holder width, an avatar grid of the
 * people with access, a title and an item count, plus a selection highlight that fades in or out.
 * Selection comes from the shared selectedIds set when one is given. Otherwise it comes from
 * CollectionFolderCache, checked against the current collection id or, failing that, the owner id.
 * Items with a negative id are drawn dimmed and ignore taps.
 */
package com.garralix.android.views.cards;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.components.ImageViewGrid;
import com.garralix.android.views.components.ImageViewVerticalGrid;
import com.garralix.android.views.components.SquareFrameLayout;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionHolder extends BaseExploreHolder {
    private ImageViewGrid coverGrid;
    private ImageViewVerticalGrid accessGrid;

    private TextView titleView;
    private TextView subtitleView;
    private SquareFrameLayout imageContainer;
    private Long ownerId;
    private Long collectionId;
    private View selectedBackground;
    private FrameLayout mainLayout;
    private TextView checkIcon;

    int width;
    Context context;
    Set<Long> selectedIds;

    public CollectionHolder(View itemView, Context context, Set<Long> selectedItems, int width, Long collectionId, Long ownerId) {
        super(itemView);
        this.context = context;
        this.width = width;
        this.collectionId = collectionId;
        this.ownerId = ownerId;
        this.selectedIds = selectedItems;
        mainLayout = (FrameLayout) itemView.findViewById(R.id.main_layout);
        selectedBackground = itemView.findViewById(R.id.selected_bg_view);
        coverGrid = (ImageViewGrid) itemView.findViewById(R.id.image_view);
        accessGrid = (ImageViewVerticalGrid) itemView.findViewById(R.id.image_view_vertical_grid);
        accessGrid.setCornerRadius(DisplayUtils.dpToPx(context, 40));

        titleView = (TextView) itemView.findViewById(R.id.title_text_view);
        subtitleView = (TextView) itemView.findViewById(R.id.subtitle_text_view);

        imageContainer = (SquareFrameLayout) itemView.findViewById(R.id.image_view_container);
        imageContainer.setDefaultDimenSpec(0);

        itemView.findViewById(R.id.icon_text_view_bookmark).setVisibility(View.GONE);

        checkIcon = (TextView) itemView.findViewById(R.id.icon_text_view_check);
        checkIcon.setVisibility(View.GONE);
    }

    /**
     * Fades the selection background over 200 ms, toward full alpha when selected and toward zero
     * otherwise. The fade starts from the view's current alpha rather than jumping to a fixed
     * value.
     */
    private void animateSelection(boolean isSelected) {
        if (isSelected) {
            ViewAnimations.animateAlpha(selectedBackground, 200, 1, selectedBackground.getAlpha(), null);
        } else {
            ViewAnimations.animateAlpha(selectedBackground, 200, 0, selectedBackground.getAlpha(), null);
        }
    }

    @Override
    public void bind(final JSONObject item, final int position, final PagedListAdapter.OnItemClickListener listener) {
        // Recycled holders keep their old images, so the grid is cleared before any new ones are
        // set.
        coverGrid.clearImages();
        final long id = item.optLong("id", 0);

        // A negative id marks an item that is shown at 0.7 alpha and cannot be clicked; the alpha
        // is only set when it differs. A missing id defaults to 0, which is drawn at full alpha
        // but still blocks clicks.
        if (id < 0) {
            if (mainLayout.getAlpha() != 0.7f) {
                mainLayout.setAlpha(0.7f);
            }
            bindSelection(item, id);
        } else {
            if (mainLayout.getAlpha() != 1f) {
                mainLayout.setAlpha(1f);
            }
        }

        JSONArray coverMedias = item.optJSONArray("coverMedias");

        if (coverMedias != null && (coverMedias != null && coverMedias.length() > 0)) {
            coverGrid.setVisibility(View.VISIBLE);
            // Cover height keeps a 0.88 width-to-height ratio: a width of 300 gives round(340.9) =
            // 341 px.
            int height = Math.round(this.width / 0.88f);
            coverGrid.setImages(coverMedias, this.width, height);
        } else {
            coverGrid.setVisibility(View.INVISIBLE);
        }

        // With a selection set, membership decides the highlight; without one, the folder cache
        // decides through bindSelection.
        if(selectedIds != null) {
            animateSelection(selectedIds.contains(item.optLong("id")));
        } else {
            bindSelection(item, id);
        }

        JSONArray accessList = item.optJSONArray("accessList");
        // The access grid appears only with two or more entries; a single entry or none hides it
        // entirely.
        if (accessList != null && accessList.length() > 1) {
            accessGrid.setVisibility(View.VISIBLE);
            accessGrid.setAvatars(accessList, accessGrid.getLayoutParams().width, accessGrid.getLayoutParams().height);
        } else {
            accessGrid.setVisibility(View.GONE);
        }


        String title = item.optString("name");
        if (TextUtils.isEmpty(title)) {
            title = StringResources.getString(R.string.untitled);
        }
        titleView.setText(title);

        // The count is the length of craftItemRootIds. A length of 1 uses the singular string and
        // any other length, including 0, uses the plural. A missing array shows 0 items.
        JSONArray rootIds = item.optJSONArray("craftItemRootIds");
        if(rootIds != null) {
            subtitleView.setText(rootIds.length() == 1 ? StringResources.getString(R.string.one_item) : StringResources.getString(R.string.n_items, rootIds.length()));
        } else {
            subtitleView.setText(StringResources.getString(R.string.n_items, 0));
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only positive ids are clickable, and the listener receives position + 1 rather
                // than the adapter position.
                if (listener != null && id > 0) {
                    listener.onItemClick(item, position + 1, CollectionHolder.this);
                }
            }
        });
    }

    /**
     * Prefers the collection id: when it is positive, the card is highlighted if the cache holds
     * this id under that parent. Otherwise, with a positive owner id, the cache is asked about the
     * item for that owner. With neither, the highlight is left as it was.
     */
    private void bindSelection(final JSONObject item, final long id) {
        if (this.collectionId != null && this.collectionId > 0) {
            animateSelection(CollectionFolderCache.containsItemInParent(id, this.collectionId));
        } else if (this.ownerId != null && this.ownerId > 0) {
            animateSelection(CollectionFolderCache.containsMedia(item, ownerId));
        }
    }


}
