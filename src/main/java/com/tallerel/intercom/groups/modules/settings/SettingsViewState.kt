/*
 * Lists the four settings tabs; their names also serve as fragment tags.
 */
package com.tallerel.intercom.groups.modules.settings

enum class SettingsViewState {
	BLUETOOTH,
	BRIGHTNESS,
	VOLUME,
	RING
}
