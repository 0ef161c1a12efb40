/*
 * Compact explore-row card used as one column of TwoColumnRowHolder, with no corner radius and
 * smaller follow-button text.
 */
package com.garralix.android.views.cards;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.i18n.CraftLocale;

public class SmallCardHolder extends ExploreRowHolder {
    public static SmallCardHolder create(ViewGroup parent, CraftLocale locale, final int containerWidth, String source, final boolean showFollowButton) {
        Context context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_item_explore_row_small_card, parent, false);
        return new SmallCardHolder(itemView, locale, containerWidth, source, showFollowButton);
    }

    public SmallCardHolder(View itemView, CraftLocale locale, final int containerWidth, String source, boolean showFollowButton) {
        // The follow flag is passed to the superclass constructor boxed as a Boolean.
        super(itemView, locale, containerWidth, Boolean.valueOf(showFollowButton), source);

        // The follow button can be absent, so its text size, given in pixels from
        // text_size_xxsmall, is only set when the button exists.
        if(followButton != null) {
            followButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppResources.getDimensionPixelSize(R.dimen.text_size_xxsmall));
        }
    }

    @Override
    public boolean useCornerRadius() {
        return false;
    }
}
