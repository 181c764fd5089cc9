/*
 * Enumerates the five states a groups view can report.
 */
package com.tallerel.intercom.groups

enum class GroupsViewState {
    DONE, LOADING, USER_PROFILE, CREATE_GROUP, APP_SETTINGS
}
