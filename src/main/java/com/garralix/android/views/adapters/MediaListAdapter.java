/*
 * Horizontal strip of media thumbnails whose contents are managed by the caller, not loaded.
 * loadItems and clearItems do nothing; callers add, remove and refresh
 * ModalContainerView.MediaItem entries directly, and new entries go to the front.
 * createMediaHolder inflates each cell at the requested size and hands it the adapter's
 * MediaClickListener. Binding picks an image source from the item's hasBitmap, isLoading, json,
 * placeholder and file fields, and sets the loading overlay and play icon to match.
 */
package com.garralix.android.views.adapters;

import android.support.annotation.ColorRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.views.SpacingItemDecoration;
import com.garralix.android.views.callbacks.ValueCallback;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ModalContainerView;
import com.squareup.picasso.Callback;

public class MediaListAdapter extends GalleryHorizontalAdapter {
    /**
     * Read when each holder is created. A listener set later does not reach holders that already
     * exist.
     */
    MediaClickListener listener;

    public MediaListAdapter(RecyclerView recyclerView) {
        super(recyclerView);
    }

    @Override
    public RecyclerView.ItemDecoration createItemDecoration() {
        return new SpacingItemDecoration(AppResources
                .getDimensionPixelSize(R.dimen.spacing_inset_half), 0);
    }

    @Override
    public boolean hasHeaderButtons() {
        return false;
    }

    @Override
    public int getExtraItemCount() {
        return 1;
    }

    @Override
    public int getBackgroundColor() {
        return R.color.modal_horizontal_list_thumb_bg_color;
    }

    @Override
    public void loadItems(boolean fromNetwork, final ValueCallback<Void> callback) {

    }

    @Override
    public void clearItems() {

    }

    @Override
    public GalleryAdapter.MediaViewHolder createMediaHolder(ViewGroup parent, GalleryAdapter.ItemClickListener itemClickListener, int itemWidth, int itemHeight, int extraItems, @ColorRes int background) {
        // The cell, its image view and the touch overlay are all given the same itemWidth by
        // itemHeight, so the overlay covers the whole image.
        LayoutInflater mediaInflater = LayoutInflater.from(parent.getContext());
        FrameLayout formatLayout = (FrameLayout) mediaInflater.inflate(R.layout.horizontal_list_media_view, parent, false);
        formatLayout.getLayoutParams().width = itemWidth;
        formatLayout.getLayoutParams().height = itemHeight;
        CustomImageView imageView = (CustomImageView) formatLayout.findViewById(R.id.image_view);
        imageView.getLayoutParams().width = itemWidth;
        imageView.getLayoutParams().height = itemHeight;
        View loadingOverlay = formatLayout.findViewById(R.id.loading_overlay_container);
        View overlay = formatLayout.findViewById(R.id.touch_feedback_view);
        overlay.getLayoutParams().width = itemWidth;
        overlay.getLayoutParams().height = itemHeight;
        return new MediaItemViewHolder(formatLayout, imageView, overlay, loadingOverlay, itemClickListener, this.listener, itemWidth, itemHeight);
    }

    /**
     * Inserts at index 0, moving every other item down by one.
     */
    public void addItem(ModalContainerView.MediaItem dataItem) {
        items.add(0, dataItem);
        notifyItemInserted(0);
    }

    /**
     * indexOf relies on MediaItem equality; an item not in the list is ignored.
     */
    public void removeItem(ModalContainerView.MediaItem dataItem) {
        int index = items.indexOf(dataItem);
        if (index != -1) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Rebinds the matching cell without changing the list, for example after the item's loading or
     * bitmap state changes.
     */
    public void updateItem(ModalContainerView.MediaItem dataItem) {
        int index = items.indexOf(dataItem);
        if (index != -1) {
            notifyItemChanged(index);
        }
    }

    public void setMediaClickListener(MediaClickListener listener) {
        this.listener = listener;
    }

    public interface MediaClickListener {
        void onMediaClick(MediaItemViewHolder viewHolder, ModalContainerView.MediaItem mediaItem);
    }

    public static class MediaItemViewHolder extends GalleryAdapter.MediaViewHolder {

        View loadingOverlay;
        ModalContainerView.MediaItem media;
        private final MediaClickListener clickListener;

        /**
         * The clickListener is kept per holder, and video auto-play and auto-prepare are turned
         * off so the cell shows a still thumbnail.
         */
        public MediaItemViewHolder(View itemView, CustomImageView imageView, View overlay, View loadingOverlay, GalleryAdapter.ItemClickListener listener, MediaClickListener clickListener, int itemWidth, int itemHeight) {
            super(itemView, imageView, overlay, listener, itemWidth, itemHeight);
            this.loadingOverlay = loadingOverlay;
            this.clickListener = clickListener;
            imageView.setVideoAutoPlayable(false);
            imageView.setAutoPrepareVideo(false);
            imageView.setAutoPlayVideo(false);
        }

        /**
         * clearAll runs first so a recycled cell never keeps the previous image. Anything that is
         * not a MediaItem leaves the cleared view as it is.
         */
        @Override
        public void bindItem(final Object mediaItem) {
            imageView.clearAll();
            if (mediaItem instanceof ModalContainerView.MediaItem) {
                this.media = (ModalContainerView.MediaItem) mediaItem;
                if (this.media.hasBitmap && media.json != null) {
                    imageView.loadJson(media.json, true, false).withCircleCrop().withCenterCrop().loadWithoutCallback();
                } else if (this.media.isLoading && media.placeholder != null) {
                    imageView.loadDrawable(media.placeholder);
                } else if (media.json != null && !media.hasBitmap) {
                    imageView.loadJson(media.json, true).setImageDrawableIfLoading(this.media.placeholder).load((Callback) null, false, true);
                } else if (media.file != null && media.hasBitmap) {
                    imageView.load("file://" + media.file, -1, -1, true)
                            .setOverrideSize(imageView.getLayoutParams().width, imageView.getLayoutParams().height)
                            .withCircleCrop()
                            .withCenterCrop()
                            .loadWithoutCallback();
                }
                if (this.media.isLoading) {
                    loadingOverlay.setVisibility(View.VISIBLE);
                } else {
                    loadingOverlay.setVisibility(View.GONE);
                }
                // The play icon follows hasBitmap alone.
                if (media.hasBitmap) {
                    imageView.getPlayIcon().setVisibility(View.VISIBLE);
                } else {
                    imageView.getPlayIcon().setVisibility(View.GONE);
                }
                // The item is copied into a final local so that a click acts on the item bound
                // here. The click fires only when json and file are both set and a listener
                // exists.
                final ModalContainerView.MediaItem current = this.media;
                this.overlay.setOnClickListener(v -> {
                    if (current.json != null) {
                        if (current.file != null) {
                            if (clickListener != null)
                                clickListener.onMediaClick(MediaItemViewHolder.this, current);
                        }
                    }
                });
            }

        }

    }
}
