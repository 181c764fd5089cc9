/*
 * Fullscreen dialog that shows a permission explanation. closeTouch completes with true when OK is
 * tapped and with false on back, and then the dialog closes.
 */
package com.tallerel.intercom.common.uiItems.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.tallerel.intercom.R
import com.jakewharton.rxbinding2.internal.AnyToUnit
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.subjects.SingleSubject

class PermissionInfoDialog(context: Context, private val info: String): Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {

    val closeTouch: SingleSubject<Boolean> = SingleSubject.create<Boolean>()

    init {
        setContentView(R.layout.dialog_permission_info)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RxView.clicks(findViewById(R.id.permissionInfoOKButton)).map(AnyToUnit)
                .take(1).singleOrError().subscribe(
                { closeTouch.onSuccess(true) ;dismiss() },
                {}
        )
        // This local name hides the constructor field, hence this.info on the next line.
        val info = findViewById<TextView>(R.id.permissionInfo)
        info.text = this.info

    }


    /**
     * Emits false before the default back handling cancels the dialog; if OK already fired, the
     * SingleSubject ignores this second value.
     */
    override fun onBackPressed() {
        closeTouch.onSuccess(false)
        super.onBackPressed()
    }

}
