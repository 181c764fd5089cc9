/*
 * Shows an error, success or info message in one custom toast layout. The title and icon are
 * chosen by subtype. The last toast is kept in the companion object, so a new message cancels the
 * one still showing.
 */
package com.tallerel.intercom.common.uiItems.toast

import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.tallerel.intercom.R
import android.view.View
import android.widget.ImageView
import android.widget.TextView

sealed class ToastInfo(open val info: String) {
    data class Error(override val info: String): ToastInfo(info)
    data class Success(override val info: String): ToastInfo(info)
    data class Info(override val info: String): ToastInfo(info)


    fun show(context: AppCompatActivity) {
        /**
         * Cancelling the shared toast first keeps messages from queuing behind each other.
         */
        toast?.cancel()

        toast = Toast(context)

        val inflater = LayoutInflater.from(context)
        val parent = context.findViewById<ViewGroup>(R.id.toastConstraintLayout)
        /**
         * With a non-null parent, inflate attaches the layout to it and returns the parent. The
         * lookups below then search that parent.
         */
        val tView = inflater.inflate(R.layout.toast_layout, parent)

        tView.toastInfo.text = info

        when(this) {
            is Error -> {
                tView.toastTitle.text = context.resources.getString(R.string.warning)
                tView.toastImage.setImageResource(R.drawable.ic_toast_error)
            }

            is Success -> {
                tView.toastTitle.text = context.resources.getString(R.string.success)
                tView.toastImage.setImageResource(R.drawable.ic_toast_success)
            }

            is Info -> {
                tView.toastTitle.text = context.resources.getString(R.string.info)
                // Resource id 0 clears the icon, so info toasts show none.
                tView.toastImage.setImageResource(0)
            }
        }

        toast?.duration = Toast.LENGTH_LONG
        toast?.setGravity(Gravity.BOTTOM, 0, 0)
        toast?.view = tView
        toast?.show()
    }

    companion object {
        private var toast: Toast?= null
    }

}

/**
 * These extensions call findViewById on every access; the result is not cached.
 */
private val View.toastInfo get() = findViewById<TextView>(R.id.toastInfo)
private val View.toastTitle get() = findViewById<TextView>(R.id.toastTitle)
private val View.toastImage get() = findViewById<ImageView>(R.id.toastImage)
