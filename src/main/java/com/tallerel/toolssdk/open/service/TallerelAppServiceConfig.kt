package com.tallerel.toolssdk.open.service

import android.app.Activity

/**
 * The foreground notification of a TallerelAppService: its id, its channel and the screen a tap on it
 * opens.
 */
data class TallerelAppServiceConfig(
    val notificationId: Int,
    val channelId: String,
    val channelName: String,
    val channelDescription: String,
    val clickActivity: Class<out Activity>
)
