/*
 * Shows a member's collection folders and then that member's profile items in one grid, loading
 * them in two phases controlled by needsRefresh. In the first phase createRequest lists the
 * folders. When that load succeeds or the decoration updates, loadProfileItemsIfNeeded clears the
 * flag, replaces the shared request with the profile item call and loads again.
 * onDataParsedWithExtra acts only in the second phase: it adds a single header item for the first
 * non-empty page and decodes cover media. reload sets both flags back, so the next cycle starts
 * again from the folders.
 */
package com.garralix.android.views.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.StringResources;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.util.BitmapUtils;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.cache.CraftItemCache;
import com.garralix.android.views.DividerDecoration;
import com.garralix.android.views.GridLayoutManagerWrapper;
import com.garralix.android.views.GridSpacingItemDecoration;
import com.garralix.android.views.cards.CraftItemViewHolder;
import com.garralix.android.views.cards.MyCraftsHeaderHolder2;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionListAdapter2 extends CollectionListAdapter
{
  /**
   * Sent as the "userId" parameter by both the folder request and the profile item request.
   */
  private Long userId;
  GridLayoutManager layoutManager;
  GridSpacingItemDecoration spacingDecoration;
  DividerDecoration dividerDecoration;
  int columnCount;
  /**
   * Becomes true once the profile phase has added its header item, so later pages add no second
   * header; reload clears it.
   */
  boolean headerShown = false;
  /**
   * True during the folder phase and false once loadProfileItemsIfNeeded has started the profile
   * phase; getLayoutType and onDataParsedWithExtra both read it.
   */
  boolean needsRefresh = true;
  /**
   * Resolved once, when the adapter is constructed.
   */
  String lastUpdatedLabel = StringResources.getString(R.string.last_updated);
  
  public CollectionListAdapter2(RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout, Long userId)
  {
    super(recyclerView, swipeRefreshLayout, false);
    this.userId = userId;
    // The constructor starts the first load only when no session is logged in; when a session is
    // logged in, it starts no load.
    if (!SessionManager.getInstance().isLoggedIn())
    {
      refresh();
    }
  }

  @Override
  protected void setupView() 
  {
    // Dividers are drawn only for CraftItemViewHolder rows, and they start out hidden.
    dividerDecoration = new DividerDecoration(
        getContext(),
        CraftItemViewHolder.class,
        AppResources.getDrawable(R.drawable.list_divider_medium),
        AppResources.getDimensionPixelOffset(R.dimen.divider_height_medium));

    // Starts with a single column; removeScrollListener later sets the column count from
    // resources.
    columnCount = 1;
    layoutManager = new GridLayoutManagerWrapper(getContext(), columnCount);

    // Header spacing is 0 and body spacing is the inset, with edges included.
    spacingDecoration = new HeaderSpacingDecoration(
        getContext(), 
        0,
        AppResources.getDimensionPixelOffset(R.dimen.spacing_inset), 
        columnCount, 
        true);

    setItemDecoration(dividerDecoration);
    dividerDecoration.hideDividers();
    getRecyclerView().addItemDecoration(dividerDecoration);

    // Called last because createLayoutManager and createItemDecoration return these fields as they
    // stand, so the fields must already be built.
    super.setupView();
  }

  @Override
  public ApiCall createRequest()
  {
    // A page size of 1000 asks for all of the member's folders in one page.
    return ApiHelper.getUnsecured("/api/collection/folder/list-by-user.json", 
        "userId", userId, 
        "size", "1000");
  }

  @Override
  public void reload(boolean clearExisting) 
  {
    // Resets both phases so the folders load first again and the profile header can be added
    // again.
    needsRefresh = true;
    headerShown = false;
    super.reload(clearExisting);
  }

  @Override
  public int getItemLayout()
  {
    return R.layout.list_item_collection_row;
  }

  @Override
  public void onRefresh()
  {
    refresh();
  }

  @Override
  public boolean isBookmarkable()
  {
    return false;
  }

  @Override
  public boolean hasFixedWidth()
  {
    return false;
  }

  @Override
  public int getDefaultSpan()
  {
    return 1;
  }

  @Override
  public int getLayoutType()
  {
    // Layout type 2 is used while folders are loading and type 1 once the profile items are
    // loading.
    return needsRefresh ? 2 : 1;
  }

  @Override
  public void updateDecoration()
  {
    super.updateDecoration();
    // A decoration update is one of the two points at which the profile phase can start.
    loadProfileItemsIfNeeded();
  }

  @Override
  public void handleSuccess(JSONObject response, boolean validate) 
  {
    super.handleSuccess(response, validate);
  }

  /**
   * The flag is cleared before anything else, so the calls from updateDecoration and onLoadSuccess
   * start the profile load only once per cycle. The profile request asks for 20 items per page
   * with refreshCache set.
   */
  public void loadProfileItemsIfNeeded()
  {
    if (needsRefresh)
    {
      needsRefresh = false;

      request = ApiHelper.getUnsecured("/api/item/list-for-profile.json", 
        "userId", userId, 
        "size", "20",
        "refreshCache", true);

      // If no folders arrived, the empty view stays off and hasMore is set, so the profile load
      // still runs and shows its items.
      if (getItems().size() <= 0)
      {
        showEmptyView = false;
        hasMore = true;
      }
      loadData(false, false);
    }
  }

  @Override
  public RecyclerView.LayoutManager createLayoutManager()
  {
    return layoutManager;
  }

  @Override
  public RecyclerView.ItemDecoration createItemDecoration()
  {
    return spacingDecoration;
  }

  @Override
  public boolean usesDisplayMode() 
  {
    return false;
  }

  @Override
  public void removeScrollListener()
  {
    // Switches from the single setup column to the resource column count, then gives the layout
    // manager and the spacing decoration the new span data. Setting the adapter again makes the
    // RecyclerView lay out its rows afresh with that data.
    columnCount = AppResources.getInteger(R.integer.collections_columns);

    layoutManager.setSpanCount(columnCount);
    layoutManager.setSpanSizeLookup(createSpanSizeLookup(layoutManager));

    spacingDecoration.setSpanCount(columnCount);
    getRecyclerView().setAdapter(this);
  }

  @Override
  protected void onLoadSuccess(ApiFailure failure) 
  {
    super.onLoadSuccess(failure);
    // After each successful load the profile phase starts, unless it has already started in this
    // cycle.
    loadProfileItemsIfNeeded();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    // View type 6 is the header row that createHeaderItem adds; every other type goes to the base
    // adapter.
    if (viewType == 6)
    {
      return MyCraftsHeaderHolder2.create(parent);
    }
    else
    {
      return super.onCreateViewHolder(parent, viewType);
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
  {
    // Header rows get their title and spacing here and are then still passed to the base binding.
    if (getItemViewType(position) == 6)
    {
      JSONObject headerItem = getItems().get(position);
      ((MyCraftsHeaderHolder2) holder).bindTitle(headerItem.optString("title"), headerItem.optInt("headerSpacing"));
    }

    super.onBindViewHolder(holder, position);
  }

  @Override
  public boolean hasFooter()
  {
    return false;
  }

  /**
   * An empty folder list still goes on to the profile items (see loadProfileItemsIfNeeded).
   */
  @Override
  public boolean isHeaderEnabled()
  {
    return false;
  }

  @Override
  public void onDataParsedWithExtra(JSONArray newItems, boolean cursorIsNull, JSONObject extra)
  {
    // Folder pages pass through this method untouched.
    if (!needsRefresh)
    {
      int count = 0;
      // The count comes from extra.result.count and stays 0 when either object is missing.
      JSONObject result = (extra != null) ? extra.optJSONObject("result") : null;
      if (result != null)
      {
        count = result.optInt("count");
      }

      int totalItems = newItems.length();
      if (totalItems > 0)
      {
        if (!headerShown)
        {
          headerShown = true;

          if (CraftItemCache.getInstance().getIds() != null)
          {
            // Example: with 7 as the count the title is the label followed by " (7)"; with 0 it is
            // the label alone.
            String titleText = (count > 0) ? lastUpdatedLabel + " (" + count + ")" : lastUpdatedLabel;
            getItems().add(createHeaderItem(titleText, 0));
          }
          else
          {
            getItems().add(createHeaderItem(lastUpdatedLabel, 0));
          }
        }

        // decode the cover media of each new item
        for (int i = 0; i < totalItems; i++)
        {
          JSONObject item = newItems.optJSONObject(i);

          if (item != null)
          {
            JSONObject media = item.optJSONObject("coverMedia");
            if (media != null)
            {
              BitmapUtils.decodeFromJson(media);
            }
          }
        }
      }
    }
  }

  /**
   * Gives header and collection folder rows a top offset of edgeSpacing only; every other row gets
   * no offset.
   */
  private class HeaderSpacingDecoration extends GridSpacingItemDecoration
  {
    public HeaderSpacingDecoration(Context context, int headerSpacing, int bodySpacing, int spanCount, boolean includeEdge) 
    {
      super(context, headerSpacing, bodySpacing, spanCount, includeEdge);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
        RecyclerView parent, RecyclerView.State state) 
    {
      int childAdapterPos = parent.getChildAdapterPosition(view);

      // A view with no adapter position yet, or an empty item list, gets no offset.
      if (childAdapterPos == RecyclerView.NO_POSITION || getItems() == null || ((getItems() != null && getItems().size() <= 0)))
      {
        outRect.set(0, 0, 0, 0);
        return;
      }

      // Positions past the end of the item list fall through to a zero offset.
      if (childAdapterPos < getItems().size())
      {
        try
        {
          JSONObject item = getItems().get(childAdapterPos);
          String type = item.optString("type");
          if ("header".equals(type) || "collection_folder".equals(type))
          {
            // top spacing only; bottom edge is 0
            outRect.set(0, edgeSpacing, 0, 0);
            return;
          }
        }
        catch (Exception e)
        {
          // A failed lookup is logged and the row gets a zero offset.
          CrashReporter.logException(e);
        }
      }

      outRect.set(0, 0, 0, 0);
    }
  }

  /**
   * Builds the header row that view type 6 binds. On a JSON error the exception is logged and the
   * object built so far is returned.
   */
  private JSONObject createHeaderItem(String title, int headerSpacing)
  {
    JSONObject result = null;

    try
    {
      result = new JSONObject();
      result.put("type", "header");
      result.put("title", title);
      result.put("headerSpacing", headerSpacing);
    }
    catch (Exception e)
    {
      CrashReporter.logException(e);
    }

    return result;
  }
}
