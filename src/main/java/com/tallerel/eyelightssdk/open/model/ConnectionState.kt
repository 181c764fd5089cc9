/*
 * Lists the three states a DeviceConnectionIO connectionState subject can emit.
 */
package com.tallerel.eyelightssdk.open.model

enum class ConnectionState {
    CONNECTED,
    DISCONNECTED,
    CONNECTING
}
