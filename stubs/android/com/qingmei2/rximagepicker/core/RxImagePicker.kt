// Stand-in for the RxImagePicker library, which no registry serves. The picker opens the system's image chooser
// (Intent.ACTION_GET_CONTENT, image/*) from a headless fragment and returns the chosen uri.
package com.qingmei2.rximagepicker.core

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.qingmei2.rximagepicker.entity.Result
import com.qingmei2.rximagepicker.ui.BasicImagePicker
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

object RxImagePicker {
    @JvmStatic
    fun create(): BasicImagePicker = GalleryPicker
}

private object GalleryPicker : BasicImagePicker {
    override fun openGallery(context: Context): Observable<Result> =
        Observable.create<Result> { emitter ->
            val activity = context.findFragmentActivity()
                ?: throw IllegalArgumentException("openGallery needs a context backed by a FragmentActivity")
            val fragment = ImagePickFragment()
            fragment.onPicked = { uri ->
                if (uri != null) emitter.onNext(Result(uri))
                emitter.onComplete()
            }
            fragment.onFailed = { emitter.tryOnError(it) }
            emitter.setCancellable {
                fragment.onPicked = null
                fragment.onFailed = null
            }
            activity.supportFragmentManager.beginTransaction()
                .add(fragment, "stand-in-image-picker-" + System.identityHashCode(fragment))
                .commitNow()
        }.subscribeOn(AndroidSchedulers.mainThread())

    private fun Context.findFragmentActivity(): FragmentActivity? {
        var current: Context? = this
        while (current != null) {
            if (current is FragmentActivity) return current
            current = (current as? ContextWrapper)?.baseContext
        }
        return null
    }
}

/** Starts the chooser once, hands the picked uri (null when cancelled) to [onPicked] and removes itself. */
internal class ImagePickFragment : Fragment() {

    var onPicked: ((Uri?) -> Unit)? = null
    var onFailed: ((Throwable) -> Unit)? = null

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
        try {
            startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE)
        } catch (e: RuntimeException) {
            onFailed?.invoke(e)
            finish()
        }
    }

    @Deprecated("Deprecated in Fragment")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) return
        onPicked?.invoke(if (resultCode == Activity.RESULT_OK) data?.data else null)
        finish()
    }

    private fun finish() {
        onPicked = null
        onFailed = null
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    private companion object {
        const val REQUEST_CODE = 43
    }
}
