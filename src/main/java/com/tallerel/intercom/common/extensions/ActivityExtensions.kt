/*
 * Hides the soft keyboard for the focused view's window, then drops that focus.
 */
package com.tallerel.intercom.common.extensions

import android.app.Activity
import android.view.inputmethod.InputMethodManager

fun Activity.hideKeyboard() {
    val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(currentFocus?.applicationWindowToken, 0)
    currentFocus?.clearFocus()
}
