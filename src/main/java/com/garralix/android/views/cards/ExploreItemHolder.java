/*
 * Binds a single explore tile: a rounded thumbnail built from the item for the holder's locale,
 * and a caption taken from the label or, failing that, the capitalized query. Tiles created with a
 * width load a square image fitted inside the container's horizontal padding; the rest use the
 * image view's other loading path. A tap hands the item and its position to the list listener.
 */
package com.garralix.android.views.cards;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.FollowItemUtil;
import com.garralix.android.util.StringUtils;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.components.CustomImageView;

import org.json.JSONObject;

public class ExploreItemHolder extends BaseExploreHolder {
    /**
     * Corner radius shared by every instance. -1 means it has not been read yet, so the first
     * holder looks up the dimension once.
     */
    static float cornerRadius = -1;
    /**
     * -1 means no fixed width, which selects the unsized image load in bind.
     */
    int width = -1;

    View imageContainer;
    CustomImageView imageView;
    TextView textView;
    CraftLocale locale;
    String craftName;

    public ExploreItemHolder(View itemView, CraftLocale locale, int width) {
        super(itemView);
        this.width = width;
        craftName = CraftApplication.getInstance().getCraftType().getCraftName();
        if (cornerRadius == -1) {
            cornerRadius = AppResources.getDimensionPixelSize(R.dimen.explore_thumb_corner_radius);
        }
        this.locale = locale;
        imageContainer = itemView.findViewById(R.id.image_view_container);
        imageView = (CustomImageView) itemView.findViewById(R.id.image_view);
        imageView.removeTouchFeedbackView();
        textView = (TextView) itemView.findViewById(R.id.text_view);
    }

    public static ExploreItemHolder create(ViewGroup parent, CraftLocale locale) {
        return createWithLayout(R.layout.list_item_explore_item, parent, locale, -1);
    }

    public static ExploreItemHolder createWithLayout(final int layoutResId, ViewGroup parent, CraftLocale locale, int width) {
        Context context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        return new ExploreItemHolder(itemView, locale, width);
    }

    @Override
    public void bind(final JSONObject item, final int position, final PagedListAdapter.OnItemClickListener listener) {
        // Clears the previous image before loading, since the view is reused across items.
        imageView.clearAll();

        String query = item.optString("label");
        if (TextUtils.isEmpty(query)) {
            query = StringUtils.capitalizeWords(item.optString("query"));
        }

        String slug = item.optString("slug");

        try {

            // A null locale is replaced by the default and stored, so later binds reuse it.
            if(locale == null){
                locale = CraftLocale.getDefault();
            }
            JSONObject media = FollowItemUtil.getOrCreateMedia(locale, item);

            if (width != -1) {
                int imageSize;
                if (imageContainer != null) {
                    // The square side is the width less the container's left and right padding:
                    // width 200 with 8 px on each side gives a 184 x 184 image.
                    imageSize = width - imageContainer.getPaddingLeft() - imageContainer.getPaddingRight();
                } else {
                    imageSize = width;
                }

                imageView.loadJson(media, imageSize, imageSize).setRoundCornersRadius(cornerRadius).loadWithoutCallback();
            } else {
                imageView.loadJson(media, true).setRoundCornersRadius(cornerRadius).loadWithoutCallback();
            }
        } catch (Exception e) {
            // Failures while building or loading the media are only logged, so the caption and
            // click handler below are still bound.
            CrashReporter.logException(e);
        }


        textView.setText(query);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(item, position, ExploreItemHolder.this);
                }
            }
        });
    }

}
