/*
 * An AppCompatEditText drawn with the regular IconFonts typeface. After the platform handles a
 * context-menu cut, copy or paste, it tells an optional EditTextBodyListener which of the three
 * happened. EditTextBold and EditTextLogo inherit both the callbacks and the typeface set at
 * construction.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.garralix.android.common.IconFonts;

public class EditTextBody extends AppCompatEditText {


  /**
   * Package-private and null until setOnTextMenuItemListener is called; while null, no callbacks
   * fire.
   */
  EditTextBodyListener menuItemListener;

  public EditTextBody(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    applyDefaultTypeface();
  }

  public EditTextBody(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyDefaultTypeface();
  }

  public EditTextBody(Context context) {
    super(context);
    applyDefaultTypeface();
  }

  private void applyDefaultTypeface() {
    setTypeface(getDefaultTypeface());
  }

  public Typeface getDefaultTypeface() {
    return IconFonts.getRegularTypeface(getContext());
  }

  /**
   * super runs first, so the listener sees the text after the cut or paste has been applied.
   */
  @Override
  public boolean onTextContextMenuItem(int id) {
    boolean consumed = super.onTextContextMenuItem(id);
    // Other ids, or a null listener, notify no one. super's result is returned unchanged.
    switch (id) {
      case android.R.id.cut:
        if (menuItemListener != null) {
          menuItemListener.onCut(EditTextBody.this);
        }
        break;
      case android.R.id.copy:
        if (menuItemListener != null) {
          menuItemListener.onCopy(EditTextBody.this);
        }
        break;
      case android.R.id.paste:
        if (menuItemListener != null) {
          menuItemListener.onPaste(EditTextBody.this);
        }
        break;
      default:
        break;
    }

    return consumed;
  }


  /**
   * Replaces any earlier listener; passing null turns callbacks off.
   */
  public void setOnTextMenuItemListener(EditTextBodyListener listener) {
    menuItemListener = listener;
  }
}
