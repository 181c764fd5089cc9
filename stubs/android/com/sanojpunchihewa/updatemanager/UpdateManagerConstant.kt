// Stand-in for the in-app update manager library, which no registry serves: the update mode the app selects.
package com.sanojpunchihewa.updatemanager

object UpdateManagerConstant {
    const val FLEXIBLE = 0
}
