// Stand-in for the RxPermissions library, which no registry serves: the outcome for one permission.
package com.tbruyelle.rxpermissions2

/**
 * Unlike the library's Permission, this stub defines no equals or hashCode.
 */
class Permission(
    val name: String,
    val granted: Boolean,
    val shouldShowRequestPermissionRationale: Boolean = false,
) {
    override fun toString(): String =
        "Permission(name=$name, granted=$granted, shouldShowRequestPermissionRationale=$shouldShowRequestPermissionRationale)"
}
