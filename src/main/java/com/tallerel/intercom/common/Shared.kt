/*
 * Holds the app's process-wide state in one singleton: the SDK instance, encrypted preferences,
 * the telephony service, the signed-in session and chosen group, and helpers that route, share and
 * sync contacts. initialize must run before anything that touches intercomSDK or securePrefs,
 * because both are lateinit. Contact sync reads a stored next-run timestamp from securePrefs. It
 * then either re-fetches friends from the session or hashes the phone contacts and sends them to
 * the session. Every outcome is published to contactsFound, which other code observes.
 */
package com.tallerel.intercom.common

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Base64
import com.tallerel.intercom.R
import com.tallerel.intercom.common.phoneContacts.PhoneContactsManager
import com.tallerel.intercom.common.services.ServicesManager
import com.tallerel.intercom.common.uiItems.IntercomAppActivity
import com.tallerel.intercom.common.uiItems.webView.IntercomWebView
import com.tallerel.intercom.groups.GroupsActivity
import com.tallerel.intercom.phoneNumber.PhoneNumberActivity
import com.tallerel.intercomsdk.open.GroupIO
import com.tallerel.intercomsdk.open.IntercomSDK
import com.tallerel.intercomsdk.open.UserSessionIO
import com.tallerel.intercomsdk.open.model.Group
import com.tallerel.intercomsdk.open.model.Notification
import com.tallerel.intercomsdk.open.model.ServerType
import com.tallerel.intercomsdk.open.model.UserProfile
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnIo
import com.google.gson.Gson
import com.securepreferences.SecurePreferences
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import java.security.MessageDigest
import java.util.Calendar
import java.util.Date
import timber.log.Timber

/**
 * Shared entity to access global vars
 */
@SuppressLint("StaticFieldLeak")
object Shared {

    /** IntercomSdk */
    lateinit var intercomSDK: IntercomSDK
    /** local and encrypted shared preferences */
    private lateinit var securePrefs: SecurePreferences
    /** telephony manager */
    private var telephonyManager: TelephonyManager? = null
    /** current user session */
    var userSession: UserSessionIO? = null
    /** current workgroup */
    var selectedGroup: Group? = null
    /** current workgroup io */
    var selectedGroupIO: GroupIO? = null
    /** security invite code */
    var inviteCode = ""
    /** manages different background services */
    val servicesManager by lazy { ServicesManager() }
    /** network notification from what the app was opened */
    var pushNotification: Notification<*>? = null

    /**
     * Initializes the SDK and the secure preferences
     */
    fun initialize(context: Context) {
        // Sets application to use release or dev url
        if ("production".equals("production", true)) {
            // Both literals are equal ignoring case, so the server type is always set to
            // Production, and it is set before the SDK instance is built.
            IntercomSDK.serverType = ServerType.Production
        }
        intercomSDK = IntercomSDK(context)
        securePrefs = SecurePreferences(context)
        // The as? cast leaves telephonyManager null if the service is unavailable, and isOnCall
        // then reports a call in progress.
        telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    }

    /**
     * Shows the privacy policy from the web
     */
    fun showPrivacyPolicy(context: Context) {
        IntercomWebView.show("https://app.example/privacy-policy/", context)
    }

    /**
     * Router
     * Proceed to groups screen
     */
    fun openGroupsScreen(view: IntercomAppActivity) {
        // Only a non-null, empty phone leads to phone entry; a null session, profile or phone goes
        // to the groups screen.
        if (userSession?.profile?.phone?.isEmpty() == true) {
            IntercomAppActivity.instantiate(view, PhoneNumberActivity::class.java)
        } else {
            IntercomAppActivity.instantiate(view, GroupsActivity::class.java)
        }
    }

    /**
     * is a call active
     */
    fun isOnCall() =  telephonyManager == null ||
            telephonyManager?.callState != TelephonyManager.CALL_STATE_IDLE

