/*
 * A TextWatcher that empties the given TextView each time the watched text has changed. The other
 * two callbacks do nothing.
 */
package com.lormebex.sdk.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Clears the error label as soon as the watched input changes.
 */
public class ErrorClearingWatcher implements TextWatcher {

    private final TextView errorText;

    public ErrorClearingWatcher(TextView errorText) {
        this.errorText = errorText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // This runs after every edit, so any keystroke made after an error wipes the shown
        // message.
        errorText.setText("");
    }
}
