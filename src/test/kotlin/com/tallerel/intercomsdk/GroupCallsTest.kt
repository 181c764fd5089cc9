/*
 * Runs the SDK against the server of ServerTest, with no activity. The first test signs Ann in and
 * opens the IO of her one group. It sends messages, reads them back page by page, and checks the
 * invite links and a user lookup. The second test issues a token with expireIn at 0 and shuts the
 * server down. It checks that a socket connect ends DISCONNECTED without an error, and that logout
 * leaves no token.
 */
package com.tallerel.intercomsdk

import com.tallerel.intercom.ServerTest
import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.groups.group
import com.tallerel.intercom.groups.signIn
import com.tallerel.intercom.groups.user
import androidx.test.core.app.ApplicationProvider
import com.tallerel.intercomsdk.internal.NotificationParser
import com.tallerel.intercomsdk.internal.network.token.TokenNetworkDataStore
import com.tallerel.intercomsdk.internal.network.websocket.WebSocketNetwork
import com.tallerel.intercomsdk.open.model.ConnectionState
import com.tallerel.toolssdk.open.constants.NoTokenExists
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupCallsTest : ServerTest() {

    @Test
    fun messagesInvitesAndUsersWithoutAScreen() {
        val ann = user("Ann")
        val bob = user("Bob")
        val chat = group("Ann", "Chat", bob)
        signIn("ann@x.io")
        // The !! fails the test here if signIn left no session in Shared.
        val session = Shared.userSession!!
        // single() fails unless Ann's profile lists exactly one group.
        val io = session.groupIO(session.profile.groups.single()).blockingGet()
        val sent = io.send("hello").blockingGet()
        // The ids are compared as strings, so the values user and group return need not be the
        // same type as the message fields.
        assertEquals(listOf("hello", chat.toString(), ann.toString()), listOf(sent.text, "${sent.groupId}", "${sent.owner}"))
        // the server only ever holds the AES text
        assertNotEquals("hello", server.messagesOf(chat).single().text)
        (1..10).forEach { io.send("m$it").blockingGet() }
        // After hello and m1 to m10, page 1 holds the ten newest, newest first (m10 down to m1),
        // and page 2 holds the one left, hello. So a page is ten messages and pages count from 1.
        assertEquals((10 downTo 1).map { "m$it" }, io.messages(1).blockingGet().map { it.text })
        assertEquals(listOf("hello"), io.messages(2).blockingGet().map { it.text })

        val app = session.getInviteInfo().blockingGet()
        assertEquals(server.baseUrl + "get_intercom", app.appURL)
        // dropLast(10) strips the last ten characters, the code after the invite prefix, so only
        // the prefix is compared. A code of another length fails this check.
        assertEquals("http://${server.hostPort}/invite/", app.inviteURL.dropLast(10))
        val invite = io.getInviteInfo().blockingGet()
        // The group's invite URL ends with the invite code the server keeps for Ann's only group.
        assertEquals("http://${server.hostPort}/invite/${server.groupsOf(ann).single().inviteCode}", invite.inviteURL)
        assertEquals("Bob", session.user(bob).blockingGet().firstName)
    }

    @Test
    fun aTokenThatCannotBeRenewedEndsTheSocketConnectAndSignOutForgetsTheToken() {
        user("Ann")
        // With expireIn at 0 and the server shut down below, the token from authorize cannot be
        // renewed when the socket asks for it.
        server.expireIn = 0
        val tokens = TokenNetworkDataStore(ApplicationProvider.getApplicationContext())
        tokens.authorize("ann@x.io", "secret1").blockingGet()
        server.shutdown()
        val socket = WebSocketNetwork(NotificationParser(), tokens)
        val states = socket.connectionInfo.test()
        socket.connect()
        states.awaitCount(2)
        // assertValuesOnly also checks that the stream neither completed nor failed. A renewal
        // that cannot happen therefore shows as DISCONNECTED, not as an error.
        states.assertValuesOnly(ConnectionState.CONNECTING, ConnectionState.DISCONNECTED)
        tokens.logout()
        // await() blocks until the Single ends; after logout it must fail with NoTokenExists.
        tokens.token.test().await().assertError(NoTokenExists::class.java)
    }
}
