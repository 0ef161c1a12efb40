package com.garralix.android.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a fixed prefix, such as "https://instagram.com/", at the start of a link field: an edit
 * that cuts into the prefix puts it back, with the cursor after it, so the user only types the
 * part that follows.
 */
public class PrefixTextWatcher implements TextWatcher {

    private final String prefix;
    private final EditText editText;

    public PrefixTextWatcher(String prefix, EditText editText) {
        this.prefix = prefix;
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The restored text starts with the prefix, so the change it causes ends here. A link
        // prefix "http://" also takes its "https://" form.
        if (!s.toString().startsWith(prefix) && !s.toString().startsWith(prefix.replace("http://", "https://"))) {
            editText.setText(prefix);
            editText.setSelection(prefix.length());
        }
    }
}
