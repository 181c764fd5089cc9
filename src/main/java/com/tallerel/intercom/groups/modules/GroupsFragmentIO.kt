/*
 * Requires implementers to expose a subject that publishes Boolean results.
 */
package com.tallerel.intercom.groups.modules

import io.reactivex.subjects.PublishSubject

interface GroupsFragmentIO {
    val onResult: PublishSubject<Boolean>
}
