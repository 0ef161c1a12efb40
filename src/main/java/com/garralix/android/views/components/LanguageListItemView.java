/*
 * A language list row that inflates its layout into itself and exposes the checkbox state plus the
 * visibility of the checkbox and divider. Both child views are looked up once during construction,
 * and every setter uses those stored references.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.garralix.android.R;

public class LanguageListItemView extends LinearLayout {

    private CheckBox checkBox;
    private View divider;

    public LanguageListItemView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.list_item_language, this);

        checkBox = (CheckBox) findViewById(R.id.checkbox);
        // Made non-clickable so the box does not toggle on its own; its state changes only through
        // setChecked.
        checkBox.setClickable(false);

        // Stored so callers can hide the divider, for example on the last row.
        divider = findViewById(R.id.divider);
    }

    public void setChecked(boolean isChecked) {
        checkBox.setChecked(isChecked);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setCheckboxVisibility(int visibility) {
        checkBox.setVisibility(visibility);
    }

    public void setDividerVisibility(int visibility) {
        divider.setVisibility(visibility);
    }
}
