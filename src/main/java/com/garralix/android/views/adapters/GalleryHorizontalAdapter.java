/*
 * Shows gallery media as a single horizontal row and builds its button and media cells in code
 * rather than from item layouts. Each cell is a FrameLayout holding its content plus a clickable
 * touch-feedback view of the same size, added last so it sits on top. Cell views are sized from
 * the full-screen size, which getThumbSize caches on first use. The reported cell width and height
 * come from the grid size, which getDefaultSize caches. One extra item beyond the media is
 * reported, and header buttons are enabled.
 */
package com.garralix.android.views.adapters;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.SpacingItemDecoration;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;

public class GalleryHorizontalAdapter extends GalleryAdapter
{
    public GalleryHorizontalAdapter(final RecyclerView recyclerView)
    {
        super(recyclerView, null);
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager()
    {
        // The row scrolls horizontally and is not reversed.
        return new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false);
    }

    @Override
    public RecyclerView.ItemDecoration createItemDecoration()
    {
        // Half the inset spacing goes between cells, with 0 on the other axis.
        return new SpacingItemDecoration(AppResources.getDimensionPixelSize(R.dimen.spacing_inset_half), 0);
    }

    @Override
    public boolean hasHeaderButtons()
    {
        return true;
    }

    /**
     * Null until getThumbSize first runs, then kept. Nothing in this class resets it, so a later
     * change in screen size is not picked up.
     */
    UiHelper.Size thumbSize;

    /**
     * Lazily computes the full-screen size once and reuses it for every cell built afterwards.
     */
    public UiHelper.Size getThumbSize(Context context)
    {
        if(thumbSize == null)
        {
            thumbSize = getSizes(context);
        }
        return thumbSize;
    }

    @Override
    public int getCellWidth()
    {
        return getDefaultSize().height;
    }

    @Override
    public int getCellHeight()
    {
        return getDefaultSize().width;
    }

    @Override
    public int getExtraItemCount()
    {
        // Tells the gallery base to count one cell beyond the media items.
        return 1;
    }

    @Override
    public int getBackgroundColor()
    {
        return R.color.modal_horizontal_list_thumb_bg_color;
    }

    @Override
    public ButtonViewHolder createButtonHolder(ViewGroup parent)
    {
        // build own views
        int width = getThumbSize(parent.getContext()).width;
        // Both dimensions come from the same cached full-screen size, so the placeholder and the
        // touch view match exactly.
        int height = getThumbSize(parent.getContext()).height;

        FrameLayout frame = new FrameLayout(parent.getContext());
        frame.setBackgroundResource(getBackgroundColor());
        // Inflated without a parent, so the layout's own root parameters are ignored. Its size and
        // centering come from the LayoutParams given in addView below.
        View placeHolderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_gallery_horizontal_placeholder, null);

        IconTextView iconTextView = (IconTextView) placeHolderView.findViewById(R.id.icon_text_view);

        frame.addView(placeHolderView, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));

        // Added after the placeholder so it draws above it and takes the clicks, showing touch
        // feedback across the whole cell.
        View touchView = new View(parent.getContext());
        touchView.setBackgroundResource(R.drawable.touch_feedback);
        touchView.setClickable(true);
        touchView.setFocusable(true);
        frame.addView(touchView, new FrameLayout.LayoutParams(width, height));

        return new ButtonViewHolder(frame, touchView, iconTextView);
    }

    @Override
    public MediaViewHolder createMediaHolder(ViewGroup parent, ItemClickListener itemClickListener, int clampWidth, int clampHeight, int extraItems, @ColorRes int placeholderBackground)
    {
        // build own views
        int width = getThumbSize(parent.getContext()).width;
        int height = getThumbSize(parent.getContext()).height;

        FrameLayout frame = new FrameLayout(parent.getContext());
        // Uses the caller's placeholder colour, unlike the button cell, which uses
        // getBackgroundColor.
        frame.setBackgroundResource(placeholderBackground);

        CustomImageView imageView = new CustomImageView(parent.getContext(), false);
        // Thumbnails in this row never start video playback on their own.
        imageView.setVideoAutoPlayable(false);
        frame.addView(imageView, new FrameLayout.LayoutParams(width, height));

        View touchView = new View(parent.getContext());
        touchView.setBackgroundResource(R.drawable.touch_feedback_solid);
        touchView.setClickable(true);
        touchView.setFocusable(true);
        // The touch view is added last so it covers the image and receives the clicks that
        // MediaViewHolder handles.
        frame.addView(touchView, new FrameLayout.LayoutParams(width, height));

        // The clamp values are passed through unchanged to the holder.
        return new MediaViewHolder(frame, imageView, touchView, itemClickListener, clampWidth, clampHeight);
    }


    /**
     * Static so other code can get the same size without an adapter instance; it simply returns
     * the full-screen size.
     */
    public static UiHelper.Size getSizes(Context context)
    {
        return UiHelper.getFullscreenSize(context);
    }

    /**
     * Null until getDefaultSize first runs, then reused for both cell dimensions.
     */
    UiHelper.Size gridSize;

    public UiHelper.Size getDefaultSize()
    {
        if(gridSize == null)
        {
            gridSize = UiHelper.getGridSize(recyclerView.getContext());
        }
        return gridSize;
    }

}
