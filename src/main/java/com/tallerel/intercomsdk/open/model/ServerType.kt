package com.tallerel.intercomsdk.open.model

/**
 * url is internal, so callers pick a server by object rather than by string.
 */
sealed class ServerType(internal val url: String) {
    object Local: ServerType("192.168.1.110:8080")
    object Debug: ServerType("dev-server.example")
    object Production: ServerType("prod-server.example")
}
