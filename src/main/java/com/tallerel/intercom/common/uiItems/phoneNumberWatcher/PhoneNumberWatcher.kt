/*
 * Reformats a phone-number field as the user types. Each non-separator character goes through the
 * shared PhoneNumFormatter.typeFormatter, and the formatter's output replaces the whole text. If
 * the user types or deletes a separator by hand, formatting stops until the field is emptied.
 * mSelfChange makes the watcher ignore the callbacks caused by its own replace. The cursor is then
 * put back where the formatter remembered the character just left of it.
 */
package com.tallerel.intercom.common.uiItems.phoneNumberWatcher

import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import com.tallerel.intercom.common.services.PhoneNumFormatter

class PhoneNumberWatcher: TextWatcher {

    /**
     * Set by stopFormatting and cleared only in afterTextChanged, once the text is empty.
     */
    private var mStopFormatting = false
    /**
     * True only while replace runs, so nested callbacks return at once.
     */
    private var mSelfChange = false
    private var lastEditable: Editable?= null

    /**
     * Here count is the number of characters about to be removed, so deleting a separator stops
     * formatting.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        if (!mSelfChange && !mStopFormatting
            && count > 0 && hasSeparator(s, start, count)
        ) {
            stopFormatting()
        }
    }

    /**
     * Here count is the number of characters just inserted, so typing or pasting a separator stops
     * formatting.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (!mSelfChange && !mStopFormatting
            && count > 0 && hasSeparator(s, start, count)
        ) {
            stopFormatting()
        }
    }

    @Synchronized
    override fun afterTextChanged(s: Editable) {
        if (mStopFormatting) {
            // Formatting resumes once the field has been cleared
            mStopFormatting = s.isNotEmpty()
            return
        } else {
            if (mSelfChange) { return }

            val formatted = reformat(s, Selection.getSelectionEnd(s))
            if (formatted != null) {
                val rememberedPos: Int = PhoneNumFormatter.typeFormatter.
                    getRememberedPosition()

                mSelfChange = true
                s.replace(0, s.length, formatted, 0, formatted.length)

                // The cursor is restored only if the text now matches the formatter output
                // exactly.
                if (formatted == s.toString()) {
                    Selection.setSelection(s, rememberedPos)
                }
                mSelfChange = false
            }
        }
        lastEditable = s
    }

    /**
     * Each character is fed to the formatter one step late, when the next non-separator is found.
     * This lets hasCursor tell whether the cursor lies after that character. Example: for "12 3"
     * with the cursor after "2", curIndex is 1. So '1' is fed plain, '2' is fed with its position
     * remembered, and '3' is fed plain. Returns null for empty or separator-only text, which is
     * then left as it is.
     */
    private fun reformat(s: CharSequence, cursor: Int): String? {
        val curIndex = cursor - 1
        var formatted: String? = null
        var hasCursor = false

        // Each pass rebuilds the formatting from scratch.
        PhoneNumFormatter.typeFormatter.clear()

        // The NUL character means no digit has been seen yet.
        var lastNonSeparator = 0.toChar()

        for (i in 0 until s.length) {
            val c = s[i]

            if (PhoneNumberUtils.isNonSeparator(c)) {
                if (lastNonSeparator.code != 0) {
                    formatted = getFormattedNumber(lastNonSeparator, hasCursor)
                    hasCursor = false
                }
                lastNonSeparator = c
            }

            if (i == curIndex) {
                hasCursor = true
            }
        }


        if (lastNonSeparator.code != 0) {
            formatted = getFormattedNumber(lastNonSeparator, hasCursor)
        }

        return formatted
    }

    private fun getFormattedNumber(
        lastNonSeparator: Char,
        hasCursor: Boolean
    ): String {
        return if (hasCursor)
            PhoneNumFormatter.typeFormatter.inputDigitAndRememberPosition(lastNonSeparator)
        else
            PhoneNumFormatter.typeFormatter.inputDigit(lastNonSeparator)
    }

    private fun stopFormatting() {
        mStopFormatting = true
        PhoneNumFormatter.typeFormatter.clear()
    }

    /**
     * Checks s over [start, start + count). It gets the old text from beforeTextChanged and the
     * new text from onTextChanged.
     */
    private fun hasSeparator(s: CharSequence, start: Int, count: Int): Boolean {
        for (i in start until start + count) {
            val c = s[i]
            if (!PhoneNumberUtils.isNonSeparator(c)) {
                return true
            }
        }
        return false
    }
}
