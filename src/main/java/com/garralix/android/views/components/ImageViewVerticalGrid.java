/*
 * A rounded-corner variant of the image grid that can also fill its cells from avatar entries.
 * draw renders the view into an offscreen bitmap, erases the corners with a cached alpha mask
 * sized to the canvas, then copies the result to the real canvas. setCornerRadius drops the cached
 * mask so the next draw rebuilds it. setAvatars builds one image entry per avatar and sizes up to
 * three cells for a side-by-side layout.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.garralix.android.R;
import com.garralix.android.util.CrashReporter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageViewVerticalGrid extends ImageViewGrid
{
	private Paint layerPaint;
	private Paint clearPaint;
	private Bitmap maskBitmap;
	private float cornerRadius = 0;
	
	public ImageViewVerticalGrid(Context context)
	{
		super(context);
	}
	
	public ImageViewVerticalGrid(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ImageViewVerticalGrid(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	public int getLayout()
	{
		return R.layout.view_image_view_vertical_grid;
	}
	
	// Draws the grid offscreen, then clears everything outside the rounded rectangle
	@Override
	public void draw(final Canvas canvas)
	{		
		// Allocated on each draw at the canvas size, so the mask erases only the grid's own pixels
		// and not whatever is already on the real canvas.
		Bitmap offscreenBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas offscreenCanvas = new Canvas(offscreenBitmap);
        super.draw(offscreenCanvas);
        // The mask is built at the first draw and rebuilt when the size or corner radius changes,
        // so it uses the size and corner radius in effect then.
        if (maskBitmap == null || maskBitmap.getWidth() != canvas.getWidth() || maskBitmap.getHeight() != canvas.getHeight())
        {
            maskBitmap = createMask(canvas.getWidth(), canvas.getHeight());
        }
        // CLEAR erases offscreen pixels wherever the mask has alpha, which is only outside the
        // rounded rectangle.
        offscreenCanvas.drawBitmap(maskBitmap, 0f, 0f, clearPaint);
        canvas.drawBitmap(offscreenBitmap, 0f, 0f, layerPaint);
	}
	
	@Override
	protected void initViews()
	{
		// This runs inside the superclass constructor, before this class's field initializers, so
		// the paints have no initializer that would replace these values.
		super.initViews();
		layerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	    clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		// Without this, a FrameLayout with no background is skipped for drawing and the overridden
		// draw would not run.
		setWillNotDraw(false);
	}
	
	public void setCornerRadius(int radius)
	{
		// Nothing is invalidated here, so the new radius appears at the next redraw.
		cornerRadius = radius;
		maskBitmap = null;
	}
	
	private Bitmap createMask(int w, int h)
	{
		// The mask is filled opaque and then the rounded rectangle is punched out with CLEAR,
		// leaving alpha only at the corners; a radius of 0 clears everything, so nothing is
		// erased.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFFFFFFFF);
		canvas.drawRect(0, 0, w, h, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		RectF rectF = new RectF(0, 0, w, h);
		canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
		return bitmap;
	}
	
	/**
	 * avatarsArr must not be null. Entries that are not objects are skipped, and an object without
	 * a user object throws inside the try, which is logged, and the entry is skipped.
	 */
	public void setAvatars(JSONArray avatarsArr, int width, int height)
	{
		JSONArray images = new JSONArray();
		for (int i = 0, ilen = avatarsArr.length(); i < ilen; i++)
		{
			try
			{
				JSONObject avatar = avatarsArr.optJSONObject(i);
				if (avatar != null)
				{
					JSONObject image = new JSONObject();
					image.putOpt("url", avatar.optJSONObject("user").optString("avatarUrl"));
					images.put(image);
				}
			}
			catch (Exception e)
			{
				CrashReporter.logException(e);
			}
		}
		
		if (images != null)
		{
			int count = images.length();
			if (count > 0)
			{
				width = width == 0 ? 1 : width;
				height = height == 0 ? 1 : height;
				int halfWidth = width / 2;
				int halfHeight = height / 2;
				if (count == 1)
				{
					gridBottomContainer.setVisibility(View.GONE);
					dividerHorizontal.setVisibility(View.GONE);
					imageViewOne.loadJson(images.optJSONObject(0), width, height).loadWithoutCallback();
				}
				else if (count == 2)
				{
					gridBottomContainer.setVisibility(View.VISIBLE);
					imageViewThree.setVisibility(View.GONE);
					dividerVertical.setVisibility(View.GONE);
					dividerHorizontal.setVisibility(View.VISIBLE);
					// Two avatars are each half the width and full height.
					imageViewOne.loadJson(images.optJSONObject(0), halfWidth, height).loadWithoutCallback();
					imageViewTwo.loadJson(images.optJSONObject(1), halfWidth, height).loadWithoutCallback();
				}
				else if (count >= 3)
				{
					gridBottomContainer.setVisibility(View.VISIBLE);
					imageViewThree.setVisibility(View.VISIBLE);
					dividerVertical.setVisibility(View.VISIBLE);
					dividerHorizontal.setVisibility(View.VISIBLE);
					// With three or more, the first is half the width at full height and the next
					// two are each half width and half height; every load is made without a
					// callback.
					imageViewOne.loadJson(images.optJSONObject(0), halfWidth, height).loadWithoutCallback();
					imageViewTwo.loadJson(images.optJSONObject(1), halfWidth, halfHeight).loadWithoutCallback();
					imageViewThree.loadJson(images.optJSONObject(2), halfWidth, halfHeight).loadWithoutCallback();
				}
			}
		}
	}
}
