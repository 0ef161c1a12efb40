/*
 * View holder for a picture card that shows only the item's cover image in a 4:3 container. The
 * constructor computes the image size once from the photo width, and bind loads the cover at that
 * size and sets a click handler. On click, a fully loaded drawable is stored in
 * CraftItemFragment.cachedDrawable before the click goes on to the listener.
 */
package com.garralix.android.views.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.SquareFrameLayout;

import org.json.JSONObject;

public class PictureCardHolder extends BaseExploreHolder {
    private final SquareFrameLayout imageContainer;
    private final CustomImageView imageView;
    private final UiHelper.Size imageSize;

    /**
     * Inflates the picture card layout without attaching it to parent; gridItemWidth goes to the
     * constructor.
     */
    public static PictureCardHolder create(ViewGroup parent, int gridItemWidth) {
        return new PictureCardHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_craft_item_picture_card, parent, false), gridItemWidth);
    }

    public PictureCardHolder(View view, int gridItemWidth) {
        super(view);
        this.imageContainer = (SquareFrameLayout) view.findViewById(R.id.image_view_container);
        this.imageView = (CustomImageView) view.findViewById(R.id.image_view);
        this.imageView.removeTouchFeedbackView();
        this.imageView.setPriorityImmediate(true);
        // The image size comes from the photo width and the 4:3 ratio, not from gridItemWidth.
        this.imageSize = UiHelper.computeSize(UiHelper.getPhotoWidth(view.getContext()), 1.3333334f);
        // The container uses the same ratio as the computed image size so the loaded image fits
        // its shape.
        this.imageContainer.setRatio(1.3333334f);
    }

    @Override
    public void bind(final JSONObject craftItemJson, final int position, final PagedListAdapter.OnItemClickListener listener) {
        this.imageView.clearAll();
        JSONObject coverMedia = craftItemJson.optJSONObject("coverMedia");
        if (coverMedia != null) {
            this.imageView.loadJson(coverMedia, this.imageSize.width, this.imageSize.height).loadWithoutCallback();
        }
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawable is cached only when the image has finished loading and has one;
                // otherwise cachedDrawable keeps its previous value.
                if (PictureCardHolder.this.imageView.isLoaded() && PictureCardHolder.this.imageView.getDrawable() != null) {
                    CraftItemFragment.cachedDrawable = PictureCardHolder.this.imageView.getDrawable();
                }
                if (listener != null) {
                    listener.onItemClick(craftItemJson, position, PictureCardHolder.this);
                }
            }
        });
    }
}
