package com.tallerel.intercomsdk.open.model

/**
 * Local servers use plain http and ws; every other type uses TLS.
 */
internal val ServerType.baseURL: String
    get() = if(this is ServerType.Local) "http://$url/v1.0/" else "https://$url/v1.0/"

internal val ServerType.socketURL: String
    get() = if(this is ServerType.Local) "ws://$url/v1.0/socket" else "wss://$url/v1.0/socket"
