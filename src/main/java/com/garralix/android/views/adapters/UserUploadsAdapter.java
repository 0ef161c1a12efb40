/*
 * Shows upload items in a grid of 4:3 image tiles and reports taps and long presses through click
 * and action listeners. setupView works out the column count, spacing and tile size from the
 * screen width before the base setup builds the grid from them. Each tile lays a touch target over
 * an image; bind loads the item, or a media object built for a video, and shows the play icon for
 * videos. When photosOnly is set, filterArray drops video items from each page.
 */
package com.garralix.android.views.adapters;

import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.GridLayoutManagerWrapper;
import com.garralix.android.views.GridSpacingItemDecoration;
import com.garralix.android.views.cards.BaseExploreHolder;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.SquareFrameLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserUploadsAdapter extends PagedAdapter
{
  public interface UploadActionListener
  {
    void onUploadTapped(JSONObject uploadData);
    void onUploadLongPressed(JSONObject uploadData, Drawable drawable);
  }

  /**
   * Worked out once in setupView and given to each holder as the size to load images at.
   */
  private UiHelper.Size imageSize;
  /**
   * Pixel sizes and the column count, all set in setupView.
   */
  private int screenWidth, spacing, totalSpacing, columnCount;
  private UploadActionListener listener;
  private boolean photosOnly;

  public UserUploadsAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout)
  {
    super(recyclerView, swipeRefreshLayout, true);
  }

  @Override
  protected void setupView()
  {
    screenWidth = DisplayUtils.getDisplayMetrics(recyclerView.getContext()).widthPixels;
    // Five columns on tablets and three otherwise.
    columnCount = DeviceUtils2.isTablet(recyclerView.getContext()) ? 5 : 3;
    spacing = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_quarter);
    // One gap for each column plus one more, so spacing is counted on both outer edges as well.
    totalSpacing = spacing * (columnCount + 1);
    // Example: 1080 px wide, 3 columns, spacing 4 gives 16 total and (1080 - 16) / 3 = 354.
    int boundedHeight = (screenWidth - totalSpacing) / columnCount;
    // Uses the same 4:3 ratio that each tile's container gets.
    imageSize = UiHelper.computeSize(boundedHeight, 4 / 3f);

    // Runs last so createLayoutManager and createItemDecoration read the columnCount and spacing
    // set just above.
    super.setupView();
  }

  @Override
  public RecyclerView.LayoutManager createLayoutManager()
  {
    return new GridLayoutManagerWrapper(recyclerView.getContext(), columnCount);
  }

  @Override
  public RecyclerView.ItemDecoration createItemDecoration()
  {
    return new GridSpacingItemDecoration(recyclerView.getContext(), spacing, columnCount, true);
  }

  @Override
  public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType)
  {
    // The gray background shows until the image loads.
    SquareFrameLayout container = new SquareFrameLayout(parent.getContext());
    container.setRatio(4 / 3f);
    container.setBackgroundResource(R.color.lighter_gray);
    container.setDefaultDimenSpec(0);

    CustomImageView imageView = new CustomImageView(parent.getContext(), false);
    // Video playback is off, so video tiles show a still image with a play icon.
    imageView.setVideoAutoPlayable(false);
    imageView.setAutoPrepareVideo(false);
    imageView.setAutoPlayVideo(false);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    container.addView(imageView, params);

    // Added after the image so it sits on top: it receives every touch and draws touch feedback
    // over the image.
    View tapTarget = new View(parent.getContext());
    tapTarget.setBackgroundResource(R.drawable.touch_feedback_solid);
    tapTarget.setClickable(true);
    tapTarget.setFocusable(true);
    params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    container.addView(tapTarget, params);

    return new UploadViewHolder(container, imageView, tapTarget, imageSize.width, imageSize.height);
  }

  @Override
  public int getLayoutType()
  {
    return 1;
  }

  @Override
  public ApiCall createRequest()
  {
    return ApiHelper.getUnsecured("/api/secure/upload/list-by-user.json");
  }

  /**
   * An empty hook that subclasses may override.
   */
  public void onLoadingChanged(boolean isLoading)
  {
    // override me
  }

  /**
   * An empty hook that subclasses may override.
   */
  public void onDataLoaded()
  {
    // override me
  }

  /**
   * May stay null; the holders check it before each call.
   */
  public void setListener(UploadActionListener listener)
  {
    this.listener = listener;
  }

  /**
   * Set while the list picks a cover, which takes photos only: the next pages leave video
   * uploads out. The caller reloads the list after changing it.
   */
  public void setPhotosOnly(boolean photosOnly)
  {
    this.photosOnly = photosOnly;
  }

  @Override
  public JSONArray filterArray(JSONArray dataArray)
  {
    // The array is returned unchanged when photos are not being filtered or when it is null.
    if (!photosOnly || dataArray == null)
    {
      return dataArray;
    }
    JSONArray photos = new JSONArray();
    for (int i = 0; i < dataArray.length(); i++)
    {
      JSONObject item = dataArray.optJSONObject(i);
      if (item != null && !item.optBoolean("isVideo", false))
      {
        photos.put(item);
      }
    }
    return photos;
  }

  /**
   * bind stores the current item in the item field, so the gesture callbacks, which are set up
   * only once per holder, report the row now shown.
   */
  public class UploadViewHolder extends BaseExploreHolder
  {
    CustomImageView image;
    View tapTarget;
    JSONObject item;
    int width, height;
    boolean longPressed;

    public UploadViewHolder(View itemView, CustomImageView image, View tapTarget, int width, int height)
    {
      super(itemView);
      this.image = image;
      this.tapTarget = tapTarget;
      this.width = width;
      this.height = height;

      // A confirmed single tap goes through callOnClick to the click listener set in bind. onDown
      // returns true so the detector keeps receiving the rest of the gesture. A long press stops
      // the RecyclerView from intercepting touches, so the release reaches this view.
      final GestureDetector gestureDetector = new GestureDetector(itemView.getContext(), new GestureDetector.SimpleOnGestureListener()
      {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
          tapTarget.callOnClick();
          return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDown(MotionEvent e)
        {
          longPressed = false;
          return true;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
          longPressed = true;
          getRecyclerView().requestDisallowInterceptTouchEvent(true);

          if (listener != null)
          {
            listener.onUploadLongPressed(item, image.getDrawable());
          }
        }
      });

      tapTarget.setOnTouchListener((v, event) ->
      {
        // Releasing a long press consumes the event, calls onUploadTapped and lets the
        // RecyclerView intercept touches again.
        boolean result = gestureDetector.onTouchEvent(event);
        if (longPressed && event.getAction() == MotionEvent.ACTION_UP)
        {
          result = true;
          longPressed = false;

          if (listener != null)
          {
            listener.onUploadTapped(item);
          }

          getRecyclerView().requestDisallowInterceptTouchEvent(false);
        }

        return result;
      });
    }

    @Override
    public void bind(final JSONObject item, final int position, final PagedListAdapter.OnItemClickListener listener)
    {
      this.item = item;

      // Holders are recycled, so the previous image is cleared before the new one loads.
      image.clearAll();

      if (item.optBoolean("isVideo", false))
      {
        JSONObject mediaObject = item.optJSONObject("mediaObject");
        // A video with no mediaObject gets one built from thumbUrl, or from the first preview's
        // url when thumbUrl is missing. It is stored back on the item, so later binds reuse it.
        if (mediaObject == null)
        {
          String url = item.optString("thumbUrl", null);

          if (url == null)
          {
            // fall back in case the thumbUrl was somehow not set
            // prefer the first preview
            JSONArray previews = item.optJSONArray("previews");
            if (previews != null && previews.length() > 0)
            {
              JSONObject preview = previews.optJSONObject(0);
              if (preview != null)
              {
                url = preview.optString("url");
              }
            }
          }

          try
          {
            mediaObject = new JSONObject();
            mediaObject.put("url", url);
            mediaObject.put("b64", item.optString("b64", null));
            // p defaults to 4/3 when the item has none.
            mediaObject.put("p", item.optDouble("p", 4 / 3f));
            item.put("mediaObject", mediaObject);
          }
          catch (JSONException e)
          {
            CrashReporter.logException(e);
          }
        }
        image.loadJson(mediaObject, width, height).loadWithoutCallback();
        image.getPlayIcon().setVisibility(View.VISIBLE);
      }
      else
      {
        image.loadJson(item, width, height).loadWithoutCallback();
        image.getPlayIcon().setVisibility(View.GONE);
      }

      // Set again on each bind so the click reports this item and position. Here listener is the
      // bind parameter, not the adapter's UploadActionListener.
      tapTarget.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          if (listener != null)
          {
            listener.onItemClick(item, position, UploadViewHolder.this);
          }
        }
      });
    }
  }
}
