/*
 * Wraps TextWatcher so callers pass one lambda: only onTextChanged is forwarded, with its four
 * arguments unchanged, while the before and after hooks do nothing.
 */
package com.talvatix.viewer

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Calls onTextChanged with the arguments of TextWatcher.onTextChanged on every change.
 */
fun EditText.setOnTextChangedListener(onTextChanged: (CharSequence?, Int, Int, Int) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            onTextChanged(s, start, before, count)
        }
        override fun afterTextChanged(s: Editable?) {}
    })
}
