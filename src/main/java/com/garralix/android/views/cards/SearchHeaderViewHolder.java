/*
 * Search header card built on ExploreRowHolder under the "searchheader" key; it hides the
 * subtitle, turns off corner rounding, shows follow, and sets thumbnails to a 16:9 height.
 */
package com.garralix.android.views.cards;

import android.view.View;

import com.garralix.android.common.i18n.CraftLocale;

public class SearchHeaderViewHolder extends ExploreRowHolder {
    public SearchHeaderViewHolder(View view, CraftLocale language, int width, int height) {
        super(view, language, width, "searchheader");
        subtitleView.setVisibility(View.GONE);
    }

    @Override
    public boolean useCornerRadius(){
        return false;
    }

    @Override
    public int computeThumbHeight(){
        // Example: an image width of 320 gives a height of 180.
        return Math.round(imageWidth / (16.0f/9.0f));
    }

    @Override
    public boolean shouldShowFollow(){
        return true;
    }
}