    private const val contactsNextUpdateKey = "foundContactsNextUpdate"
    @SuppressLint("CheckResult")
    /**
     * Synchronize contacts
     */
    fun syncContacts(context: Context, isForced: Boolean) {
        // This is refreshed on every sync, so isOnCall reads the service from the latest context
        // passed here.
        telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // 1 week timer synchronization of friends
        val nextRunIn = try { securePrefs.getLong(contactsNextUpdateKey, 0)
            } catch (e: Exception) { 0L }
        // With no stored time, the first Date is built before the second, so after() is false and
        // a full sync runs. A stored time still in the future skips the full sync unless isForced
        // is true.
        if ((if (nextRunIn == 0L) Date() else Date(nextRunIn))
                .after(Date()) && !isForced) {
            // Within the week, the session's known friends are re-published instead, and a failure
            // publishes an empty list.
            userSession?.getFriends()?.runOnIoObsOnIo()
                    ?.subscribe({ contactsFound.onNext(it) },{ contactsFound.onNext(emptyList()) })
            return
        }
        // lookup for phone contacts
        val phoneContacts = PhoneContactsManager(context); val found = mutableListOf<UserProfile>()
        phoneContacts.reload().runOnIoObsOnIo()
            .flatMap { Single.just(it.filter { it != userSession?.profile?.phone
                    && it != userSession?.profile?.email }) }
            .flatMap {
                // The user's own phone and email were filtered out above, and each remaining
                // contact leaves only as a Base64 MD5 digest.
                val hashedContacts = ArrayList(it.map { md5(it) })
                // The checksum is the MD5 of all digests joined in list order, so reordering the
                // contacts changes it.
                val checksum = md5(hashedContacts.joinToString(""))
                // Without a session the chain yields an empty list, which still succeeds and still
                // stamps the next-run time.
                return@flatMap userSession?.syncContacts(hashedContacts, checksum) ?: Single.just(listOf())
            }
            .subscribe({
                // found is created on each call, so it holds only this sync's result.
                found.addAll(it)
                contactsFound.onNext(found)
                // Adding 7 * 24 = 168 hours sets the next full sync one week from now.
                val nextUpdateDate = Calendar.getInstance()
                        .apply { setTime(Date());add(Calendar.HOUR, 7 * 24) }
                securePrefs.edit().putLong(contactsNextUpdateKey,
                    nextUpdateDate.timeInMillis).commit()
            },{
                // A failed sync keeps the contacts found before and is tried again next time.
                contactsFound.onNext(contactsFound.value ?: listOf())
                // A null error message is logged as an empty string.
                Timber.e(it.message ?: "")
            })
    }
    /**
     * Because it starts with an empty list, any subscriber gets a list at once, even before the
     * first sync finishes.
     */
    val contactsFound = BehaviorSubject.createDefault<List<UserProfile>>(listOf())

    /**
     * Generate md5 hash
     */
    private fun md5(input: String): String {
        val instance = MessageDigest.getInstance("MD5")
        // NO_WRAP keeps the 24-character Base64 form of the 16-byte digest free of line breaks, so
        // the joined digests and the checksum contain no newlines.
        return Base64.encodeToString(instance.digest(input.toByteArray()), Base64.NO_WRAP)
    }

    /** Gson Parser */
    private val gson by lazy { Gson() }

    /**
     * Open an Android share activity to share the app
     */
    fun shareApp(view: IntercomAppActivity, group: String = "") {
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        // A non-empty group is quoted and followed by a space, for example Team becomes "Team"
        // with a trailing space. It is then inserted, along with the share URL, into the share_app
        // text.
        val message = view.resources.getString(R.string.share_app,
                if (group.isNotEmpty()) "\"$group\" " else "", IntercomSDK.shareAppUrl)
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, view.resources.getString(R.string.app_name))
        sendIntent.putExtra(Intent.EXTRA_TEXT, message)
        view.startActivity(Intent.createChooser(sendIntent, "Share App Link Via :"))
    }

}
