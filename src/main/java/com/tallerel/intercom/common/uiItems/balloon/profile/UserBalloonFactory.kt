/*
 * Builds the user popup as a Balloon inflated from layout_user_popup; every other setting matches
 * GroupBalloonFactory, so a change to the shared look has to be made in both factories.
 */
package com.tallerel.intercom.common.uiItems.balloon.profile

import android.content.Context
import android.graphics.Color

import androidx.lifecycle.LifecycleOwner

import com.tallerel.intercom.R
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.skydoves.balloon.overlay.BalloonOverlayCircle

class UserBalloonFactory : Balloon.Factory() {
    override fun create(context: Context, lifecycle: LifecycleOwner?): Balloon {
        // A corner radius of 52f with arrow size 0 gives a rounded body with no pointer toward the
        // anchor.
        return Balloon.Builder(context)
            .setLayout(R.layout.layout_user_popup)
            .setArrowSize(0)
            .setBackgroundColor(Color.WHITE)
            .setBalloonAnimation(BalloonAnimation.OVERSHOOT)
            .setDismissWhenTouchOutside(true)
            .setDismissWhenShowAgain(true)
            .setLifecycleOwner(lifecycle)
            .setIsVisibleOverlay(true)
            .setOverlayColorResource(R.color.backgroundBlackTransparent)
            .setOverlayPadding(0f)
            .setOverlayShape(BalloonOverlayCircle(0F))
            .setCornerRadius(52f)
            .build()
    }
}
