package com.tallerel.toolssdk.open.model

import android.os.Build
import java.util.Locale

/**
 * Holds the app version, and phoneInfo is lazy, computed once per instance and, being outside the
 * constructor, left out of equals and copy.
 */
data class UserInfo(val appVersion : String = "") {

    val phoneInfo : String by lazy {

        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL

        // For example, manufacturer "abc" with model "abc 5" gives "Abc 5", while model "X5" gives
        // "Abc X5".
        if (model.lowercase(Locale.getDefault()).startsWith(prefix = manufacturer.lowercase(Locale.getDefault()))) {
            model.capitalize()
        } else {
            "${manufacturer.lowercase(Locale.getDefault()).capitalize()} $model"
        }

    }

}
