/*
 * Draws one icon-font glyph as a Drawable. An icon name is mapped to a character through
 * IconFonts.iconCodes, and draw renders that character centered in the current bounds, using a
 * TextPaint with the icon typeface. The size setters set a square intrinsic size and the bounds
 * together. Color, alpha and color filter go to the paint and trigger a redraw. toBitmap renders
 * the glyph into a new ARGB bitmap of the intrinsic size.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.Dimension;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.IconFonts;

public class TextIconDrawable extends Drawable {
    private String iconName;
    /**
     * Null when the name has no entry in IconFonts.iconCodes; draw then renders nothing.
     */
    private Character iconCharacter;

    private Paint paint;
    private int color;
    private ColorFilter colorFilter;
    /**
     * -1 marks an unset size; toBitmap resets to 24dp when either side is -1.
     */
    private int width = -1;
    private int height = -1;
    private boolean enabled = false;
    private int spareHeight = -1;
    private int spareWidth = -1;
    private int offsetX = 0;
    private int offsetY = 0;
    private int alpha = 255;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    private Context appContext;

    public TextIconDrawable(Context context, String iconName) {
        // Keeps the application context rather than the given one, which may be an Activity.
        appContext = context.getApplicationContext();
        setIcon(iconName, false);
        initPaint();
    }

    public TextIconDrawable(Context context, @StringRes int iconNameRes) {
        this(context, context.getResources().getString(iconNameRes));
    }

    public TextIconDrawable setIcon(String iconName, boolean invalidate) {
        this.iconName = iconName;
        // Looked up once per setIcon call, so draw uses the cached character and does no map
        // lookup.
        iconCharacter = IconFonts.iconCodes.get(iconName);
        if (invalidate) {
            invalidateSelf();
        }
        return this;
    }

    public void initPaint() {
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setUnderlineText(false);
        paint.setAntiAlias(true);
        paint.setTypeface(IconFonts.getIconTypeface(appContext));
        paint.setColor(AppResources.getColor(R.color.gray));
        // Sets a 24dp default, which also sets the bounds to a square of that many pixels.
        setSizeDp(24);
    }

    public TextIconDrawable setSizeRes(int sizeRes) {
        return setSizePx(appContext.getResources().getDimensionPixelSize(sizeRes));
    }

    public TextIconDrawable setSizeDp(@Dimension(unit = Dimension.DP) int sizeDp) {
        return setSizePx(DisplayUtils.dpToPx(appContext, sizeDp));
    }

    public TextIconDrawable setSizePx(@Dimension(unit = Dimension.PX) int sizePx) {
        // Icons are always square: both sides take the same pixel size, and the bounds are reset
        // to match.
        width = sizePx;
        height = sizePx;
        setBounds(0, 0, width, height);
        invalidateSelf();
        return this;
    }

    public TextIconDrawable setColor(@ColorInt int color) {
        // Only the RGB channels reach the paint, which becomes fully opaque and overrides an
        // earlier setAlpha; the full value, alpha included, is still stored in color. For example,
        // 0x80FF0000 paints as opaque red.
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        paint.setColor(Color.rgb(red, green, blue));
        this.color = color;
        invalidateSelf();
        return this;
    }

    public TextIconDrawable setColorRes(int colorRes) {
        setColor(ContextCompat.getColor(appContext, colorRes));
        return this;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public void draw(Canvas canvas) {
        if (iconCharacter == null || iconName == null) {
            return;
        }
        Rect bounds = new Rect();
        Rect area = getBounds();

        // The paint is center-aligned, so x marks the glyph's horizontal midpoint.
        float x = area.width() / (float) 2;
        // The text size equals the bounds height, so the glyph scales with the drawable's height.
        int textSize = area.height();
        String text = String.valueOf(iconCharacter);

        paint.setTextSize(textSize);
        paint.getTextBounds(text, 0, 1, bounds);

        // Vertically center the glyph within the bounds
        int textHeight = bounds.height();
        // The bounds from getTextBounds are relative to the baseline. For example, textSize 48
        // with top -40 and bottom 2 gives textHeight 42 and y = 3 + 42 - 2 = 43. The glyph then
        // spans 3 to 45, leaving 3px above and below.
        float y = (textSize - textHeight) / 2f + textHeight - bounds.bottom;

        canvas.drawText(text, x, y, paint);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.colorFilter = cf;
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public void clearColorFilter() {
        this.colorFilter = null;
        paint.setColorFilter(null);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    public Bitmap toBitmap() {
        // Guards against an unset size so createBitmap gets positive dimensions.
        if (width == -1 || height == -1) {
            resetSize();
        }
        Bitmap bitmap = Bitmap.createBitmap(getIntrinsicWidth(), getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        // Forces FILL, overriding any style set earlier through setStyle.
        setStyle(Paint.Style.FILL);
        Canvas canvas = new Canvas(bitmap);
        // The bounds match the bitmap, which is already the intrinsic size, so draw centers the
        // glyph in it.
        setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        draw(canvas);
        return bitmap;
    }

    public TextIconDrawable resetSize() {
        setSizeDp(24);
        return this;
    }

    public void setStyle(Paint.Style style) {
        paint.setStyle(style);
    }

    public static TextIconDrawable createArrowIcon(Context context, boolean isForward) {
        TextIconDrawable arrow;
        // Only the glyph differs by direction; the size is fixed at 24dp, the same as the
        // constructor default.
        if (isForward) {
            arrow = new TextIconDrawable(context, R.string.icon_arrow_right);
        } else {
            arrow = new TextIconDrawable(context, R.string.icon_arrow_left);
        }
        arrow.setSizeDp(24);
        return arrow;
    }
}
