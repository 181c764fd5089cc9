/*
 * Helpers for the Robolectric screen tests: they create users, groups and pictures on the server
 * replacement over HTTP, sign in through the SDK, and drive or read the screens. Users are keyed
 * by an email derived from their name, so user, http and the tests' sign-ins must all use the
 * lowercase name at x.io. Shared and RxJava global state outlive a single call, so grantContacts
 * resets the friends found and rxErrors restores the error handler when it ends. FakeContacts
 * answers the app's contact queries once grantContacts registers it.
 */
package com.tallerel.intercom.groups

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tallerel.intercom.R
import com.tallerel.intercom.ServerTest
import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.waitUntil
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Signs in a user of the server replacement through the SDK, as the session screen does. */
fun signIn(email: String) {
    // blockingGet waits for the login to finish, so the session is set before the caller goes on;
    // the password is the one user() gives every account.
    Shared.userSession = Shared.intercomSDK.login(email, "secret1").blockingGet()
}

fun ServerTest.user(name: String, phone: String = "") = server.createUser(name, "${name.lowercase()}@x.io", "secret1", phone)

/** Calls the server replacement as [name]'s user; returns the reply's body. */
fun ServerTest.http(name: String, method: String, path: String, form: String? = null,
                    body: RequestBody? = form?.toRequestBody("application/x-www-form-urlencoded".toMediaType())): String =
    OkHttpClient().newCall(Request.Builder().url(server.baseUrl + path)
        .header("Authorization", "Bearer " + server.tokenFor("${name.lowercase()}@x.io"))
        .method(method, body).build()).execute().use { it.body!!.string() }

/**
 * Takes the first "id": followed by digits in the reply, so for {"id":7,"users":[{"id":3}]} it
 * returns 7; a reply with no id throws through the !!.
 */
fun idOf(json: String) = Regex("\"id\":(\\d+)").find(json)!!.groupValues[1].toInt()

/** Makes a group owned by [owner] with the given members; returns its id. */
fun ServerTest.group(owner: String, name: String, vararg members: Int) =
    idOf(http(owner, "POST", "group", "name=$name" + members.joinToString("") { "&users=$it" }))

/** Gives [name]'s user a profile picture. */
fun ServerTest.picture(name: String, id: Int) = http(name, "PUT", "user/$id", body = MultipartBody.Builder()
    .setType(MultipartBody.FORM).addFormDataPart("name", name)
    .addFormDataPart("image", "a.jpg", jpeg().readBytes().toRequestBody()).build())

/**
 * Each call rewrites the same cache file with a fresh 8 by 8 bitmap compressed as JPEG at quality
 * 90, so uploads and the picker answer always carry a small valid image.
 */
fun jpeg(): File = File(RuntimeEnvironment.getApplication().cacheDir, "pick.jpg").apply {
    outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
}

/** Answers the image picker the screen opened with a picture. */
fun pickImage(a: Activity) {
    // The screen may start the picker from a posted step, so this waits until a started-for-result
    // intent is queued before taking it.
    waitUntil { shadowOf(a).peekNextStartedActivityForResult() != null }
    val request = shadowOf(a).nextStartedActivityForResult
    // The answer is matched to the request by its intent and carries the JPEG's file URI as data.
    shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg())))
}

/** The texts of a list's rows, read from the given text view of each. */
fun texts(list: RecyclerView, id: Int) =
    (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString().trim() }

/**
 * Only rows attached as children of the list are searched, so a row scrolled out of view is not
 * found; no match throws NoSuchElementException from first. Texts are trimmed before comparing, as
 * in texts.
 */
fun rowOf(list: RecyclerView, id: Int, text: String): View =
    (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(id).text.toString().trim() == text }

/** Runs [body] and returns the errors the app's subscriptions left unhandled meanwhile. */
fun rxErrors(body: () -> Unit): List<Throwable> {
    // A copy-on-write list, since the handler can be called from RxJava worker threads while the
    // test thread reads the result.
    val errors = java.util.concurrent.CopyOnWriteArrayList<Throwable>()
    // UndeliverableException wraps errors that arrive after their subscriber is gone; those are
    // left out, and any other error reaching the global handler is recorded.
    io.reactivex.plugins.RxJavaPlugins.setErrorHandler { if (it !is io.reactivex.exceptions.UndeliverableException) errors += it }
    // The handler is reset even when body throws, so later code runs with RxJava's default
    // handling again.
    try { body() } finally { io.reactivex.plugins.RxJavaPlugins.setErrorHandler(null) }
    return errors
}

/** The content of the popup shown last. */
fun popup(): View? = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.contentView

/** The value of a screen's lazily built property. */
fun lazyOf(owner: Any, name: String): Any? =
    (owner.javaClass.getDeclaredField("$name\$delegate").apply { isAccessible = true }.get(owner) as Lazy<*>).value

/**
 * Searches depth first in child order and returns the first TextView whose text equals the given
 * string, or null when none does.
 */
fun <T : View> ViewGroup.find(text: String): T? = (0 until childCount).map { getChildAt(it) }.firstNotNullOfOrNull {
    // The cast to T is unchecked, so asking for the wrong view type fails only where the result is
    // used.
    @Suppress("UNCHECKED_CAST")
    if (it is TextView && it.text == text) it as T else (it as? ViewGroup)?.find<T>(text)
}

/** Lets the app read the phone contacts below; friends found for an earlier user are forgotten. */
fun grantContacts() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS)
    // Registers FakeContacts under the contacts authority, so the app's contact queries are
    // answered by it.
    org.robolectric.Robolectric.setupContentProvider(FakeContacts::class.java, android.provider.ContactsContract.AUTHORITY)
    // Shared state lives across tests; publishing an empty list drops friends an earlier user
    // found.
    Shared.contactsFound.onNext(listOf())
}

/** Phone contacts as the contacts provider gives them: Bob by his number, Carl by his mail. */
class FakeContacts : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query gets one row whatever its selection; the columns are the caller's projection,
     * which must have exactly three, since MatrixCursor.addRow throws on a row of another length.
     */
    override fun query(uri: Uri, projection: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(projection).apply {
            // A path ending in phones gets the phone row; any other path gets the mail row.
            if (uri.path!!.endsWith("phones")) addRow(arrayOf("1", "Bob", "+33 6 12 34 56 79"))
            else addRow(arrayOf("2", "Carl", "carl@x.io"))
        }
    /**
     * No type is reported and the provider is read-only: writes change nothing and report no row
     * affected.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}
