/*
 * A header variant of the explore row that resizes its row container to a 1.4 width-to-height
 * ratio and sizes a top spacer from the thumb height. It turns off thumb-height handling and the
 * corner radius.
 */
package com.garralix.android.views.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.i18n.CraftLocale;

public class ExploreHeaderHolder extends ExploreRowHolder {
    public static ExploreHeaderHolder create(ViewGroup parent, CraftLocale locale, final int containerSize, final int thumbHeight, final String source) {
        Context context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_item_explore_header, parent, false);
        return new ExploreHeaderHolder(itemView, locale, containerSize, thumbHeight, source);
    }

    public ExploreHeaderHolder(final View itemView, CraftLocale locale, final int containerSize, final int thumbHeight, final String source) {
        super(itemView, locale, containerSize, source);

        int halfInset = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_half);
        // For a containerSize of 700, the container becomes round(700 / 1.4) = 500 px tall.
        int containerHeight = Math.round(containerSize / 1.4f);
        container.getLayoutParams().height = containerHeight;
        View topSpace = itemView.findViewById(R.id.top_space);
        // The spacer is the thumb height less half an inset and 4 dp. With thumbHeight 200,
        // halfInset 8 and 4 dp = 8 px, it is 184 px; a thumb smaller than that sum gives a
        // negative height.
        int topSpaceHeight = thumbHeight - (halfInset + DisplayUtils.dpToPx(itemView.getContext(), 4));
        topSpace.getLayoutParams().height = topSpaceHeight;
    }

    @Override
    public void applyThumbHeight() {
        // no-op: the header does not apply the thumb height
    }

    @Override
    public boolean useCornerRadius() {
        return false;
    }
}
