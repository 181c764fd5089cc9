// Stand-in for the RxImagePicker library, which no registry serves: one picked image.
package com.qingmei2.rximagepicker.entity

import android.net.Uri

class Result(val uri: Uri) {
    override fun toString(): String = "Result(uri=$uri)"
}
