/*
 * A FrameLayout that shows up to three images from a JSON array as one, two or three cells. Each
 * constructor calls initViews, which inflates the layout named by getLayout, looks up the image
 * views, dividers and mask, and adds an overlay on top. setImagesAnimated picks the arrangement
 * from the array length and sizes each image load to its cell. Click listeners are passed to the
 * overlay.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garralix.android.R;

import org.json.JSONArray;

public class ImageViewGrid extends FrameLayout
{
	protected LinearLayout gridBottomContainer;
	protected CustomImageView imageViewOne;
	protected CustomImageView imageViewTwo;
	protected CustomImageView imageViewThree;
	protected View dividerVertical;
	protected View dividerHorizontal;
	protected View mask;
	protected View clickOverlay;
	
	public ImageViewGrid(Context context)
	{
		super(context);
		initViews();
	}
	
	public ImageViewGrid(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews();
	}
	
	public ImageViewGrid(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initViews();
	}
	
	/**
	 * Called from initViews during construction, so an override must not depend on subclass fields
	 * being set yet.
	 */
	public int getLayout()
	{
		return R.layout.view_image_view_grid;
	}
	
	protected void initViews()
	{
		inflate(getContext(), getLayout(), this);
		gridBottomContainer = (LinearLayout) findViewById(R.id.grid_bottom_container);
		imageViewOne = (CustomImageView) findViewById(R.id.image_view_one);
		imageViewTwo = (CustomImageView) findViewById(R.id.image_view_two);
		imageViewThree = (CustomImageView) findViewById(R.id.image_view_three);
		imageViewOne.setPlayIconVisible(false);
		imageViewTwo.setPlayIconVisible(false);
		imageViewThree.setPlayIconVisible(false);
		imageViewOne.removeTouchFeedbackView();
		imageViewTwo.removeTouchFeedbackView();
		imageViewThree.removeTouchFeedbackView();
		dividerVertical = findViewById(R.id.divider_vertical);
		dividerHorizontal = findViewById(R.id.divider_horizontal);
		mask = findViewById(R.id.mask);
		// Overlay on top of the grid that receives click and long-click events
		clickOverlay = new View(getContext());
		// FrameLayout's default match-parent params make the overlay cover the whole grid, and it
		// is added last so it sits above the other children; it starts non-clickable so touches
		// reach the views beneath until a listener is set.
		clickOverlay.setClickable(false);
		clickOverlay.setFocusable(false);
		addView(clickOverlay);
	}
	
	public void setImages(JSONArray images, int width, int height)
	{
		setImagesAnimated(images, width, height, false);
	}

	/**
	 * A null or empty array returns without changing anything, so the previous arrangement and
	 * images stay; entries after the third are ignored.
	 */
	public void setImagesAnimated(JSONArray images, int width, int height, boolean animate)
	{
		if (images != null)
		{
			int count = images.length();
			if (count > 0)
			{
				// A zero size becomes 1 before halving, but the halves can still be 0 (1 / 2 = 0),
				// and odd sizes round down, so 301 gives 150.
				width = width == 0 ? 1 : width;
				height = height == 0 ? 1 : height;
				int halfWidth = width / 2;
				int halfHeight = height / 2;
				if (count == 1)
				{
					gridBottomContainer.setVisibility(View.GONE);
					dividerHorizontal.setVisibility(View.GONE);
					imageViewOne.loadJson(images.optJSONObject(0), width, height).load(null, animate);
				}
				else if (count == 2)
				{
					// Two images stack, each full width and half height, with the third cell and
					// the vertical divider hidden.
					gridBottomContainer.setVisibility(View.VISIBLE);
					imageViewThree.setVisibility(View.GONE);
					dividerVertical.setVisibility(View.GONE);
					dividerHorizontal.setVisibility(View.VISIBLE);
					imageViewOne.loadJson(images.optJSONObject(0), width, halfHeight).load(null, animate);
					imageViewTwo.loadJson(images.optJSONObject(1), width, halfHeight).load(null, animate);
				}
				else if (count >= 3)
				{
					// Visibilities are set again here because an earlier call with fewer images
					// may have hidden these views.
					gridBottomContainer.setVisibility(View.VISIBLE);
					imageViewThree.setVisibility(View.VISIBLE);
					dividerVertical.setVisibility(View.VISIBLE);
					dividerHorizontal.setVisibility(View.VISIBLE);
					imageViewOne.loadJson(images.optJSONObject(0), width, halfHeight).load(null, animate);
					imageViewTwo.loadJson(images.optJSONObject(1), halfWidth, halfHeight).load(null, animate);
					imageViewThree.loadJson(images.optJSONObject(2), halfWidth, halfHeight).load(null, animate);
				}
			}
		}
	}
	
	@Override
	public void setOnClickListener(OnClickListener listener)
	{
		// Clickability follows the listener passed in the latest of these two calls, so passing
		// null to either one stops the overlay from taking touches.
		clickOverlay.setClickable(listener != null);
		clickOverlay.setOnClickListener(listener);
	}
	
	@Override
	public void setOnLongClickListener(OnLongClickListener listener)
	{
		clickOverlay.setClickable(listener != null);
		clickOverlay.setOnLongClickListener(listener);
	}
	
	public void setMask(int resId)
	{
		mask.setBackgroundResource(resId);
	}
	
	public void clearImages()
	{
		imageViewOne.clearAll();
		imageViewTwo.clearAll();
		imageViewThree.clearAll();
	}
	
	public void clearBackgrounds()
	{
		setBackgroundResource(0);
		imageViewOne.setBackgroundResource(0);
		imageViewTwo.setBackgroundResource(0);
		imageViewThree.setBackgroundResource(0);
	}
}
