/*
 * Gathers the device's contact phone numbers and email addresses into one list of strings through
 * the ContentResolver. reload runs both queries synchronously when the Single is subscribed,
 * phones first and then emails, and emits them as one list. Phone numbers are kept only if valid
 * and are stored in E.164 form, and each query drops empty and repeated entries.
 */
package com.tallerel.intercom.common.phoneContacts

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import com.tallerel.intercom.common.services.PhoneNumFormatter
import io.reactivex.Single

class PhoneContactsManager(context: Context) {

    private val contentResolver: ContentResolver by lazy { context.contentResolver }

    fun reload(): Single<List<String>> {
        return Single.create { emitter ->

            val items = mutableListOf<String>()

            val phoneNumbers = getInfo(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
            val emails = getInfo(ContactsContract.CommonDataKinds.Email.CONTENT_URI)
            val contacts = phoneNumbers.plus(emails)
            if (contacts.isNotEmpty())
                items.addAll(contacts)

            emitter.onSuccess(items)
        }
    }

    /**
     * The projection uses Phone column names for both URIs, but only the third column is read, and
     * Phone.NUMBER and Email.ADDRESS share the same underlying data column.
     */
    private fun getInfo(uri: Uri): List<String> {
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        )
        val list = mutableListOf<String>()
        // A null cursor returns an empty list, and use closes the cursor when reading ends.
        contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            val phoneNumberIndex = cursor.getColumnIndex(projection[2])

            while (cursor.moveToNext()) {

                val phoneNumber = cursor.getString(phoneNumberIndex)

                if (uri == ContactsContract.CommonDataKinds.Email.CONTENT_URI) {
                    if (phoneNumber.isNotEmpty()) {
                        // Duplicates are dropped by a linear search, keeping the order in which
                        // each value was first seen.
                        if (!list.contains(phoneNumber))
                            list.add(phoneNumber)
                    }
                } else if (uri == ContactsContract.CommonDataKinds.Phone.CONTENT_URI) {
                    if (phoneNumber.isNotEmpty()) {
                        // An invalid number maps to "", which the next check skips. Two spellings
                        // of one number that format to the same E.164 string are kept once.
                        val e164 =
                            if (PhoneNumFormatter.isValidPhone(phoneNumber)) PhoneNumFormatter.formatE164(phoneNumber) else ""
                        if (e164.isNotEmpty() && !list.contains(e164))
                            list.add(e164)
                    }
                }
            }

        }

        return list
    }
}
