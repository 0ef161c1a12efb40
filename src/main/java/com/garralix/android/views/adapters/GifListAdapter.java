/*
 * Shows a grid of muted, looping GIF videos from the list-gifs endpoint on top of PagedAdapter,
 * which it hands the RecyclerView and then asks to refresh. Both setupView and createLayoutManager
 * run computeLayout, which sets the span count, spacing and item size. The layout manager and
 * spacing decoration are built once and cached. Each entry gets a GifViewHolder whose bind loads
 * the JSON object at the stored size, starts playback and forwards taps together with the object
 * and its position.
 */
package com.garralix.android.views.adapters;

import android.support.annotation.ColorRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.views.GridSpacingItemDecoration;
import com.garralix.android.views.SmoothScrollGridLayoutManager;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.SquareFrameLayout;
import com.garralix.android.views.cards.BaseExploreHolder;

import org.json.JSONObject;

public class GifListAdapter extends PagedAdapter
{
    /**
     * Filled by computeLayout; screenWidth and spanCount must be set before getItemWidth is
     * called.
     */
    private int spacing;
    private int screenWidth;
    private int spacingTotal;
    private int spanCount;
    private int itemWidth;
    private int itemHeight;

    GridSpacingItemDecoration spacingDecoration;
    SmoothScrollGridLayoutManager layoutManager;

    public GifListAdapter(RecyclerView recyclerView)
    {
        super(recyclerView, null, false);
        refresh();
    }

    @Override
    protected void setupView()
    {
        // Runs before the superclass setup so the layout fields are filled when setup continues.
        computeLayout();
        super.setupView();
    }

    private void computeLayout()
    {
        screenWidth = DisplayUtils.getDisplayMetrics(recyclerView.getContext()).widthPixels;
        // Tablets get five columns, other devices three.
        spanCount = DeviceUtils2.isTablet(recyclerView.getContext()) ? 5 : 3;
        spacing = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_eights);

        // Item sizes use the spacing total of the previous computation
        itemWidth = getItemWidth();
        itemHeight = getItemHeight();
        spacingTotal = spacing * (spanCount + 1);
    }

    public int getItemHeight()
    {
        // For a 1080 px screen, 3 columns and a spacing total still at 0, the width is 360 and the
        // height is round(360 / 1.3333334) = 270.
        return Math.round(getItemWidth() / 1.3333334f);
    }

    public int getItemWidth()
    {
        // Subtracts the whole spacing total from one column's share; computeLayout sets spanCount
        // before calling this, so the divisor is non-zero there.
        return screenWidth / spanCount - spacingTotal;
    }

    @Override
    public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType)
    {
        return createGifHolder(parent, itemWidth, itemHeight, 0, R.color.lighter_gray);
    }

    @Override
    public boolean isDecorationAllowed()
    {
        return false;
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager()
    {
        // Built once and cached; computeLayout runs first so spanCount is set even if this is
        // reached before setupView.
        if (layoutManager == null)
        {
            computeLayout();
            layoutManager = new SmoothScrollGridLayoutManager(getContext(), spanCount);
            layoutManager.setItemPrefetchEnabled(true);
            layoutManager.setInitialPrefetchItemCount(5);
            layoutManager.setSpanCount(spanCount);
            layoutManager.setSpanSizeLookup(createSpanSizeLookup(layoutManager));
        }

        return layoutManager;
    }

    @Override
    public RecyclerView.ItemDecoration createItemDecoration()
    {
        // Cached on first use, so it keeps the spacing and span count current at that moment.
        if (spacingDecoration == null)
        {
            spacingDecoration = new GridSpacingItemDecoration(getContext(), spacing, spanCount, true);
        }

        return spacingDecoration;
    }

    @Override
    public ApiCall createRequest()
    {
        return ApiHelper.getUnsecured("/api/video/list-gifs.json");
    }

    @Override
    public int getLayoutType()
    {
        return 2;
    }

    /**
     * Builds a cell whose CustomImageView is forced into video mode, muted, looped and without a
     * sound toggle, under a clickable overlay; createItemViewHolder passes 0 as vPadding.
     */
    public GifViewHolder createGifHolder(ViewGroup viewGroup, int imageWidth, int imageHeight, int vPadding, final @ColorRes int backgroundColor)
    {
        SquareFrameLayout frame = new SquareFrameLayout(viewGroup.getContext());
        frame.setRatio(1.3333334f);
        frame.setBackgroundResource(backgroundColor);
        frame.setDefaultDimenSpec(vPadding);

        CustomImageView gifView = new CustomImageView(viewGroup.getContext(), false);
        gifView.setForceVideoView(true);
        gifView.setMute(true);
        gifView.setVideoLoop(true);
        gifView.setShowToggleSoundButton(false);
        frame.addView(gifView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        View overlay = new View(viewGroup.getContext());
        overlay.setBackgroundResource(R.drawable.touch_feedback_solid);
        overlay.setClickable(true);
        overlay.setFocusable(true);

        frame.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        return new GifViewHolder(frame, gifView, overlay, imageWidth, imageHeight);
    }

    protected static class GifViewHolder extends BaseExploreHolder
    {
        private CustomImageView gifView;
        private View overlay;
        private int width;
        private int height;

        public GifViewHolder(View view, CustomImageView gifView, View overlay, int width, int height)
        {
            super(view);
            this.gifView = gifView;
            this.overlay = overlay;
            this.width = width;
            this.height = height;
        }

        @Override
        public void bind(final JSONObject object, final int position, final PagedListAdapter.OnItemClickListener onItemClickListener)
        {
            // Clears the view, loads the entry at the holder's size and starts playback at once; a
            // tap reports the object, the position given to this bind and the holder itself.
            gifView.clearAll();
            gifView.loadJson(object, width, height).loadWithoutCallback();
            gifView.play();

            overlay.setOnClickListener((v) ->
            {
                if (onItemClickListener != null)
                {
                    onItemClickListener.onItemClick(object, position, this);
                }
            });
        }
    }
}
