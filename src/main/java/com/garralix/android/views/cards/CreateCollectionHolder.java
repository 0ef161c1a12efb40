/*
 * Builds and binds the fixed "create new collection" tile in a collection list. create inflates
 * the placeholder layout sized from the parent's measured height, hides the icon and image grid,
 * and shows the plus icon. bind sets the localized title and the tap handler.
 */
package com.garralix.android.views.cards;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.views.components.SquareFrameLayout;

public class CreateCollectionHolder extends RecyclerView.ViewHolder {
    private TextView titleView;
    private View touchView;

    public static CreateCollectionHolder create(ViewGroup parent) {
        Context context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_item_collection_placeholder_new, parent, false);
        // Tile height matches the parent's measured height, and the width is 60% of it, truncated:
        // a parent 333 px tall gives 199.8, so 199 px wide. The parent must already be measured,
        // or both sizes come out 0.
        itemView.getLayoutParams().height = parent.getMeasuredHeight();
        itemView.getLayoutParams().width = new Double(parent.getMeasuredHeight() * 0.6f).intValue();

        SquareFrameLayout imageViewContainer = (SquareFrameLayout) itemView.findViewById(R.id.image_view_container);
        imageViewContainer.setDefaultDimenSpec(0);
        itemView.findViewById(R.id.icon_text_view).setVisibility(View.GONE);
        itemView.findViewById(R.id.plus_icon_container).setVisibility(View.VISIBLE);
        itemView.findViewById(R.id.image_view_grid_container).setVisibility(View.GONE);

        return new CreateCollectionHolder(itemView);
    }

    public CreateCollectionHolder(View itemView) {
        super(itemView);

        touchView = itemView.findViewById(R.id.touch_view);
        titleView = (TextView) itemView.findViewById(R.id.title_text_view);
    }

    public void bind(final CreateCollectionListener listener, CraftLocale locale) {
        if(locale == null) {
            locale = CraftLocale.getDefault();
        }

        // A null locale falls back to the default so the title is always localized. A null
        // listener clears any handler left from an earlier bind.
        titleView.setText(StringResources.getLocalizedString(locale, R.string.create_new_collection));
        if(listener != null) {
            touchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCreateClicked();
                }
            });
        } else {
            touchView.setOnClickListener(null);
        }
    }

    public interface CreateCollectionListener {
        public void onCreateClicked();
    }

}
