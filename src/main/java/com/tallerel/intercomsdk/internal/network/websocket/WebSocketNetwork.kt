/*
 * Keeps one WebSocket link to the server, turns incoming text or binary frames into parsed
 * notifications, and reports connection progress on two subjects. connect() drops any old socket,
 * waits for a token, then opens a new socket with this object as its listener. After that the
 * socket's callbacks drive everything: a disconnect or failed connect reports DISCONNECTED and
 * calls connect() again after 5 seconds, and only a NoTokenExists error ends the cycle.
 */
package com.tallerel.intercomsdk.internal.network.websocket

import com.tallerel.intercomsdk.internal.model.extensions.tokenValue
import com.tallerel.intercomsdk.internal.network.token.TokenNetworkDataStore
import com.tallerel.intercomsdk.open.IntercomSDK
import com.tallerel.intercomsdk.open.NotificationParserIO
import com.tallerel.intercomsdk.open.model.ConnectionState
import com.tallerel.intercomsdk.open.model.Notification
import com.tallerel.intercomsdk.open.model.socketURL
import com.tallerel.toolssdk.open.constants.NoTokenExists
import com.neovisionaries.ws.client.WebSocket
import com.neovisionaries.ws.client.WebSocketAdapter
import com.neovisionaries.ws.client.WebSocketException
import com.neovisionaries.ws.client.WebSocketFactory
import com.neovisionaries.ws.client.WebSocketFrame
import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

internal class WebSocketNetwork constructor(
    private val notificationParser: NotificationParserIO,
    private val token : TokenNetworkDataStore
) : WebSocketAdapter() {
    /**
     * Set on creation and again in onConnected; connect() removes this listener from it before
     * closing it, so the old socket no longer calls back here.
     */
    private var webSocket : WebSocket? = null
    /**
     * Publish subjects only pass on events sent after a subscriber joins, so earlier notifications
     * and states are not replayed.
     */
    val notification = PublishSubject.create<Notification<*>>()
    val connectionInfo = PublishSubject.create<ConnectionState>()

    fun connect() {
        connectionInfo.onNext(ConnectionState.CONNECTING)

        webSocket?.removeListener(this@WebSocketNetwork)
        webSocket?.disconnect()
        webSocket = null

        token.token.subscribe({
            // The timeout is 30000 ms, or 30 seconds.
            val factory = WebSocketFactory().setConnectionTimeout(30000)
            webSocket = factory.createSocket(IntercomSDK.serverType.socketURL)
                .addHeader("Authorization", it.tokenValue)
                .addHeader("User-Agent", "CaptainRider/1.0 (android)")
                .addListener(this)
                .connectAsynchronously()
        }, {
            // A token that can't be had fails like a connection; signed out, there is none to retry with.
            if (it is NoTokenExists) connectionInfo.onNext(ConnectionState.DISCONNECTED) else onConnectError(webSocket, null)
        })
    }

    override fun onTextMessage(websocket: WebSocket?, text: String?) {
        super.onTextMessage(websocket, text)
        // Empty text is dropped here, and a null text is skipped by let; if the parser returns
        // null, nothing is emitted.
        if (text?.isEmpty() == true) return
        text?.let {
            notificationParser.parse(it)?.let {
                notification.onNext(it)
            }
        }
    }

    override fun onBinaryMessage(websocket: WebSocket?, binary: ByteArray?) {
        super.onBinaryMessage(websocket, binary)
        if (binary?.isEmpty() == true) return
        // A null payload gets past the emptiness check above, so it reaches the parser as an empty
        // string.
        notificationParser.parse(String(binary ?: ByteArray(0)))?.let {
            notification.onNext(it)
        }
    }

    override fun onDisconnected(
        websocket: WebSocket?,
        serverCloseFrame: WebSocketFrame?,
        clientCloseFrame: WebSocketFrame?,
        closedByServer: Boolean
    ) {
        super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer)
        connectionInfo.onNext(ConnectionState.DISCONNECTED)
        // Reconnect after a 5 second pause
        runBlocking {
            async {
                delay(5000)
                connect()
            }
        }
    }

    override fun onConnectError(websocket: WebSocket?, exception: WebSocketException?) {
        super.onConnectError(websocket, exception)
        connectionInfo.onNext(ConnectionState.DISCONNECTED)
        // Reconnect after a 5 second pause
        runBlocking {
            async {
                delay(5000)
                connect()
            }
        }
    }

    override fun onConnected(
        websocket: WebSocket?,
        headers: MutableMap<String, MutableList<String>>?
    ) {
        super.onConnected(websocket, headers)
        this.webSocket = websocket
        // Pings go out every 15000 ms, or 15 seconds.
        this.webSocket?.setPingInterval(15000)
        connectionInfo.onNext(ConnectionState.ONLINE)
    }
}
