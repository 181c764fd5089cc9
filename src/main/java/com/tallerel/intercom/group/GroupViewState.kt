/*
 * The two loading states the group screen gets from GroupPresenter.viewState.
 */
package com.tallerel.intercom.group

/**
 * @exclude
 */
internal enum class GroupViewState {
    LOADING,
    DONE
}
