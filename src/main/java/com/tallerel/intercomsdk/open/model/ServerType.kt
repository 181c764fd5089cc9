/*
 * Picks the backend host. The baseURL and socketURL extensions build the REST and WebSocket roots
 * from it, using plain http and ws only for Local.
 */
package com.tallerel.intercomsdk.open.model

sealed class ServerType(internal open val url: String) {
    /** Its host:port comes from the intercom.local.server system property when that is set. */
    object Local: ServerType("192.168.1.110:8080") {
        /**
         * Read on every access, so a property set at runtime takes effect; when it is unset, the
         * built-in address is used.
         */
        override val url get() = System.getProperty("intercom.local.server") ?: super.url
    }
    object Debug: ServerType("dev-server.example")
    object Production: ServerType("prod-server.example")
}
internal val ServerType.baseURL: String
    get() = if(this is ServerType.Local) "http://$url/v1.0/" else "https://$url/v1.0/"

internal val ServerType.socketURL: String
    get() = if(this is ServerType.Local) "ws://$url/v1.0/socket" else "wss://$url/v1.0/socket"
