/*
 * Pages through the forums for the current session locale and shows each forum as a row with
 * title, description, last-comment time, vertical and a language flag. createRequest asks for
 * pages of 20 in the user's language, and createItemViewHolder builds a ForumViewHolder for view
 * type 2. The holder binds each forum JSON object and forwards clicks to the list's listener.
 */
package com.garralix.android.views.adapters;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.util.FlagResources;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StringUtils;
import com.garralix.android.views.cards.BaseExploreHolder;

import org.json.JSONObject;

public class ForumListAdapter extends PagedAdapter {

    public ForumListAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout) {
        super(recyclerView, swipeRefreshLayout);
    }

    @Override
    public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) {
            return ForumViewHolder.create(parent);
        }

        // Any view type other than 2 gets no holder here.
        return null;
    }


    @Override
    public ApiCall createRequest() {
        // Each request sends a page size of 20 and the current locale's tag; caching follows
        // isCachingEnabled.
        return ApiHelper.get("/api/forum/list.json", isCachingEnabled(), "size", "20",
                "languageTag", SessionManager.getInstance().getCurrentLocale().toString());
    }

    @Override
    public int getLayoutType() {
        return 4;
    }

    /**
     * The streamed forums are kept by the base adapter, which stores items only when this is true.
     */
    @Override
    public boolean canLoadMore() {
        return true;
    }

    public static class ForumViewHolder extends BaseExploreHolder {

        private TextView titleView;
        private TextView descriptionView;
        private TextView statsView;
        private ImageView flagView;

        public static ForumViewHolder create(ViewGroup parent) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.list_item_forum, parent, false);

            return new ForumViewHolder(view);
        }

        public ForumViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title_text_view);
            descriptionView = (TextView) itemView.findViewById(R.id.description_text_view);
            statsView = (TextView) itemView.findViewById(R.id.stats_text_view);
            flagView = (ImageView) itemView.findViewById(R.id.flag);
        }

        @Override
        public void bind(JSONObject data, int position, PagedListAdapter.OnItemClickListener listener) {
            bindLanguage(data);

            // A missing title or description shows as empty text.
            titleView.setText(data.optString("title", ""));
            descriptionView.setText(data.optString("description", ""));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are dropped when no listener was given; otherwise the listener gets
                    // the forum object, its position and this holder.
                    if (listener != null) {
                        listener.onItemClick(data, position, ForumViewHolder.this);
                    }
                }
            });

            // A forum with no lastCommented field is dated 0.
            long time = data.optLong("lastCommented", 0);

            // The relative date is formatted in the forum's own language, falling back to the
            // default locale's tag, then joined to the vertical. A missing vertical leaves the
            // text ending in a comma and a space.
            statsView.setText(StringUtils.formatRelativeDate(CraftLocale.forLanguageTag(data.optString("languageTag", CraftLocale.defaultLocale.toString())), time) + ", " + data.optString("vertical"));

            // Unlike the line above, no default is given here, so a forum without a languageTag
            // passes an empty tag to forLanguageTag.
            CraftLocale locale = CraftLocale.forLanguageTag(data.optString("languageTag"));
            flagView.setImageResource(FlagResources.getFlagResource(locale.getLocale()));
        }
    }
}
