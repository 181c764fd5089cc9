/*
 * View helpers that find the hosting activity, turn clicks into Unit streams with either press
 * feedback or throttling, and show one blocking error dialog at a time. The dialog lives in a
 * single file-level field shared by every view, so showing a new error first dismisses the
 * previous one, whichever view showed it. Both dialog functions do nothing while the owning
 * activity is finishing.
 */
package com.tallerel.intercom.common.extensions

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding2.internal.AnyToUnit
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

val View.activity: AppCompatActivity?
    get() {
        var ctx: Context? = this.context
        // Unwraps context wrappers until an AppCompatActivity is found, and returns null for
        // application or other non-wrapper contexts.
        while (ctx is ContextWrapper) {
            if (ctx is AppCompatActivity) {
                return ctx
            }
            ctx = ctx.baseContext
        }
        return null
    }


fun View.tap(): Observable<Unit> = RxView.clicks(this)
    .map(AnyToUnit)
    .doOnEach {
        scale(this, ButtonState.NORMAL.value, ButtonState.REDUCE.value)
        scale(this, ButtonState.REDUCE.value, ButtonState.NORMAL.value)
    }

/**
 * Drops item clicks that arrive within 500 ms of the last emitted one.
 */
fun RecyclerView.ViewHolder.tap(): Observable<Unit> = RxView.clicks(this.itemView)
    .map(AnyToUnit)
    .throttleFirst(500, TimeUnit.MILLISECONDS)


/**
 * Scales the view around its centre from [fromScale] to [toScale] over 300 ms,
 * keeping the final size once the animation ends.
 */
private fun scale(view : View, fromScale: Float, toScale: Float) {
    // A pivot of 0.5f relative to the view itself is the view's centre.
    val animation = ScaleAnimation(fromScale, toScale, fromScale, toScale, Animation.RELATIVE_TO_SELF ,0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
    animation.fillAfter = true
    animation.duration = 300
    view.startAnimation(animation)
}


private var customError: AlertDialog? = null
fun View.dismissCustomError() {
    if (activity?.isFinishing == true) return
    // Dialog calls can throw once the window is gone, so the error is caught and logged.
    try {
        customError?.dismiss()
    } catch (e: RuntimeException) {
        e.printStackTrace()
    }
    customError = null
}

fun View.showCustomError(title: String, message: String) {
    dismissCustomError()
    if (activity?.isFinishing == true) return
    customError = AlertDialog
        .Builder(this.context)
        .setCancelable(false)
        .setTitle(title)
        .setMessage(message)
        .create()
    try {
        customError?.show()
    } catch (e: RuntimeException) {
        e.printStackTrace()
    }
}
