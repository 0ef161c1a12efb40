/*
 * Segmented control: a horizontal row of TextView buttons, one per option, where the selected
 * button gets the selected background and white text. setOptions creates or reuses the buttons and
 * wires their clicks, and a click on an unselected button notifies OnItemSelectedListener and then
 * calls setSelectedIndex, which restyles the old and new buttons. A global layout listener keeps
 * every button as wide as the widest one. setOptions must run before a non-negative
 * setSelectedIndex, since styling needs options and a child at that index.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.IconFonts;
import com.garralix.android.util.DeviceUtils;

import java.util.List;

public class SegmentView extends FrameLayout {
    LayoutInflater inflater;
    Typeface regularTypeface;
    Typeface selectedTypeface;
    List<String> options;
    /**
     * Text color of unselected buttons; the selected one uses whiteColor.
     */
    int selectedColor;
    int whiteColor;
    /**
     * Remembered so setSelectedIndex can restore just the previously selected button.
     */
    View selectedView;
    /**
     * Starts at 0, so until setSelectedIndex is called a tap on the first button is ignored.
     */
    int selectedIndex;
    OnItemSelectedListener itemSelectedListener;
    LinearLayout buttonContainer;

    public SegmentView(Context context) {
        super(context);
        initView();
    }

    public SegmentView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SegmentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        selectedColor = AppResources.getColor(R.color.button_segment_selected);
        whiteColor = AppResources.getColor(R.color.white);
        regularTypeface = IconFonts.getRegularTypeface(getContext());
        selectedTypeface = IconFonts.getRoundedBoldLocalized(getContext());
        inflater = LayoutInflater.from(getContext());
        buttonContainer = new LinearLayout(getContext());
        buttonContainer.setBackgroundColor(Color.TRANSPARENT);
        buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(buttonContainer, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Registered once and never removed, so it runs after every layout pass. Example: widths
        // 80, 120 and 90 with a 96 minimum give all three a width of 120; the next pass finds them
        // equal and requests nothing, which ends the loop.
        buttonContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int count = buttonContainer.getChildCount();
                if (count > 0) {
                    // give every button the width of the widest one, at least the minimum size
                    int maxWidth = AppResources.getDimensionPixelSize(R.dimen.segment_view_button_min_size);
                    View view;
                    int width;
                    for (int i=0; i<count; i++){
                        view = buttonContainer.getChildAt(i);
                        if (view != null) {
                            width = view.getMeasuredWidth();
                            if (width > maxWidth) maxWidth = width;
                        }
                    }
                    if (maxWidth > 0) {
                        for (int i=0;i<count;i++){
                            view = buttonContainer.getChildAt(i);
                            // Once fixed, a child measures at that width, so the shared width does
                            // not shrink when shorter labels are set later.
                            if (view != null && view.getLayoutParams().width != maxWidth) {
                                view.getLayoutParams().width = maxWidth;
                                view.requestLayout();
                            }
                        }
                    }

                }
            }
        });

        // Clipping to the outline trims the buttons to the bordered background's shape; older
        // versions get neither.
        if (DeviceUtils.isLollipopOrLater()) {
            setBackgroundResource(R.drawable.segment_view_container_bg_border);
            setClipToOutline(true);
        }
    }

    /**
     * Null leaves everything unchanged. Existing children are reused by index; missing ones are
     * inflated with no parent, so they take the row's default wrap_content layout params when
     * added.
     */
    public void setOptions(List<String> options) {
        if (options != null) {
            this.options = options;
            int length = options.size();
            TextView button;
            for (int i = 0; i < length; i++) {
                button = (TextView) buttonContainer.getChildAt(i);
                if (button == null) {
                    button = (TextView) inflater.inflate(R.layout.view_segmented_button_view, null);
                    buttonContainer.addView(button);
                }
                // Every button is reset to the unselected background, so setSelectedIndex must
                // follow to show a selection.
                button.setBackgroundResource(R.drawable.button_segment_view);
                button.setText(options.get(i));
                final int position = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener runs before setSelectedIndex, so during the callback
                        // selectedIndex still holds the previous value, which is also passed as
                        // previousIndex.
                        if (position != selectedIndex) {
                            if (itemSelectedListener != null) {
                                itemSelectedListener.onItemSelected(position, selectedIndex, v);
                            }
                            setSelectedIndex(position);
                        }
                    }
                });
            }
        }
    }

    /**
     * -1 clears the selection and styles every button as unselected; an index inside options
     * restyles the previous and new buttons; an index at or past the end of options only stores
     * the value.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        TextView button;

        if (index == -1) {
            selectedView = null;
            int length = buttonContainer.getChildCount();
            if (length > 0) {
                int i;
                for (i=0;i<length;i++){
                    button = (TextView) buttonContainer.getChildAt(i);
                    if (button != null) {
                        button.setBackgroundResource(R.drawable.button_segment_view);
                        button.setTextColor(selectedColor);
                    }
                }
            }
        } else if (options != null && options.size() > index) {
            // Only the previously selected button is restored, not every child.
            if (selectedView != null) {
                selectedView.setBackgroundResource(R.drawable.button_segment_view);
                ((TextView)selectedView).setTextColor(selectedColor);
            }
            // Relies on a child existing at index, which setOptions provides for every option.
            selectedView = buttonContainer.getChildAt(index);
            selectedView.setBackgroundResource(R.drawable.button_segment_view_bg_selected);
            ((TextView)selectedView).setTextColor(whiteColor);
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int selectedIndex, int previousIndex, View view);
    }
}
