/*
 * Feeds NotificationParser hand-built JSON for each notification type. A message_group carrying
 * the text the server stored comes back as the plain hello. group_users carries a number,
 * user_info a profile, and group_info, call_started and call_finished each carry a Group. Empty
 * input, text that is not JSON, an unknown type and a message_group missing fields all give null.
 */
package com.tallerel.intercomsdk

import com.tallerel.intercom.ServerTest
import com.tallerel.intercom.common.Shared
import com.tallerel.intercomsdk.open.model.Group
import com.tallerel.intercomsdk.open.model.Message
import com.tallerel.intercomsdk.open.model.UserProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationParserTest : ServerTest() {

    @Test
    fun eachNotificationTypeIsParsedAndBadInputGivesNull() {
        server.createUser("Ann", "ann@x.io", "secret1")
        val group = Shared.intercomSDK.login("ann@x.io", "secret1").blockingGet()
            .createGroup("Ride", listOf()).blockingGet().apply { send("hello").blockingGet() }.group
        // The server's copy is the sealed text that send produced, not hello, so the parser has to
        // turn it back into the plain text.
        val sealed = server.messagesOf(group.id).single().text
        val parser = Shared.intercomSDK.notificationParser
        val groupJson = """{"id":${group.id},"owner":${group.owner},"name":"Ride","users":[{"id":1,"first_name":"Ann"}]}"""

        // Gson().toJson quotes and escapes the sealed text so that it sits in the JSON as a valid
        // string.
        val message = parser.parse("""{"type":"message_group","value":{"id":9,"owner":1,"group":${group.id},""" +
            """"text":${com.google.gson.Gson().toJson(sealed)},"date":"2026-01-02T03:04:05.000Z"}}""")!!.value as Message
        // id 9 and owner 1 come straight from the JSON, while the text comes back as the plain
        // hello.
        assertEquals(listOf(9, group.id, "hello", 1), listOf(message.id, message.groupId, message.text, message.owner))
        assertEquals(4, parser.parse("""{"type":"group_users","value":4}""")!!.value)
        assertEquals("Ann", (parser.parse("""{"type":"user_info","value":{"id":1,"first_name":"Ann"}}""")!!.value as UserProfile).firstName)
        for (type in listOf("group_info", "call_started", "call_finished")) {
            val parsed = parser.parse("""{"type":"$type","value":$groupJson}""")!!
            assertEquals(type, parsed.type)
            // Fields the JSON lacks come out as empty strings and empty lists in the expected
            // Group and UserProfile.
            assertEquals(Group(group.id, "Ride", "", group.owner, listOf(UserProfile(1, "Ann", "", "", "", "", listOf(), listOf(), ""))), parsed.value)
        }
        // The last case is a message_group with no group, owner or date: partial values also give
        // null instead of throwing.
        for (bad in listOf("", "not json", """{"type":"other","value":1}""", """{"type":"message_group","value":{"id":1,"text":"x"}}"""))
            assertNull(parser.parse(bad))
    }
}
