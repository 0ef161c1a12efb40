/*
 * Lays out two SmallCardHolder cards side by side in one list row and binds them from the first
 * two entries of the item's "items" array. The constructor gives both cards an equal share of the
 * container width. It pads each card on the side facing the other, so the gap between them equals
 * the grid spacing, then adds both to the container. setListener and bind forward to both cards.
 */
package com.garralix.android.views.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.views.adapters.PagedListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwoColumnRowHolder extends BaseExploreHolder {
    String source;
    LinearLayout container;

    SmallCardHolder leftCard;
    SmallCardHolder rightCard;

    public static TwoColumnRowHolder create(ViewGroup parent, CraftLocale locale, int containerWidth, String source, final boolean showFollow) {
        return createWithColumns(parent, locale, containerWidth, false, source, showFollow);
    }
    public static TwoColumnRowHolder createWithColumns(ViewGroup parent, CraftLocale locale, int containerWidth, boolean threeColumns, String source, final boolean showFollow) {
        Context context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_item_explore_row_two_columns, parent, false);
        return new TwoColumnRowHolder(itemView, locale, containerWidth, threeColumns, source, showFollow);
    }


    public TwoColumnRowHolder(View itemView, CraftLocale locale, final int containerWidth, boolean threeColumns, String source, final boolean showFollow) {
        super(itemView);

        this.source = source;
        container = (LinearLayout) itemView.findViewById(R.id.list_container);
        int gridSpacing = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_eights);
        int horizontalSpacing = gridSpacing / 2;
        int columns =  2 ;
        // Both cards get the same width after one grid gap is removed. A 1000 px container with a
        // 4 px gap gives (1000 - 4) / 2 = 498 px per column, and integer division drops any
        // remainder.
        int columnWidth = (containerWidth - gridSpacing) / columns;

        this.leftCard = SmallCardHolder.create(container, locale, columnWidth, source, showFollow);
        this.rightCard = SmallCardHolder.create(container, locale, columnWidth, source, showFollow);


        // Under a right-to-left default locale the paddings are mirrored: the left card is padded
        // on its left and the right card on its right.
        if(CraftLocale.getDefault() != null && CraftLocale.getDefault().isRtl()){
            rightCard.getContainer().setPadding(0, 0, horizontalSpacing, 0);
            leftCard.getContainer().setPadding(horizontalSpacing, 0, 0, 0);
        } else {
            leftCard.getContainer().setPadding(0, 0, horizontalSpacing, 0);
            rightCard.getContainer().setPadding(horizontalSpacing, 0, 0, 0);
        }

        container.addView(leftCard.itemView);
        container.addView(rightCard.itemView);
    }

    public void setListener(ExploreRowHolder.OnRowActionListener listener) {
        leftCard.setListener(listener);
        rightCard.setListener(listener);
    }

    @Override
    public void bind(final JSONObject item, final int position, final PagedListAdapter.OnItemClickListener listener) {
        JSONArray array = item.optJSONArray("items");
        // optJSONObject returns null for a missing index, so a one-entry array binds the right
        // card with null. With no array at all, both cards keep their last content. Both cards
        // receive the same row position.
        if (array != null) {
            leftCard.bind(array.optJSONObject(0), position, listener);
            rightCard.bind(array.optJSONObject(1), position, listener);
        }
    }
}
