/*
 * Lets the user type a phone number, checks it, and saves it in E.164 form through the presenter.
 * On success it opens the groups screen; on failure it shows an error toast. The Done button is
 * turned off while the request runs and turned back on in both outcomes. The Enter key goes
 * through the same path as tapping Done.
 */
package com.tallerel.intercom.phoneNumber

import android.os.Bundle
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import com.tallerel.intercom.R
import com.tallerel.intercom.common.extensions.tap
import com.tallerel.intercom.common.services.PhoneNumFormatter
import com.tallerel.intercom.common.uiItems.IntercomAppActivity
import com.tallerel.intercom.common.uiItems.phoneNumberWatcher.PhoneNumberWatcher
import com.tallerel.intercom.common.uiItems.toast.ToastInfo
import com.tallerel.intercom.groups.GroupsActivity
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain

class
PhoneNumberActivity :
    IntercomAppActivity(false, R.layout.activity_phone)
{
    private val presenter by lazy { PhoneNumberPresenter() }
    // Attached to the number field in onCreate as a text-change listener.
    private val phoneNumberFormatter by lazy { PhoneNumberWatcher() }

    override fun
            onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        findViewById<Button>(R.id.buttonDone).tap().subscribe { onSetPhone() }

        findViewById<EditText>(R.id.phoneNumberText).apply {
            addTextChangedListener(phoneNumberFormatter)
        }

        findViewById<EditText>(R.id.phoneNumberText).apply {
            // The hint is a sample number in international format, showing the expected layout.
            hint = PhoneNumFormatter.formatInternational("+33123456789")
        }
    }

    override fun
    onKeyUp (
        keyCode: Int,
        event: KeyEvent?
    ) =
        when (keyCode)
        {
            // Enter triggers the Done button's click, so it runs the same validation and request
            // as a tap. Other keys get the default handling.
            KeyEvent.KEYCODE_ENTER -> {
                findViewById<Button>(R.id.buttonDone).callOnClick()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }

    private fun
    onSetPhone ()
    {
        val number =
            findViewById<EditText>(R.id.phoneNumberText).text.toString()

        // Invalid input stops here with a toast, before the button is disabled or any request
        // starts.
        if (!PhoneNumFormatter.isValidPhone(number))
        {
            ToastInfo.Error(getString(R.string.invalid_phone_number)).show(this)
            return
        }

        // Turned off so repeated taps can't send duplicate updates while one is pending.
        findViewById<Button>(R.id.buttonDone).isEnabled = false

        // The formatted number is sent, and the result is delivered back through runOnIoObsOnMain
        // before the callbacks touch the views.
        presenter.setPhone(PhoneNumFormatter.formatE164(number))
            .runOnIoObsOnMain()
            .subscribe(
                {
                    findViewById<Button>(R.id.buttonDone)?.isEnabled = true

                    // The groups screen opens only after the update succeeds.
                    instantiate(this, GroupsActivity::class.java)
                },
                {
                    findViewById<Button>(R.id.buttonDone)?.isEnabled = true

                    ToastInfo.Error(getString(R.string.info_update_failed)).show(this)
                }
            )
    }
}
