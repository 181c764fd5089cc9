// Stand-in for the RxImagePicker library, which no registry serves: the picker RxImagePicker.create() returns.
package com.qingmei2.rximagepicker.ui

import android.content.Context
import com.qingmei2.rximagepicker.entity.Result
import io.reactivex.Observable

interface BasicImagePicker {
    /**
     * Opens the system image picker from the FragmentActivity behind [context]. Emits the picked image and
     * completes, or completes without an item when the user backs out.
     */
    fun openGallery(context: Context): Observable<Result>
}
