package com.melvodor.nakamap.groupcreate

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

private const val EXTRA_GROUP_PARENT = "EXTRA_GROUP_PARENT"
private const val EXTRA_IS_PUBLIC = "EXTRA_IS_PUBLIC"

/**
 * On every edit, forwards only onTextChanged, passing the whole current text. The other
 * TextWatcher callbacks do nothing.
 */
fun bindEditText(editText: EditText, onTextChanged: (CharSequence?) -> Unit) {
    editText.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) = Unit
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            onTextChanged.invoke(s)
        }
    })
}
