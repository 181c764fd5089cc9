/*
 * Lets a hosting screen pass key-release events to a session fragment.
 */
package com.tallerel.intercom.session.modules

import android.view.KeyEvent

interface SessionFragmentIO {
    fun onKeyUp(keyCode: Int, event: KeyEvent?)
}
