package com.garralix.android.views.components;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garralix.android.R;

/**
 * The tile at the end of a row of attached images that opens the camera: a plain placeholder
 * square with a plus icon in the middle. Its owner sets the click listener and the size.
 */
public class AddMediaButton extends FrameLayout {

    public AddMediaButton(Context context) {
        super(context);
        init();
    }

    public AddMediaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.image_placeholder_background));
        setClickable(true);
        ImageView icon = new ImageView(getContext());
        icon.setImageDrawable(new TextIconDrawable(getContext(), R.string.icon_plus).setColorRes(R.color.gray).setSizeDp(24));
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Dims while pressed, like the other tappable tiles.
        setAlpha(pressed ? 0.7f : 1f);
    }
}
