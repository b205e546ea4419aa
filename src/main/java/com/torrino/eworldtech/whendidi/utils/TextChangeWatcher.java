/*
 * Flags the inherited change state whenever the edited text differs from the text captured at
 * construction, and clears it when the user types that exact text back.
 */
package com.torrino.eworldtech.whendidi.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Marks a change whenever the watched text differs from the text it started with.
 */
public class TextChangeWatcher extends ChangeWatcher implements TextWatcher {
    private final String m_startText;

    public TextChangeWatcher(TextView textView) {
        // The start text is read now, so create this after the view's initial text is set, or that
        // text counts as a change.
        this(textView.getText().toString());
    }

    public TextChangeWatcher(String startText) {
        m_startText = startText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The comparison is exact: after typing "a" then deleting it, the flag returns to false.
        setHasChanged(!s.toString().equals(m_startText));
    }
}
