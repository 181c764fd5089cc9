/*
 * Resolves a country code for the device by trying the SIM first, then the mobile network, then
 * the default locale. The telephony lookups return "" when the service is missing or throws.
 * getCountry calls the chosen lookup a second time to return its value.
 */
package com.tallerel.intercom.common.phoneContacts

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

class PhoneTools(private val context: Context) {

    fun getCountry(): String {
        return if (getSimCountry().isNotEmpty()) {
            getSimCountry()
        } else if (getNetworkCountry().isNotEmpty()) {
            getNetworkCountry()
        } else getLocaleCountry()
    }

    fun getSimCountry(): String {
        return try {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.simCountryIso
                ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun getNetworkCountry(): String {
        return try {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkCountryIso
                ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun getLocaleCountry(): String {
        // This is empty when the default locale has no country, so getCountry can return "".
        return Locale.getDefault().country
    }
}
