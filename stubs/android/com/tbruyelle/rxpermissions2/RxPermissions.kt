// Stand-in for the RxPermissions library, which no registry serves. Permissions already granted are answered
// from ContextCompat.checkSelfPermission; the others are requested from the user through a headless fragment
// added to the activity, which receives onRequestPermissionsResult.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Unlike the library, which also takes a Fragment, this stub only takes a FragmentActivity.
 */
class RxPermissions(private val activity: FragmentActivity) {

    /** Emits one [Permission] per name, in the order given, then completes. */
    fun requestEach(vararg permissions: String): Observable<Permission> {
        val names = permissions.toList()
        return Observable.defer {
            val missing = names.filter { !isGranted(it) }.distinct()
            val results: Single<Map<String, Permission>> =
                if (missing.isEmpty()) Single.just(emptyMap()) else ask(missing)
            results.flatMapObservable { asked ->
                Observable.fromIterable(names.map { asked[it] ?: Permission(it, true, false) })
            }
        }
    }

    /**
     * Emits a single [Permission] for all the names together, then completes: its name joins the names with
     * ", ", it is granted when every one is, and shows a rationale when any denied one does.
     */
    fun requestEachCombined(vararg permissions: String): Observable<Permission> =
        requestEach(*permissions).toList().map { each ->
            Permission(
                each.joinToString(", ") { it.name },
                each.all { it.granted },
                each.any { !it.granted && it.shouldShowRequestPermissionRationale },
            )
        }.toObservable()

    /**
     * Private here; the library's isGranted is public.
     */
    private fun isGranted(name: String): Boolean =
        ContextCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED

    private fun ask(names: List<String>): Single<Map<String, Permission>> =
        Single.create<Map<String, Permission>> { emitter ->
            val fragment = PermissionRequestFragment.newInstance(names)
            fragment.onResult = { granted ->
                emitter.onSuccess(names.associateWith { name ->
                    val ok = granted[name] ?: false
                    Permission(name, ok, !ok && ActivityCompat.shouldShowRequestPermissionRationale(activity, name))
                })
            }
            emitter.setCancellable { fragment.onResult = null }
            activity.supportFragmentManager.beginTransaction()
                .add(fragment, PermissionRequestFragment.TAG + System.identityHashCode(fragment))
                .commitNow()
        }.subscribeOn(AndroidSchedulers.mainThread())
}

/** Asks for the permissions in its arguments once, hands the answers to [onResult] and removes itself. */
internal class PermissionRequestFragment : Fragment() {

    var onResult: ((Map<String, Boolean>) -> Unit)? = null

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val names = requireArguments().getStringArray(ARG_NAMES) ?: emptyArray()
            requestPermissions(names, REQUEST_CODE)
        }
    }

    @Deprecated("Deprecated in Fragment")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        val granted = permissions.indices.associate { i ->
            permissions[i] to (grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED)
        }
        onResult?.invoke(granted)
        onResult = null
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    companion object {
        const val TAG = "stand-in-permissions-"
        private const val ARG_NAMES = "names"
        private const val REQUEST_CODE = 42

        fun newInstance(names: List<String>) = PermissionRequestFragment().apply {
            arguments = Bundle().apply { putStringArray(ARG_NAMES, names.toTypedArray()) }
        }
    }
}
