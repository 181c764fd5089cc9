package com.tallerel.intercom.common.uiItems

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.tallerel.intercom.IntercomApplication
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable

/**
 * Base of every screen: shows layoutId and is the application's top activity while resumed.
 */
open class IntercomAppActivity(protected val shouldCheckToken: Boolean, private val layoutId: Int) : AppCompatActivity() {

    companion object {
        fun instantiate(context: Context, cls: Class<*>, key: String? = null, value: Any? = null) {
            val intent = Intent(context, cls)
            when (value) {
                is Boolean -> intent.putExtra(key, value)
                is String -> intent.putExtra(key, value)
            }
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /**
         * Opens cls as the only screen of a new task.
         */
        fun goBackToMainActivity(context: Context, cls: Class<*>) {
            context.startActivity(Intent(context, cls)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
    }

    private val rxPermissions by lazy { RxPermissions(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
    }

    override fun onResume() {
        super.onResume()
        (application as? IntercomApplication)?.topActivity = this
    }

    override fun onPause() {
        (application as? IntercomApplication)?.run { if (topActivity == this@IntercomAppActivity) topActivity = null }
        super.onPause()
    }

    fun checkBluetoothPermissions(): Observable<Permission> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            rxPermissions.requestEachCombined(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        else rxPermissions.requestEachCombined(Manifest.permission.ACCESS_FINE_LOCATION)

    fun checkContactsPermissions(): Observable<Permission> =
        rxPermissions.requestEachCombined(Manifest.permission.READ_CONTACTS)

    fun checkBackgroundPermission(): Observable<Permission> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            rxPermissions.requestEachCombined(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        else rxPermissions.requestEachCombined(Manifest.permission.ACCESS_FINE_LOCATION)

    fun checkInternetPermission(): Observable<Permission> =
        rxPermissions.requestEachCombined(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
}
