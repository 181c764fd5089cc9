/*
 * Validates and reformats phone numbers with libphonenumber, always parsing against the device's
 * default locale country, so text without a leading + is read as a national number of that region.
 */
package com.tallerel.intercom.common.services

import com.google.i18n.phonenumbers.AsYouTypeFormatter
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

object PhoneNumFormatter {

    /**
     * Built on first access and then kept, so it stays bound to whatever region was current at
     * that moment.
     */
    val typeFormatter : AsYouTypeFormatter by lazy {
        PhoneNumberUtil.getInstance().getAsYouTypeFormatter(Locale.getDefault().country)
    }

    /**
     * A parse failure is swallowed and reported as false, the same as a parsed but invalid number.
     */
    fun isValidPhone( text: String) : Boolean {
        var isValid = false
        try {
            val phone = PhoneNumberUtil.getInstance()
            isValid = phone.isValidNumber(phone.parse(text,Locale.getDefault().country))
        } catch ( _:NumberParseException) {}

        return isValid
    }

    @Throws(NumberParseException::class)
    fun formatE164(text: String) : String {
        val phone = PhoneNumberUtil.getInstance()
        return phone.format( phone.parse(text,Locale.getDefault().country), PhoneNumberUtil.PhoneNumberFormat.E164)
    }

    /**
     * A NumberParseException from parse propagates to the caller here as well.
     */
    fun formatInternational(text: String) : String {
        val phone = PhoneNumberUtil.getInstance()
        return phone.format( phone.parse(text,Locale.getDefault().country), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
    }

}
