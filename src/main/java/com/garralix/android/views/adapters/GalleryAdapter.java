/*
 * Shows a RecyclerView grid of media cells that begins with two header buttons. The constructor
 * reads the screen, derives the span count, spacing and cell size, then installs the decoration
 * and layout manager and attaches itself as the adapter. A swipe-refresh clears the list and
 * reloads it. loadItems asks StorageUtils for image paths and appends them to items only if no
 * newer load has started meanwhile. Adapter positions 0 and 1 bind button holders whose taps go to
 * the PagingListener. Later positions, shifted down by two, bind entries of items in
 * MediaViewHolder, which loads a String path or a JSON entry and reports taps to the
 * ItemClickListener.
 */
package com.garralix.android.views.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.ColorRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.util.StorageUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.GridLayoutManagerWrapper;
import com.garralix.android.views.GridSpacingItemDecoration;
import com.garralix.android.views.callbacks.ValueCallback;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.SquareFrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Pixel gap between cells, read once in the constructor and handed to the grid decoration.
     */
    private final int spacing;
    /**
     * One gap per column plus one for the outer edge; with 3 columns and a 4 px spacing this is
     * 16.
     */
    int spacingTotal;

    protected RecyclerView recyclerView;

    int screenWidth;
    int spanCount;
    UiHelper.Size layoutSpec;
    int cellWidth;
    int cellHeight;

    /**
     * Icon strings for the two header buttons; ButtonViewHolder also compares against them to
     * choose a label. Being static, they are resolved once when the class initializes.
     */
    protected static String iconImage = StringResources.getString(R.string.icon_image);
    protected static String iconCloud = StringResources.getString(R.string.icon_cloud);

    /**
     * When true, loadItems treats every load as a network load, whatever the caller passes.
     */
    boolean forceRefresh;
    /**
     * Holds the String paths added by loadItems or JSONObject entries; bindItem handles both and
     * starts no image load for any other type.
     */
    protected List<Object> items = new ArrayList<>();

    // Incremented per load so that results of outdated loads are ignored
    int requestId = 0;

    protected ItemClickListener itemClickListener;
    protected PagingListener pagingListener;

    /**
     * View type ids returned by getItemViewType: 0 makes onCreateViewHolder build a button holder,
     * 1 a media holder.
     */
    int galleryViewType = 0;
    int headerCount = 2;
    int itemViewType = 1;

    public GalleryAdapter(final RecyclerView recyclerView, final SwipeRefreshLayout refreshLayout)
    {
        if (refreshLayout != null)
        {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    // Cleared first because loadItems only appends; without this each pull would
                    // add the same paths again.
                    clearItems();
                    loadItems(forceRefresh, (v) -> notifyDataSetChanged());
                    // The spinner is shown here and hidden by a fixed 2000 ms timer, not by the
                    // load finishing, so it can disappear before or after the new items arrive.
                    refreshLayout.setRefreshing(true);
                    recyclerView.postDelayed(() -> refreshLayout.setRefreshing(false), 2000);
                }
            });
        }

        // Must be assigned before the create methods below run, since both read the RecyclerView's
        // context.
        this.recyclerView = recyclerView;

        Context context = recyclerView.getContext();
        screenWidth = DisplayUtils.getDisplayMetrics(context).widthPixels;

        // spanCount has to be known before spacingTotal, layoutSpec, the decoration and the layout
        // manager, which all take it.
        spanCount = UiHelper.getColumnCount(context);
        spacing = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_quarter);
        spacingTotal = spacing * (spanCount + 1);

        // layoutSpec must exist before getCellWidth and getCellHeight, which read it.
        layoutSpec = UiHelper.computeGridSize(context, spanCount);
        cellWidth = getCellWidth();
        cellHeight = getCellHeight();

        // Both come from overridable factory methods, so a subclass can supply its own decoration
        // and layout manager.
        recyclerView.addItemDecoration(createItemDecoration());
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(createLayoutManager());
        // The adapter is attached only after the grid is configured; clearItems then empties the
        // list and notifies.
        recyclerView.setAdapter(this);

        clearItems();
    }

    public RecyclerView.ItemDecoration createItemDecoration()
    {
        return new GridSpacingItemDecoration(recyclerView.getContext(), spacing, spanCount, true);
    }

    /**
     * Reads layoutSpec, so it gives a usable result only after the constructor has set that field.
     */
    public int getCellWidth()
    {
        return layoutSpec.height;
    }

    public int getCellHeight()
    {
        return layoutSpec.width;
    }

    public RecyclerView.LayoutManager createLayoutManager()
    {
        return new GridLayoutManagerWrapper(recyclerView.getContext(), spanCount);
    }

    /**
     * Starts an asynchronous listing and appends the returned paths to items. The callback gets
     * null and runs only for the newest request; it, not this method, must notify the adapter, as
     * onRefresh does.
     */
    public void loadItems(boolean fromNetwork, ValueCallback<Void> callback)
    {
        if (forceRefresh)
        {
            fromNetwork = true;
        }

        int id = ++requestId;

        StorageUtils.listImagePathsAsync(recyclerView.getContext(), fromNetwork, new StorageUtils.PathListCallback()
        {
            @Override
            public void onPathsLoaded(List<String> paths)
            {
                // An older request sees a larger requestId here and drops its result; with ids 1
                // and 2 in flight, only the paths of 2 are added.
                if (id == requestId)
                {
                    items.addAll(paths);

                    if (callback != null)
                    {
                        callback.onResult(null);
                    }
                }
            }
        });
    }

    /**
     * Notifies at once so RecyclerView drops the old positions together with the removed items.
     */
    public void clearItems()
    {
        items.clear();
        notifyDataSetChanged();
    }

    public void setForceRefresh(boolean forceRefresh)
    {
        this.forceRefresh = forceRefresh;
    }

    public void setItemClickListener(ItemClickListener itemClickListener)
    {
        this.itemClickListener = itemClickListener;
    }

    public int getExtraItemCount()
    {
        return 0;
    }

    /**
     * Builds a header cell in code: a SquareFrameLayout holding a centered icon sized to 48 dp,
     * converted to pixels because setTextSize is told COMPLEX_UNIT_PX, under a full-size overlay.
     */
    public ButtonViewHolder createButtonHolder(ViewGroup viewGroup)
    {
        SquareFrameLayout frame = new SquareFrameLayout(viewGroup.getContext());
        frame.setBackgroundResource(R.color.lighter_gray);
        frame.setRatio(1.3333334f);

        IconTextView iconView = new IconTextView(viewGroup.getContext());
        int iconSize = DisplayUtils.dpToPx(viewGroup.getContext(), 48);

        iconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconSize);
        iconView.setTextColor(AppResources.getColor(R.color.medium_light_gray));
        frame.addView(iconView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        View overlay = new View(viewGroup.getContext());
        overlay.setBackgroundResource(R.drawable.touch_feedback);
        overlay.setClickable(true);
        overlay.setFocusable(true);
        // Added last so it lies above the icon and takes the touches; bind later sets its click
        // listener.
        frame.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        return new ButtonViewHolder(frame, overlay, iconView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        // Only the two header positions return galleryViewType, so button holders are requested
        // only for them.
        if (viewType == galleryViewType)
        {
            return createButtonHolder(viewGroup);
        }
        else
        {
            // Cell size, extra count and background colour come from overridable getters, so
            // subclasses can change media cells without overriding this method.
            return createMediaHolder(viewGroup, itemClickListener, cellHeight, cellWidth, getExtraItemCount(), getBackgroundColor());
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        // This 2 must match the two header positions in onBindViewHolder and the 2 added in
        // getItemCount, or casts and item indices fall out of step.
        if (hasHeaderButtons() && position < 2)
        {
            return galleryViewType;
        }
        else
        {
            return itemViewType;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        final int galleryPosition = 0;
        final int cloudPosition = 1;

        boolean headerButtons = hasHeaderButtons();

        // The casts in both branches depend on getItemViewType having created the matching holder
        // type for this position.
        if (headerButtons && (position == galleryPosition || position == cloudPosition))
        {
            // Position 0 shows the image icon and fires onRefresh. Position 1 shows the cloud
            // icon and fires onLoadMore. Both fire only when a PagingListener is set.
            if (position == galleryPosition)
            {
                ((ButtonViewHolder) viewHolder).bind(iconImage, refreshClickListener);
            }
            else if (position == cloudPosition)
            {
                ((ButtonViewHolder) viewHolder).bind(iconCloud, loadMoreClickListener);
            }
        }
        else
        {
            // Reduce position if buttons are shown
            if (headerButtons)
            {
                // With headers shown, adapter position 2 becomes items index 0; for 5 items there
                // are 7 positions and position 6 binds items.get(4).
                position -= 2;
            }

            ((MediaViewHolder) viewHolder).bindItem(items.get(position));
        }
    }

    @Override
    public int getItemCount()
    {
        // Item count plus two while headers are shown, matching the shift applied in
        // onBindViewHolder.
        int n = items.size();

        if (hasHeaderButtons())
        {
            n += 2;
        }

        return n;
    }

    @ColorRes
    public int getBackgroundColor()
    {
        return R.color.lighter_gray;
    }

    /**
     * Builds a media cell: a SquareFrameLayout in the given background colour holding a
     * CustomImageView with its automatic video handling turned off and its play icon prepared at
     * the cell size, under a full-size clickable overlay that bindItem wires up.
     */
    public MediaViewHolder createMediaHolder(ViewGroup viewGroup, ItemClickListener clickListener, int cellHeight, int cellWidth, int extraItems, final @ColorRes int backgroundColor)
    {
        SquareFrameLayout frame = new SquareFrameLayout(viewGroup.getContext());
        frame.setBackgroundResource(backgroundColor);
        frame.setRatio(1.3333334f);

        CustomImageView videoView = new CustomImageView(viewGroup.getContext(), false);

        videoView.setVideoAutoPlayable(false);
        videoView.setAutoPrepareVideo(false);
        videoView.setAutoPlayVideo(false);

        videoView.ensurePlayIcon(cellHeight, cellWidth);
        frame.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        View overlay = new View(viewGroup.getContext());
        overlay.setBackgroundResource(R.drawable.touch_feedback_solid);

        overlay.setClickable(true);
        overlay.setFocusable(true);

        frame.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        return new MediaViewHolder(frame, videoView, overlay, clickListener, cellHeight, cellWidth);
    }

    public void setPagingListener(PagingListener pagingListener)
    {
        this.pagingListener = pagingListener;
    }

    /**
     * Null-checked because the paging listener is optional: the header buttons always get these
     * listeners, and a tap does nothing until setPagingListener is called.
     */
    View.OnClickListener refreshClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (pagingListener != null)
            {
                pagingListener.onRefresh();
            }
        }
    };

    View.OnClickListener loadMoreClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (pagingListener != null)
            {
                pagingListener.onLoadMore();
            }
        }
    };

    /**
     * Fixed to true here; getItemViewType, onBindViewHolder and getItemCount all consult it, so an
     * override returning false removes both buttons and the position shift together.
     */
    public boolean hasHeaderButtons()
    {
        return true;
    }

    public interface ItemClickListener
    {
        void onItemClick(View v, String id, boolean isVideo, String url, float ratio, boolean isFromServer, Drawable drawable);
    }

    /**
     * One media cell; imageWidth and imageHeight are the override size applied to every load.
     */
    protected static class MediaViewHolder extends RecyclerView.ViewHolder
    {
        public CustomImageView imageView;
        public View overlay;
        public ItemClickListener clickListener;
        public int imageWidth;
        public int imageHeight;
        Object item;

        public MediaViewHolder(View view, CustomImageView imageView, View overlay, ItemClickListener clickListener, int imageWidth, int imageHeight)
        {
            super(view);
            this.imageView = imageView;
            // Made visible once at creation; bindItem then shows or hides it for each item.
            this.imageView.setPlayIconVisible(true);
            this.imageView.getPlayIcon();
            this.overlay = overlay;
            this.clickListener = clickListener;
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
        }

        public void bindItem(Object item)
        {
            this.item = item;
            // Runs before any load, because the holder may be reused for a different position.
            imageView.clearAll();

            String url = "";
            float ratio = -1;
            boolean json = false;
            boolean video = false;

            // Path strings load through loadImage; ratio stays -1 and the item counts as not from
            // the server.
            if (item instanceof String)
            {
                url = (String) item;
                video = CustomImageView.isVideoUrl(url);
                loadImage(url);
            }
            else if (item instanceof JSONObject)
            {
                json = true;
                JSONObject jsonItem = (JSONObject) item;
                url = jsonItem.optString("url");

                video = CustomImageView.isVideoUrl(url);
                // org.json's optString with a null fallback returns null when "thumbUrl" is
                // absent, and only then is the url of the first preview tried.
                String thumb = jsonItem.optString("thumbUrl", null);

                if (thumb == null)
                {
                    JSONArray previews = jsonItem.optJSONArray("previews");

                    if (previews != null && previews.length() > 0)
                    {
                        JSONObject preview = previews.optJSONObject(0);

                        if (preview != null)
                        {
                            thumb = preview.optString("url");
                        }
                    }
                }

                ratio = 1.3333334f;

                // Videos load their main url; other entries prefer the thumbnail and otherwise
                // pass the whole JSON object to loadJson.
                if (video)
                {
                    loadImage(url);
                }
                else
                {
                    if (thumb != null)
                    {
                        imageView.loadUri(Uri.parse(thumb), imageWidth, imageHeight, false).setOverrideSize(imageWidth, imageHeight).withCircleCrop().withCenterCrop().loadWithoutCallback();
                    }
                    else
                    {
                        imageView.loadJson(jsonItem, imageWidth, imageHeight, false).setOverrideSize(imageWidth, imageHeight).withCircleCrop().withCenterCrop().loadWithoutCallback();
                    }
                }
            }

            // Items of any other type reach this point with video still false, so the play icon is
            // hidden.
            if (video)
            {
                imageView.getPlayIcon().setVisibility(View.VISIBLE);
            }
            else
            {
                imageView.getPlayIcon().setVisibility(View.GONE);
            }

            // Copied into effectively final locals because the lambda cannot capture url, ratio
            // and video, which are reassigned above.
            String videoUrl = url;
            boolean fromServer = json;
            float finalRatio = ratio;
            boolean finalVideo = video;
            overlay.setOnClickListener((v) ->
            {
                if (clickListener != null)
                {
                    // The url is passed both as the id and as the url, and fromServer is true only
                    // for JSON items.
                    clickListener.onItemClick(itemView, videoUrl, finalVideo, videoUrl, finalRatio, fromServer, imageView.getDrawable());
                }
            });
        }

        private void loadImage(String uri)
        {
            // The -1 sizes given to load are followed by setOverrideSize, so the decoded image
            // still takes the holder's dimensions.
            imageView.load(uri, -1, -1, true).setOverrideSize(imageWidth, imageHeight).withCircleCrop().withCenterCrop().loadWithoutCallback();
        }
    }

    /**
     * Header cell with an icon, a click overlay and an optional label.
     */
    protected static class ButtonViewHolder extends RecyclerView.ViewHolder
    {
        private IconTextView iconView;
        private View clickView;
        private TextView labelView;

        public ButtonViewHolder(View root, View clickView, IconTextView iconView)
        {
            super(root);
            this.iconView = iconView;
            this.clickView = clickView;
            // findViewById returns null when no view under root has this id, and bind then skips
            // the label.
            this.labelView = root.findViewById(R.id.text_view);
        }

        public void bind(String icon, View.OnClickListener clickListener)
        {
            iconView.setText(icon);
            clickView.setOnClickListener(clickListener);

            if (labelView != null)
            {
                // The label follows from comparing the icon text with the two static icon strings;
                // any other icon leaves the label unchanged.
                if (iconImage.equals(icon))
                {
                    labelView.setText(R.string.gallery);
                }
                else if (iconCloud.equals(icon))
                {
                    labelView.setText("Mediabox");
                }
            }
        }
    }

    /**
     * onRefresh is fired by the image button and onLoadMore by the cloud button.
     */
    public interface PagingListener
    {
        void onLoadMore();
        void onRefresh();
    }
}
