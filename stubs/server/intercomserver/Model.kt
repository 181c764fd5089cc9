// A small in-memory replacement of the app's intercom server, for tests and the start example.
// This file holds the stored records and the request parsing; IntercomServer.kt holds the rules.
package intercomserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class User(val id: Int, var email: String, var firstName: String, var password: String) {
    var lastName = ""
    var phone = ""
    var imageId: Int? = null
    var confirmed = false
    var confirmCode: String? = null
    var invitation: String? = null
    var reset: Reset? = null
    val devices = linkedSetOf<String>()
    val products = linkedMapOf<String, Int>()
    var contacts: Set<String> = emptySet()
    var contactsHash = ""
    val invitedFriends = linkedSetOf<Int>()
    val inviteCode = randomCode(10)

    val phoneHash get() = if (phone.isEmpty()) "" else hash(phone)
    val emailHashes get() = setOf(hash(email), hash(email.lowercase()))
}

class Reset(val code: String, var issuedAt: Long)

class Group(val id: Int, var name: String, val owner: Int) {
    var imageId: Int? = null
    val members = linkedSetOf(owner)
    val inviteCode = randomCode(10)
}

class Message(val id: Int, val owner: Int, val group: Int, val text: String, val date: Long)

class Call(val id: Int, val group: Int) {
    val users = linkedSetOf<Int>()
    val active get() = users.isNotEmpty()
}

class StoredFile(val bytes: ByteArray, val contentType: String)

class HttpError(val code: Int, message: String) : Exception(message)

/** Base64 (standard alphabet, padded) of the MD5 of the text, the hash the app sends for contacts. */
fun hash(text: String): String =
    Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(text.toByteArray()))

private val random = SecureRandom()
private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

fun randomCode(length: Int = 8): String = (1..length).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")

fun randomToken(): String = ByteArray(24).also { random.nextBytes(it) }
    .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

/** One parsed request: path segments, query, form or multipart fields and files, or a JSON body. */
class Req(private val r: RecordedRequest) {
    val method: String = r.method ?: ""
    val segments: List<String> = r.requestUrl?.pathSegments?.filter { it.isNotEmpty() } ?: emptyList()
    val fields = linkedMapOf<String, MutableList<String>>()
    val files = linkedMapOf<String, ByteArray>()
    val body: ByteArray = r.body.snapshot().toByteArray()
    val isMultipart: Boolean

    init {
        val type = (header("Content-Type") ?: "").toMediaTypeOrNull()
        isMultipart = type?.type == "multipart"
        if (isMultipart) {
            val boundary = type?.parameter("boundary") ?: throw HttpError(400, "multipart without boundary")
            MultipartReader(Buffer().write(body), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"] ?: continue
                    val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                    val bytes = part.body.readByteArray()
                    if (disposition.contains("filename=")) files[name] = bytes
                    else fields.getOrPut(name) { mutableListOf() }.add(String(bytes))
                }
            }
        } else if (type?.subtype == "x-www-form-urlencoded") {
            String(body).split('&').filter { it.isNotEmpty() }.forEach { pair ->
                val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
                val value = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
                fields.getOrPut(key) { mutableListOf() }.add(value)
            }
        }
    }

    fun header(name: String): String? = r.getHeader(name)
    fun query(name: String): String? = r.requestUrl?.queryParameter(name)
    fun field(name: String): String? = fields[name]?.firstOrNull()
    fun required(name: String): String =
        field(name)?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "missing field $name")

    fun json(gson: Gson): JsonObject = try {
        gson.fromJson(String(body), JsonObject::class.java) ?: throw HttpError(400, "empty body")
    } catch (e: HttpError) {
        throw e
    } catch (e: Exception) {
        throw HttpError(400, "bad JSON body")
    }
}
