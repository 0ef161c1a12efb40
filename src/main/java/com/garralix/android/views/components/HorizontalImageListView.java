/*
 * A FrameLayout that inflates a horizontal scroll layout and fills its inner LinearLayout with
 * rounded CustomImageViews. The images are either built from a JSONArray of image objects or taken
 * as ready AvatarItems. items is kept in step with the layout's children, and click positions
 * index into it. Thumbnail size starts at three columns and applies only to views added after it
 * is set.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.AvatarItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HorizontalImageListView extends FrameLayout {
    private ItemClickListener itemClickListener;
    private HorizontalScrollView scrollContainer;
    private LinearLayout imageListLayout;
    /**
     * Read when each view is added, so changing it does not resize views already shown.
     */
    private UiHelper.Size thumbSize;
    /**
     * Right margin given to every item, the last one included.
     */
    private int spacing;
    /**
     * Cleared and appended together with imageListLayout's children, so a child's index matches
     * its item's position.
     */
    private List<AvatarItem> items = new ArrayList<AvatarItem>();

    public HorizontalImageListView(Context context) {
        super(context);
        initViews();
    }

    public HorizontalImageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public HorizontalImageListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Affects only images added after this call.
     */
    public void setThumbsPerRow(int numberOfColumns) {
        thumbSize = UiHelper.createSizeForColumns(
                getContext(),
                AppResources.getDimensionPixelOffset(R.dimen.spacing_inset),
                numberOfColumns);
    }

    public void setThumbMediaSize(UiHelper.Size avatarSize) {
        thumbSize = avatarSize;
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Called by every constructor, and must run before anything else, since it sets the views and
     * the default thumbnail size the other methods use.
     */
    private void initViews() {
        inflate(getContext(), R.layout.view_horizontal_image_list, this);
        scrollContainer = (HorizontalScrollView) findViewById(R.id.scroll_container);

        thumbSize = UiHelper.createSizeForColumns(
                getContext(),
                AppResources.getDimensionPixelOffset(R.dimen.spacing_inset),
                3);

        spacing = AppResources.getDimensionPixelOffset(R.dimen.spacing_medium);
        imageListLayout = (LinearLayout) findViewById(R.id.image_list_layout);
    }

    /**
     * -1 means no margins; every caller here passes spacing.
     */
    private LinearLayout.LayoutParams buildItemParams(int rightMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbSize.width, thumbSize.height);
        if (rightMargin != -1) {
            params.setMargins(0, 0, rightMargin, 0);
        }
        return params;
    }

    public void setImages(JSONArray jsonArray) {
        setImagesWithSize(jsonArray, false);
    }

    /**
     * Clears before the null and empty checks, so null or empty input leaves the list empty.
     * Entries that are not JSON objects are skipped, so click positions can differ from array
     * indexes: for [obj, "x", obj] the items get positions 0 and 1 while i is 0 and 2.
     */
    public void setImagesWithSize(JSONArray jsonArray, boolean keepOriginalSize) {
        imageListLayout.removeAllViews();
        items.clear();

        if (jsonArray == null) return;
        int jsonArrayLength = jsonArray.length();
        if (jsonArrayLength == 0) return;
        for (int i = 0; i < jsonArrayLength; i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            if (json == null) continue;
            addImage(json, i, jsonArrayLength, keepOriginalSize);
        }
    }

    public void addImage(final JSONObject json, final int index, final int count, boolean keepOriginalSize) {

        final CustomImageView imageView = new CustomImageView(getContext());
        imageView.applyRoundedBackground();
        AvatarItem avatarItem = new AvatarItem(imageView, json);

        // true loads at thumbSize with a center crop; false hands thumbSize to loadJson.
        if (keepOriginalSize) {
            imageView.loadJson(json).setOverrideSize(thumbSize.width, thumbSize.height).withCenterCrop().loadWithoutCallback();
        } else {
            imageView.loadJson(json, thumbSize).loadWithoutCallback();
        }

        items.add(avatarItem);
        // Equals the new item's index in items and is fixed for this view's listener.
        final int position = items.size() - 1;

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so one set after the images were added still
                // receives clicks.
                if (itemClickListener == null) return;
                itemClickListener.onItemClick(json, imageView, position);
            }
        });

        // Each new view is appended after the current last child.
        imageListLayout.addView(imageView, buildItemParams(spacing));
    }

    /**
     * Shows the given items' existing views instead of loading new ones. Their click listeners are
     * cleared, so itemClickListener never fires for them. addView throws if a view still has
     * another parent; views from this same layout were already detached by removeAllViews.
     */
    public void setViews(List<AvatarItem> views) {
        imageListLayout.removeAllViews();
        items.clear();

        for (final AvatarItem item : views) {

            items.add(item);

            CustomImageView imageView = item.avatarView;
            imageView.setOnClickListener(null);

            imageListLayout.addView(imageView, buildItemParams(spacing));
        }
    }

    public HorizontalScrollView getHorizontalScrollView() {
        return scrollContainer;
    }

    /**
     * Gets the source JSON, the clicked view and its position in items.
     */
    public interface ItemClickListener {
        void onItemClick(JSONObject json, CustomImageView imageView, int position);
    }

}
