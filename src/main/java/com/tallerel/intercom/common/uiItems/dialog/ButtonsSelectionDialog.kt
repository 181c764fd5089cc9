/*
 * Shows a fullscreen translucent dialog where the user picks between a smart controller and a Flic
 * button. Each button's click stream only lets clicks through while the matching connection state
 * is DONE or FAILED. The first click that gets through completes resultTouch with a product type
 * and dismisses the dialog. A SingleSubject caches its single value, so callers can subscribe
 * before or after the dialog is shown.
 */
package com.tallerel.intercom.common.uiItems.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import com.tallerel.intercom.R
import com.tallerel.intercom.common.TallerelDevices
import com.tallerel.intercom.common.FlicConnectionManager
import com.tallerel.intercom.common.model.DeviceConnectionState
import com.tallerel.toolssdk.open.model.ProductType
import com.jakewharton.rxbinding2.internal.AnyToUnit
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.subjects.SingleSubject

class ButtonsSelectionDialog(context: Context) : Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
    /**
     * Completes at most once, and only from a button tap; nothing here emits when the dialog is
     * closed another way, such as with back.
     */
    val resultTouch: SingleSubject<ProductType> = SingleSubject.create<ProductType>()

    init {
        setContentView(R.layout.dialog_buttons_selection)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clicks only count once the connection attempt has finished (either done or failed)
        RxView.clicks(findViewById(R.id.connectSmartController)).map(AnyToUnit)
                .filter { TallerelDevices.smartControlConnection.connectionState.value == DeviceConnectionState.DONE
                        || TallerelDevices.smartControlConnection.connectionState.value == DeviceConnectionState.FAILED}
                        .take(1).singleOrError().subscribe(
                        {
                            resultTouch.onSuccess(ProductType.SMARTCONTROLLER)
                            dismiss() },
                        {}
                );
        // The Flic choice is reported as ProductType.UNKNOWN, not as a Flic-specific type.
        RxView.clicks(findViewById(R.id.connectFlicBtn)).map(AnyToUnit)
                .filter { FlicConnectionManager.flicStatus.value == DeviceConnectionState.DONE
                        || FlicConnectionManager.flicStatus.value == DeviceConnectionState.FAILED}
                .take(1).singleOrError().subscribe(
                        { resultTouch.onSuccess(ProductType.UNKNOWN) ; dismiss()
                            },
                        {}
                )

    }


}
