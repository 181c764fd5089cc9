/*
 * Checks the phone number screen: a number is formatted as it is typed, checked when done is
 * pressed, and stored on the server in E.164 form before the groups screen opens.
 */
package com.tallerel.intercom.phoneNumber

import android.widget.EditText
import com.tallerel.intercom.R
import com.tallerel.intercom.ServerTest
import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.groups.GroupsActivity
import com.tallerel.intercom.session.launch
import com.tallerel.intercom.session.started
import com.tallerel.intercom.session.string
import com.tallerel.intercom.session.toast
import com.tallerel.intercom.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneNumberTest : ServerTest() {

    @Test
    fun theTypedPhoneIsFormattedValidatedAndStoredAsE164() {
        val bob = server.createUser("Bob", "bob@x.io", "secret1")
        Shared.userSession = Shared.intercomSDK.login("bob@x.io", "secret1").blockingGet()
        val a = launch(PhoneNumberActivity::class.java)
        val field = a.findViewById<EditText>(R.id.phoneNumberText)
        "12".forEach { field.text.append(it) }
        // Two digits fail the check and the invalid number toast shows.
        a.findViewById<android.view.View>(R.id.buttonDone).performClick()
        toast(string(R.string.invalid_phone_number))
        field.text.clear()
        "+33612345678".forEach { field.text.append(it) }
        // Each character was appended on its own, as keystrokes would be, so the formatter
        // reshaped the text into the spaced form.
        assertEquals("+33 6 12 34 56 78", field.text.toString())
        a.findViewById<android.view.View>(R.id.buttonDone).performClick()
        started(GroupsActivity::class.java)
        // The server keeps the number without spaces.
        waitUntil { server.user(bob)!!.phone == "+33612345678" }
    }
}
