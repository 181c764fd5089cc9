// A small in-memory replacement of the app's intercom server, for tests and the start example.
// REST under /v1.0/, the notification socket at /v1.0/socket, uploaded pictures at /files/<id>.
// No mail is sent: the codes it would mail are read with confirmationCode(email) and resetCode(email).
package intercomserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class IntercomServer {
    private val web = MockWebServer()
    private val gson = Gson()
    private val lock = Any()

    private val users = linkedMapOf<Int, User>()
    private val groups = linkedMapOf<Int, Group>()
    private val messages = mutableListOf<Message>()
    private val calls = linkedMapOf<Int, Call>()
    private val files = mutableListOf<StoredFile>()
    private val sessions = hashMapOf<String, Pair<Int, Long>>() // access token -> user id, expiry millis
    private val refreshTokens = hashMapOf<String, Int>()
    private val sockets = hashMapOf<Int, MutableList<WebSocket>>()
    private var nextId = 0

    /** Lifetime in seconds given as expire_in for new tokens; a token is accepted one second longer. */
    @Volatile var expireIn: Int = 3600

    val hostPort: String get() = "127.0.0.1:${web.port}"
    val baseUrl: String get() = "http://$hostPort/v1.0/"

    fun start(): IntercomServer {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        web.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun shutdown() {
        synchronized(lock) { sockets.values.flatten().also { sockets.clear() } }.forEach { runCatching { it.close(1001, "server shutdown") } }
        web.shutdown()
    }

    // ---- test helpers ----

    /** Makes a confirmed user and returns its id. */
    fun createUser(name: String, email: String, password: String, phone: String? = null): Int = synchronized(lock) {
        if (findUser(email) != null) throw IllegalArgumentException("$email exists")
        User(++nextId, email.trim(), name, password).also {
            it.confirmed = true
            it.phone = phone ?: ""
            users[it.id] = it
        }.id
    }

    fun user(id: Int): User? = synchronized(lock) { users[id] }
    fun user(email: String): User? = synchronized(lock) { findUser(email) }
    fun confirmationCode(email: String): String? = synchronized(lock) { findUser(email)?.confirmCode }
    fun resetCode(email: String): String? = synchronized(lock) { findUser(email)?.reset?.code }

    /** Makes the last reset mail of this user look [seconds] older. */
    fun shiftReset(email: String, seconds: Long) = synchronized(lock) {
        findUser(email)?.reset?.let { it.issuedAt -= seconds * 1000 }
        Unit
    }

    /** An access token for a confirmed user, as a login would give, to act as that user over HTTP. */
    fun tokenFor(email: String): String = synchronized(lock) {
        issue(findUser(email)?.takeIf { it.confirmed } ?: throw IllegalArgumentException("no user $email"))["token"] as String
    }

    fun groupsOf(userId: Int): List<Group> = synchronized(lock) { groups.values.filter { userId in it.members } }
    fun messagesOf(groupId: Int): List<Message> = synchronized(lock) { messages.filter { it.group == groupId } }
    fun activeCall(groupId: Int): Call? = synchronized(lock) { calls.values.firstOrNull { it.group == groupId && it.active } }
    fun socketCount(userId: Int): Int = synchronized(lock) { sockets[userId]?.size ?: 0 }

    // ---- dispatch ----

    private fun handle(request: RecordedRequest): MockResponse = try {
        synchronized(lock) { route(Req(request)) }
    } catch (e: HttpError) {
        reply(e.code, mapOf("error" to e.message))
    } catch (e: Exception) {
        reply(500, mapOf("error" to e.toString()))
    }

    private fun route(q: Req): MockResponse {
        val s = q.segments
        val m = q.method
        if (m == "GET" && s.size == 2 && s[0] == "files") return file(s[1])
        if (m == "GET" && s.size == 2 && s[0] == "invite") return invitePage(s[1])
        if (s.firstOrNull() != "v1.0") throw HttpError(404, "not found")
        val p = s.drop(1)
        fun at(method: String, vararg parts: String) =
            m == method && parts.size == p.size && parts.indices.all { parts[it] == "*" || parts[it] == p[it] }
        return when {
            at("GET", "get_intercom") -> text("Intercom app download page")
            at("GET", "socket") -> socket(q)
            at("GET", "auth", "login") -> login(q)
            at("POST", "auth", "login_google") -> loginGoogle(q)
            at("POST", "auth", "token") -> refresh(q)
            at("POST", "auth", "confirm") -> confirm(q)
            at("POST", "user") -> signUp(q)
            at("POST", "user", "reset") -> reset(q)
            at("POST", "user", "reset", "confirm") -> resetConfirm(q)
            at("GET", "user", "me") -> ok(full(auth(q)))
            at("GET", "user", "me", "invite") -> auth(q).let { ok(invite(it.inviteCode)) }
            at("GET", "user", "friends") -> ok(friends(auth(q)).map(::brief))
            at("POST", "user", "friends") -> syncContacts(q)
            at("POST", "user", "device") -> auth(q).let { it.devices.add(q.required("device_id")); ok() }
            at("POST", "user", "product") -> product(q)
            at("GET", "user", "*") -> auth(q).let { me -> userById(me, p[1]).let { ok(if (it == me) full(it) else brief(it)) } }
            at("PUT", "user", "*") -> updateUser(q, p[1])
            at("GET", "call") -> auth(q).let { me -> ok(calls.values.filter { it.active && me.id in group(it.group).members }.map(::callJson)) }
            at("POST", "call") -> joinCall(q)
            at("DELETE", "call", "*") -> leaveCall(q, p[1])
            at("POST", "group") -> createGroup(q)
            at("GET", "group", "*") -> ok(groupJson(memberGroup(auth(q), p[1])))
            at("PUT", "group", "*") -> updateGroup(q, p[1])
            at("DELETE", "group", "*") -> deleteGroup(q, p[1])
            at("POST", "group", "*") -> sendMessage(q, p[1])
            at("GET", "group", "*", "messages") -> messagesPage(q, p[1])
            at("GET", "group", "*", "invite") -> ok(invite(memberGroup(auth(q), p[1]).inviteCode))
            else -> throw HttpError(404, "no route ${q.method} /${s.joinToString("/")}")
        }
    }

    // ---- auth ----

    private fun findUser(email: String) = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    private fun now() = System.currentTimeMillis()

    private fun auth(q: Req): User {
        val header = q.header("Authorization") ?: throw HttpError(401, "missing token")
        if (!header.startsWith("Bearer ", ignoreCase = true)) throw HttpError(401, "not a bearer token")
        val token = header.substring(7).trim()
        val (id, expires) = sessions[token] ?: throw HttpError(401, "unknown token")
        if (expires < now()) {
            sessions.remove(token)
            throw HttpError(401, "token expired")
        }
        return users[id] ?: throw HttpError(401, "unknown user")
    }

    private fun issue(u: User, refresh: String? = null): Map<String, Any?> {
        val token = randomToken()
        sessions[token] = u.id to now() + (expireIn + 1) * 1000L
        val renew = refresh ?: randomToken().also { refreshTokens[it] = u.id }
        return mapOf("token" to token, "refresh_token" to renew, "expire_in" to expireIn, "user" to full(u))
    }

    private fun login(q: Req): MockResponse {
        val header = q.header("Authorization") ?: throw HttpError(401, "missing credentials")
        if (!header.startsWith("Basic ", ignoreCase = true)) throw HttpError(401, "not basic credentials")
        val pair = try { String(Base64.getDecoder().decode(header.substring(6).trim())) } catch (e: Exception) { "" }
        val u = findUser(pair.substringBefore(':'))
        if (u == null || !pair.contains(':') || u.password != pair.substringAfter(':')) throw HttpError(401, "wrong credentials")
        if (!u.confirmed) throw HttpError(403, "account not confirmed")
        return ok(issue(u))
    }

    private fun loginGoogle(q: Req): MockResponse {
        val parts = q.required("token").split('.')
        val claims = try {
            if (parts.size != 3) throw IllegalArgumentException()
            gson.fromJson(String(Base64.getUrlDecoder().decode(parts[1].trimEnd('='))), JsonObject::class.java)
        } catch (e: Exception) { null } ?: throw HttpError(401, "bad id token")
        val email = claims.get("email")?.takeIf { it.isJsonPrimitive }?.asString?.trim()
        if (email.isNullOrEmpty() || !email.contains('@')) throw HttpError(401, "id token without email")
        val name = claims.get("name")?.takeIf { it.isJsonPrimitive }?.asString ?: email.substringBefore('@')
        val u = findUser(email) ?: User(++nextId, email, name, randomToken()).also { users[it.id] = it }
        u.confirmed = true
        u.confirmCode = null
        return ok(issue(u))
    }

    private fun refresh(q: Req): MockResponse {
        val renew = q.required("renew_token")
        val u = refreshTokens[renew]?.let { users[it] } ?: throw HttpError(401, "unknown refresh token")
        return ok(issue(u, renew))
    }

    private fun signUp(q: Req): MockResponse {
        val email = q.required("email")
        if (!Regex("[^@\\s]+@[^@\\s]+").matches(email)) throw HttpError(400, "bad email")
        val name = q.required("first_name")
        val password = q.field("password")?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "missing field password")
        val existing = findUser(email)
        if (existing?.confirmed == true) throw HttpError(409, "email already registered")
        val u = existing ?: User(++nextId, email, name, password).also { users[it.id] = it }
        u.firstName = name
        u.password = password
        u.invitation = q.field("invitation_code")?.trim()?.takeIf { it.isNotEmpty() }
        u.confirmCode = randomCode()
        return ok()
    }

    private fun confirm(q: Req): MockResponse {
        val code = q.required("code")
        val u = users.values.firstOrNull { !it.confirmed && it.confirmCode == code } ?: throw HttpError(400, "invalid code")
        u.confirmed = true
        u.confirmCode = null
        val invitation = u.invitation.also { u.invitation = null }
        groups.values.firstOrNull { it.inviteCode == invitation }?.let { g ->
            g.members.add(u.id)
            push(g.members - u.id, "group_users", g.id)
        }
        users.values.firstOrNull { it.inviteCode == invitation && it.confirmed }?.let { inviter ->
            inviter.invitedFriends.add(u.id)
            u.invitedFriends.add(inviter.id)
        }
        return ok()
    }

    private fun reset(q: Req): MockResponse {
        val u = findUser(q.required("email")) ?: throw HttpError(404, "unknown email")
        val elapsed = u.reset?.let { (now() - it.issuedAt) / 1000.0 }
        if (elapsed != null && elapsed < RESET_WAIT) return ok(mapOf("next_request" to Math.ceil(RESET_WAIT - elapsed).toInt()))
        u.reset = Reset(randomCode(), now())
        return ok(mapOf("next_request" to RESET_WAIT))
    }

    private fun resetConfirm(q: Req): MockResponse {
        val code = q.required("code")
        val password = q.field("password")?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "missing field password")
        val u = users.values.firstOrNull { it.reset?.code == code && now() - it.reset!!.issuedAt < RESET_VALID * 1000L }
            ?: throw HttpError(400, "invalid code")
        u.password = password
        u.reset = null
        return ok(full(u))
    }

    // ---- users ----

    private fun userById(me: User, id: String): User =
        if (id == "me") me else id.toIntOrNull()?.let { users[it] } ?: throw HttpError(404, "no user $id")

    private fun friends(me: User): List<User> = users.values.filter { u ->
        u.id != me.id && u.confirmed &&
            (u.id in me.invitedFriends || u.phoneHash in me.contacts || u.emailHashes.any { it in me.contacts })
    }

    private fun syncContacts(q: Req): MockResponse {
        val me = auth(q)
        val body = q.json(gson)
        val info = (body.get("info") as? JsonArray) ?: throw HttpError(400, "missing info")
        me.contacts = info.mapNotNull { e -> e.takeIf { it.isJsonPrimitive }?.asString }.toSet()
        me.contactsHash = body.get("contacts_hash")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
        return ok()
    }

    private fun product(q: Req): MockResponse {
        val me = auth(q)
        val type = q.required("type").toIntOrNull() ?: throw HttpError(400, "bad type")
        me.products[q.required("name")] = type
        return ok()
    }

    private fun updateUser(q: Req, id: String): MockResponse {
        val me = auth(q)
        if (userById(me, id) != me) throw HttpError(403, "not your profile")
        if (q.isMultipart) {
            q.field("name")?.trim()?.takeIf { it.isNotEmpty() }?.let { me.firstName = it }
            q.files["image"]?.let { me.imageId = store(it) }
        } else {
            q.field("first_name")?.let { me.firstName = it.trim().ifEmpty { throw HttpError(400, "empty first_name") } }
            q.field("last_name")?.let { me.lastName = it.trim() }
            q.field("phone")?.let { me.phone = it.trim() }
            q.field("password")?.takeIf { it.isNotEmpty() }?.let { me.password = it }
        }
        push(groups.values.filter { me.id in it.members }.flatMap { it.members }.toSet() + me.id, "user_info", full(me))
        return ok(full(me))
    }

    // ---- groups and messages ----

    private fun group(id: Int) = groups[id] ?: throw HttpError(404, "no group $id")

    private fun memberGroup(me: User, id: String): Group {
        val g = group(id.toIntOrNull() ?: throw HttpError(404, "no group $id"))
        if (me.id !in g.members) throw HttpError(403, "not a member")
        return g
    }

    private fun userIds(q: Req): Set<Int>? = q.fields["users"]?.map { v ->
        v.trim().toIntOrNull()?.takeIf { users[it]?.confirmed == true } ?: throw HttpError(400, "unknown user $v")
    }?.toSet()

    private fun createGroup(q: Req): MockResponse {
        val me = auth(q)
        val g = Group(++nextId, q.required("name"), me.id)
        userIds(q)?.let { g.members.addAll(it) }
        groups[g.id] = g
        push(g.members, "group_info", groupJson(g))
        return ok(groupJson(g))
    }

    private fun updateGroup(q: Req, id: String): MockResponse {
        val me = auth(q)
        val g = memberGroup(me, id)
        var changed = false
        if (q.isMultipart) {
            q.field("name")?.trim()?.takeIf { it.isNotEmpty() && it != g.name }?.let { g.name = it; changed = true }
            q.files["image"]?.let { g.imageId = store(it); changed = true }
        } else {
            val name = q.required("name")
            if (name != g.name) { g.name = name; changed = true }
        }
        val before = g.members.toSet()
        userIds(q)?.let { wanted ->
            val after = wanted + g.owner
            if (me.id != g.owner && !after.containsAll(before)) throw HttpError(403, "only the owner removes members")
            (before - after).forEach { leaveCallOf(it, g.id) }
            g.members.retainAll(after)
            g.members.addAll(after)
        }
        if (g.members != before) push(before + g.members, "group_users", g.id)
        if (changed || g.members != before) push(g.members, "group_info", groupJson(g))
        return ok(groupJson(g))
    }

    private fun deleteGroup(q: Req, id: String): MockResponse {
        val me = auth(q)
        val g = memberGroup(me, id)
        if (me.id == g.owner) {
            g.members.forEach { leaveCallOf(it, g.id, me.id) }
            val json = groupJson(g)
            groups.remove(g.id)
            messages.removeAll { it.group == g.id }
            push(g.members, "group_info", json)
        } else {
            leaveCallOf(me.id, g.id)
            g.members.remove(me.id)
            push(g.members + me.id, "group_users", g.id)
            push(g.members, "group_info", groupJson(g))
        }
        return ok()
    }

    private fun sendMessage(q: Req, id: String): MockResponse {
        val me = auth(q)
        val g = memberGroup(me, id)
        val text = q.field("text")?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "missing field text")
        val msg = Message(++nextId, me.id, g.id, text, now()).also { messages.add(it) }
        push(g.members - me.id, "message_group", messageJson(msg))
        return ok(messageJson(msg))
    }

    private fun messagesPage(q: Req, id: String): MockResponse {
        val g = memberGroup(auth(q), id)
        val page = q.query("page")?.let { it.toIntOrNull() ?: throw HttpError(400, "bad page") } ?: 1
        val per = q.query("per")?.let { it.toIntOrNull() ?: throw HttpError(400, "bad per") } ?: 10
        if (page < 1 || per !in 1..100) throw HttpError(400, "page starts at 1, per is 1..100")
        val all = messages.filter { it.group == g.id }.sortedByDescending { it.id }
        val items = all.drop((page - 1) * per).take(per).map(::messageJson)
        return ok(mapOf("metadata" to mapOf("total" to all.size, "per" to per, "page" to page), "items" to items))
    }

    // ---- calls ----

    private fun joinCall(q: Req): MockResponse {
        val me = auth(q)
        val g = memberGroup(me, q.required("group_id"))
        calls.values.filter { me.id in it.users && it.group != g.id }.forEach { leaveCallOf(me.id, it.group) }
        val call = calls.values.firstOrNull { it.group == g.id && it.active }
            ?: Call(++nextId, g.id).also { calls[it.id] = it }
        val started = !call.active
        call.users.add(me.id)
        if (started) push(g.members - me.id, "call_started", groupJson(g))
        return ok(callJson(call))
    }

    private fun leaveCall(q: Req, id: String): MockResponse {
        val me = auth(q)
        val call = id.toIntOrNull()?.let { calls[it] } ?: throw HttpError(404, "no call $id")
        if (me.id !in call.users && groups[call.group]?.members?.contains(me.id) != true) throw HttpError(403, "not a member")
        leaveCallOf(me.id, call.group)
        return ok()
    }

    /** Takes a user out of the group's active call; the call finishes when its last user leaves. */
    private fun leaveCallOf(userId: Int, groupId: Int, actor: Int = userId) {
        val call = calls.values.firstOrNull { it.group == groupId && userId in it.users } ?: return
        call.users.remove(userId)
        if (!call.active) groups[groupId]?.let { push(it.members - actor, "call_finished", groupJson(it)) }
    }

    // ---- files, invites, socket ----

    private fun store(bytes: ByteArray): Int {
        val type = when {
            bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "image/jpeg"
            bytes.size > 3 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() -> "image/png"
            else -> "application/octet-stream"
        }
        files.add(StoredFile(bytes, type))
        return files.size
    }

    private fun fileUrl(id: Int?) = id?.let { "http://$hostPort/files/$it" } ?: ""

    private fun file(id: String): MockResponse {
        val f = id.toIntOrNull()?.let { files.getOrNull(it - 1) } ?: throw HttpError(404, "no file $id")
        return MockResponse().setHeader("Content-Type", f.contentType).setBody(Buffer().write(f.bytes))
    }

    private fun invite(code: String) =
        mapOf("app" to "http://$hostPort/v1.0/get_intercom", "invite" to "http://$hostPort/invite/$code")

    private fun invitePage(code: String): MockResponse {
        val kind = when {
            groups.values.any { it.inviteCode == code } -> "group_invite"
            users.values.any { it.inviteCode == code } -> "user_invite"
            else -> throw HttpError(404, "unknown invite")
        }
        return text("Open intercom://$kind?code=$code in the app, or get it at http://$hostPort/v1.0/get_intercom")
    }

    private fun socket(q: Req): MockResponse {
        val me = auth(q)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(lock) { sockets.getOrPut(me.id) { mutableListOf() }.add(webSocket) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                drop(webSocket)
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
            private fun drop(ws: WebSocket) = synchronized(lock) { sockets[me.id]?.remove(ws); Unit }
        })
    }

    private fun push(to: Collection<Int>, type: String, value: Any) {
        val text = gson.toJson(mapOf("type" to type, "value" to value))
        to.toSet().forEach { id -> sockets[id]?.forEach { it.send(text) } }
    }

    // ---- JSON shapes ----

    private fun brief(u: User): Map<String, Any?> = linkedMapOf(
        "id" to u.id, "first_name" to u.firstName, "last_name" to u.lastName,
        "email" to u.email, "phone" to u.phone, "image" to fileUrl(u.imageId)
    )

    private fun full(u: User): Map<String, Any?> = brief(u) + mapOf(
        "groups" to groups.values.filter { u.id in it.members }.map(::groupJson),
        "products" to u.products.map { (name, type) -> mapOf("type" to type, "name" to name) },
        "contacts_hash" to u.contactsHash
    )

    private fun groupJson(g: Group): Map<String, Any?> = mapOf(
        "id" to g.id, "owner" to g.owner, "name" to g.name, "image" to fileUrl(g.imageId),
        "users" to g.members.mapNotNull { users[it] }.map(::brief)
    )

    private fun messageJson(m: Message): Map<String, Any?> = mapOf(
        "id" to m.id, "owner" to m.owner, "group" to m.group, "text" to m.text,
        "date" to SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(m.date))
    )

    private fun callJson(c: Call): Map<String, Any?> =
        mapOf("id" to c.id, "group" to groupJson(group(c.group)), "users" to c.users.mapNotNull { users[it] }.map(::brief))

    private fun ok(value: Any = emptyMap<String, Any>()) = reply(200, value)

    private fun reply(code: Int, value: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(value))

    private fun text(body: String) = MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody(body)

    companion object {
        private const val RESET_WAIT = 600
        private const val RESET_VALID = 3600
        private val quiet = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }
    }
}
