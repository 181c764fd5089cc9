/*
 * Builds the group popup as a Balloon inflated from layout_group_popup: white, rounded, arrowless,
 * animated with an overshoot over a dark translucent overlay, and dismissed by a touch outside it
 * or when shown again.
 */
package com.tallerel.intercom.common.uiItems.balloon.group

import android.content.Context
import android.graphics.Color

import androidx.lifecycle.LifecycleOwner

import com.tallerel.intercom.R
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.skydoves.balloon.overlay.BalloonOverlayCircle

class GroupBalloonFactory : Balloon.Factory() {
    override fun create(context: Context, lifecycle: LifecycleOwner?): Balloon {
        // The overlay circle has radius 0 and the padding is 0, so the overlay dims the screen
        // without a visible cutout around the anchor.
        return Balloon.Builder(context)
            .setLayout(R.layout.layout_group_popup)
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
