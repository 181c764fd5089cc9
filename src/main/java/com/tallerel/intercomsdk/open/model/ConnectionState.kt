/*
 * The three values reported on UserSessionIO.connectionInfo.
 */
package com.tallerel.intercomsdk.open.model

enum class ConnectionState {
    CONNECTING,
    ONLINE,
    DISCONNECTED
}
