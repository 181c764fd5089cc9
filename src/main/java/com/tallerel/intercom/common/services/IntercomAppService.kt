/*
 * Runs the background service as a TallerelAppService configured with a notification channel and
 * GroupsActivity as its clickActivity, and reports itself to the shared ServicesManager when
 * started.
 */
package com.tallerel.intercom.common.services

import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.groups.GroupsActivity
import com.tallerel.toolssdk.open.service.TallerelAppService
import com.tallerel.toolssdk.open.service.TallerelAppServiceConfig

/**
 * The start callback casts its argument to IntercomAppService, so it throws if anything else is
 * passed; the empty stop callback leaves ServicesManager to drop its own reference.
 */
class IntercomAppService : TallerelAppService(
    config = TallerelAppServiceConfig(
        notificationId = 1981,
        channelId = "Default",
        channelName = "Captain Rider BLE & Services",
        channelDescription = "Captain Rider application BLE and background services",
        clickActivity = GroupsActivity ::class.java
    ),
    onStartCallback = { Shared.servicesManager.serviceStarted(it as IntercomAppService) },
    onStopCallback = { }
)
