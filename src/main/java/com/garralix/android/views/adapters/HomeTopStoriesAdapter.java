/*
 * Backs a horizontal strip of story circles. The list always starts with a single placeholder
 * item, which is restored on construction and before each reload; appendItems adds stories after
 * it. getViewTypeFor gives the placeholder its own view type, which createItemViewHolder maps to
 * StoryPlaceholderViewHolder, while every other item uses StoryImageViewHolder. Image holders load
 * a cover image and switch to a selected background once the story id is recorded as opened in the
 * session. The two background drawables are static and shared by all holders.
 */
package com.garralix.android.views.adapters;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.LinearLayoutManagerWrapper;
import com.garralix.android.views.SpacingItemDecoration;
import com.garralix.android.views.cards.BaseExploreHolder;
import com.garralix.android.views.components.CustomImageView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeTopStoriesAdapter extends PagedListAdapter
{
    /**
     * Returned by getViewTypeFor for the placeholder item and matched in createItemViewHolder.
     */
    private static final int ITEM_TYPE_STORIES_PLACEHOLDER = 7;

    /**
     * Loaded lazily by the holder getters and then shared as the same Drawable instances by every
     * image holder.
     */
    static Drawable selectedBackground;
    static Drawable background;

    @Override
    public BaseExploreHolder createItemViewHolder(ViewGroup viewGroup, int viewType)
    {
        switch(viewType)
        {
            case ITEM_TYPE_STORIES_PLACEHOLDER:
                return StoryPlaceholderViewHolder.create(viewGroup);

            default:
                // Every view type other than the placeholder, including any the base adapter
                // returns, is drawn as a story image.
                return StoryImageViewHolder.create(viewGroup);
        }
    }

    public HomeTopStoriesAdapter(RecyclerView recyclerView)
    {
        super(recyclerView, null, false);
        // No further pages and no empty view. The placeholder keeps the list non-empty from the
        // start.
        hasMore = false;
        showEmptyView = false;

        // restore initial state
        resetToPlaceholder();
    }

    @Override
    public void reload(boolean forceRefresh)
    {
        // The list is reset to the placeholder before the base reload, so old stories disappear
        // while new ones load.
        resetToPlaceholder();
        super.reload(forceRefresh);
    }

    public void resetToPlaceholder()
    {
        // After the clear and add, the list holds exactly the placeholder.
        getItems().clear();

        // add placeholder
        getItems().add(createPlaceholderItem());
        notifyDataSetChanged();
    }

    private JSONObject createPlaceholderItem()
    {
        JSONObject placeholderItem = new JSONObject();
        try
        {
            // If put throws, the error is logged and the item is returned without a type.
            // getViewTypeFor then treats it as an ordinary story.
            placeholderItem.put("type", "_storiesPlaceholder");
        }
        catch (Exception e)
        {
            CrashReporter.logException(e);
        }
        return placeholderItem;
    }

    public synchronized void appendItems(List<JSONObject> items)
    {
        // The list changes at once, but the refresh is posted to the RecyclerView's queue and so
        // runs on the UI thread after this returns.
        getItems().addAll(items);
        recyclerView.post(HomeTopStoriesAdapter.this::notifyDataSetChanged);
    }

    @Override
    public int getViewTypeFor(int position)
    {
        int viewType;
        // The size check guards against an empty list; the position itself is assumed to be in
        // range.
        if(getItems() != null
        && getItems().size() > 0
        &&"_storiesPlaceholder".equals(getItems().get(position).optString("type")))
        {
            viewType = ITEM_TYPE_STORIES_PLACEHOLDER;
        }
        else
        {
            viewType = super.getViewTypeFor(position);
        }
        return viewType;
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager()
    {
        // The wrapper layout manager scrolls horizontally and is not reversed.
        return new LinearLayoutManagerWrapper(getContext(), RecyclerView.HORIZONTAL, false);
    }

    @Override
    public RecyclerView.ItemDecoration createItemDecoration()
    {
        return new SpacingItemDecoration(AppResources.getDimensionPixelOffset(R.dimen.home_top_stories_items_spacing), 0);
    }

    public static class StoryImageViewHolder extends BaseExploreHolder
    {
        private final View mainLayout;
        private final CustomImageView imageView;
        private final int imageSize;
        private final int cachedImageSize;
        private final View touchFeedbackView;
        /**
         * Null until setSelectedState first runs, so the first bind always applies a background.
         */
        Boolean selected;

        public static StoryImageViewHolder create(ViewGroup parent)
        {
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_home_top_stories_image, parent, false);
            return new StoryImageViewHolder(layout);
        }

        public static Drawable getSelectedBackground()
        {
            if (selectedBackground == null)
            {
                selectedBackground = AppResources.getDrawable(R.drawable.home_top_stories_circle_bg_selected);
            }
            return selectedBackground;
        }

        public static Drawable getBackground()
        {
            if (background == null)
            {
                background = AppResources.getDrawable(R.drawable.home_top_stories_circle_bg);
            }
            return background;
        }

        public StoryImageViewHolder(View itemView)
        {
            super(itemView);
            mainLayout = itemView.findViewById(R.id.main_layout);
            imageView = (CustomImageView)itemView.findViewById(R.id.image_view);
            imageView.removeTouchFeedbackView();
            imageSize = AppResources.getDimensionPixelSize(R.dimen.home_top_stories_image_size);
            // The same pixel size is passed twice to buildGlideUrl.
            cachedImageSize = imageSize;
            touchFeedbackView = itemView.findViewById(R.id.touch_feedback_view);
        }

        public void setSelectedState(boolean selected)
        {
            if(selected)
            {
                mainLayout.setBackgroundDrawable(getSelectedBackground());
            }
            else
            {
                mainLayout.setBackgroundDrawable(getBackground());
            }
            this.selected = selected;
        }

        @Override
        public void bind(final JSONObject item, final int position, final PagedListAdapter.OnItemClickListener listener)
        {
            // Holders are recycled, so the previous story's image is cleared before the new one
            // loads.
            imageView.clearAll();

            String imageUrl = null;

            JSONObject coverMedia = item.optJSONObject("coverMedia");
            if(coverMedia != null)
            {
                // For a video cover, thumbUrl is used, and if it is missing the first preview's
                // url. For any other cover, its own url is used. With no coverMedia or no url
                // found, no image is loaded.
                if(coverMedia.optBoolean("isVideo"))
                {
                    imageUrl = coverMedia.optString("thumbUrl", null);
                    if(imageUrl == null)
                    {
                        JSONArray previews = coverMedia.optJSONArray("previews");
                        if(previews != null && previews.length() > 0)
                        {
                            imageUrl = previews.optJSONObject(0).optString("url", null);
                        }
                    }
                }
                else
                {
                    imageUrl = coverMedia.optString("url", null);
                }
            }

            if(imageUrl != null)
            {
                String glideUrl = CustomImageView.buildGlideUrl(imageUrl, imageSize, cachedImageSize, 0);
                imageView.load(glideUrl, -1, -1).loadWithoutCallback();
            }

            // check for seen state on binding, but use cached value for update
            boolean isStoryOpened = SessionManager.getInstance().isStoryOpened(item.optLong("id"));
            // The background is only reset when the opened state differs from the cached one. For
            // example, a cached false with an opened story sets the selected background, while a
            // cached true with an opened story leaves it as is.
            if(selected == null || selected.equals(isStoryOpened) == false)
            {
                setSelectedState(isStoryOpened);
            }

            touchFeedbackView.setOnClickListener(
                view ->
                {
                    if(listener != null)
                    {
                        // The story is recorded as opened before the listener runs. The selected
                        // ring is posted so it is applied after the click handling finishes, and
                        // only when a listener exists.
                        SessionManager.getInstance().addOpenedStoryId(Long.valueOf(item.optLong("id")));
                        listener.onItemClick(item, position, this);

                        imageView.post(() -> setSelectedState(true));
                    }
                }
            );
        }
    }

    public static class StoryPlaceholderViewHolder extends BaseExploreHolder
    {
        private final View touchFeedbackView;

        public static StoryPlaceholderViewHolder create(ViewGroup parent)
        {
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_home_top_stories_placeholder, parent, false);
            return new StoryPlaceholderViewHolder(layout);
        }

        public StoryPlaceholderViewHolder(View itemView)
        {
            super(itemView);
            touchFeedbackView = itemView.findViewById(R.id.touch_feedback_view);
        }

        @Override
        public void bind(final JSONObject item, final int position, final PagedListAdapter.OnItemClickListener listener)
        {
            // Clicking the placeholder passes the placeholder item itself to the listener.
            touchFeedbackView.setOnClickListener(view ->
            {
                if(listener != null)
                {
                    listener.onItemClick(item, position, this);
                }
            });
        }
    }

}
