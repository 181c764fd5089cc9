/*
 * Entry point that hands out the SDK's services: each locationService call builds a new instance,
 * the configuration manager is created once and cached in the object, and userInfo carries the
 * host app's version.
 */
package com.tallerel.toolssdk.open

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import com.tallerel.toolssdk.internal.ConfigurationManager
import com.tallerel.toolssdk.internal.LocationService
import com.tallerel.toolssdk.open.configurationmanager.ConfigurationManagerIO
import com.tallerel.toolssdk.open.locationservice.LocationServiceIO
import com.tallerel.toolssdk.open.model.UserInfo

object TallerelTools {

    /**
     * Null until the first configurationManager call, then reused.
     */
    private var configManager: ConfigurationManagerIO? = null

    fun locationService(context: Context): LocationServiceIO = LocationService(context)

    fun userInfo(context: Context) = UserInfo(appVersion(context))

    /**
     * Only the first call's context builds the manager, and later calls ignore their context.
     */
    fun configurationManager(context: Context): ConfigurationManagerIO = configManager ?: run {
        configManager = ConfigurationManager(context)
        configManager!!
    }

    /**
     * Gives versionName and then the code in parentheses, e.g. "2.3 (45)", using longVersionCode
     * on API 28+ and versionCode below it.
     */
    private fun appVersion(context: Context): String {
        val pInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            "${pInfo.versionName} (${pInfo.longVersionCode})"
        } else {
            "${pInfo.versionName} (${pInfo.versionCode})"
        }
    }

}
