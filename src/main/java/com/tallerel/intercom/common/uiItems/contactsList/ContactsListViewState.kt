/*
 * Load state the contacts adapter emits during a sync and after it.
 */
package com.tallerel.intercom.common.uiItems.contactsList

enum class ContactsListViewState {
    LOADING, DONE
}
