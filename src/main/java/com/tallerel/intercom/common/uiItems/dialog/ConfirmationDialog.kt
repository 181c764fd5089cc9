/*
 * Fullscreen yes/no dialog that fills its title and message from the constructor strings. It
 * completes successTouch with true on OK or false on Cancel, then dismisses. Each button's stream
 * takes only its first click. Whichever button fires first decides the result, since a
 * SingleSubject keeps only its first success.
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

class ConfirmationDialog(context: Context, private val confirmTitle: String, private val confirmInfo: String) : Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {

    val successTouch: SingleSubject<Boolean> = SingleSubject.create<Boolean>()

    init {
        setContentView(R.layout.dialog_confirmation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RxView.clicks(findViewById(R.id.confirmationCancelButton)).map(AnyToUnit)
                .take(1).singleOrError().subscribe(
                { successTouch.onSuccess(false);dismiss() },
                {}
        );

        RxView.clicks(findViewById(R.id.confirmationOKButton)).map(AnyToUnit)
                .take(1).singleOrError().subscribe(
                { successTouch.onSuccess(true) ; dismiss()
                    },
                {}
        )
        // The texts are set in onCreate, which runs on the first show, so the views inflated by
        // the layout set in init already exist.
        val title = findViewById<TextView>(R.id.confirmationTitle)
        title.text=confirmTitle
        val info = findViewById<TextView>(R.id.confirmationInfo)
        info.text = confirmInfo
    }


}
