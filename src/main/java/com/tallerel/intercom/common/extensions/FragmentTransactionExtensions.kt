/*
 * Chooses a fragment transaction's enter and exit animations from the groups screen state: the
 * profile slides at the top, group creation slides at the bottom, and the other states fade.
 */
package com.tallerel.intercom.common.extensions

import androidx.fragment.app.FragmentTransaction
import com.tallerel.intercom.R
import com.tallerel.intercom.groups.GroupsViewState
import com.tallerel.intercom.groups.GroupsViewState.*

fun FragmentTransaction.setCustomAnimations(state: GroupsViewState) = when (state) {
    USER_PROFILE -> {
        setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_top)
    }
    CREATE_GROUP -> {
        setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom)
    }
    APP_SETTINGS,
    DONE,
    LOADING -> {
        setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
    }
}
