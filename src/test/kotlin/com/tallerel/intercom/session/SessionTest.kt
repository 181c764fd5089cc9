/*
 * Robolectric tests of the session screens: choosing an action, email sign-in, account creation,
 * confirmation and password links, invites, Google sign-in, the privacy page, pushes handed over
 * at start, and token renewal. The top-level helpers launch activities fully set up, wait for
 * started intents, toasts or the fragment on top, and fill or click views by id; the groups and
 * phone tests reuse them. SessionActivity is started with an optional deep-link URI as data or an
 * extra, and each check then waits for the asynchronous result. Several steps remove a fragment
 * before the server answers, to show the answer is still handled.
 */
package com.tallerel.intercom.session

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.Status
import com.tallerel.intercom.R
import com.tallerel.intercom.ServerTest
import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.common.uiItems.webView.IntercomWebView
import com.tallerel.intercom.group.GroupActivity
import com.tallerel.intercom.groups.GroupsActivity
import com.tallerel.intercom.latestToastText
import com.tallerel.intercom.phoneNumber.PhoneNumberActivity
import com.tallerel.intercom.session.modules.changePass.ChangePassFragment
import com.tallerel.intercom.session.modules.createAccount.CreateAccountFragment
import com.tallerel.intercom.session.modules.login.LoginFragment
import com.tallerel.intercom.session.modules.resetPass.ResetPassFragment
import com.tallerel.intercom.session.modules.selectAction.SelectFragment
import com.tallerel.intercom.waitUntil
import com.tallerel.intercomsdk.open.IntercomSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Read on each use, so it gives the application of the running test.
 */
private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

/**
 * setClass makes the intent target cls even when it came from another screen; setup drives the
 * activity through create, start and resume before it is returned.
 */
fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
    Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get()

/** Waits for the app to start an activity of [cls] and returns its intent. */
fun started(cls: Class<*>): Intent {
    var intent: Intent? = null
    // nextStartedActivity removes intents from the queue; an empty read keeps the last intent
    // seen, and intents for other classes are passed over and lost until one for cls comes.
    waitUntil { intent = shadowOf(app).nextStartedActivity ?: intent; intent?.component?.className == cls.name }
    return intent!!
}

/**
 * Waits until the latest toast shows exactly this text.
 */
fun toast(text: String) = waitUntil { latestToastText() == text }

fun string(id: Int, vararg args: Any): String = app.getString(id, *args)

/** The views of the session screen shown on top. */
inline fun <reified F> AppCompatActivity.screen(): View {
    // Waits until the last added fragment is an F and has its view, which covers transactions
    // committed after a click.
    waitUntil { supportFragmentManager.fragments.lastOrNull().let { it is F && it?.view != null } }
    return supportFragmentManager.fragments.last().requireView()
}

/** The screen [F] is gone, as when its activity goes. */
inline fun <reified F> AppCompatActivity.leave() =
    supportFragmentManager.beginTransaction().remove(supportFragmentManager.fragments.last { it is F }).commitNow()

fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
fun View.click(id: Int) = findViewById<View>(id).performClick()

@RunWith(RobolectricTestRunner::class)
class SessionTest : ServerTest() {

    // The URI, when given, becomes the intent's data, as a deep link arrives.
    private fun start(uri: String? = null) =
        launch(SessionActivity::class.java, Intent().apply { uri?.let { data = Uri.parse(it) } })

    // Only signs the SDK in; unlike the groups helper it leaves Shared.userSession to the code
    // under test.
    private fun signIn(email: String) = Shared.intercomSDK.login(email, "secret1").blockingGet()

    @Test
    fun aStoredTokenSignsInAndOpensGroupsOrThePhoneScreen() {
        // Ann has a phone number and Bob none; with each signed in, the session screen opens
        // groups for Ann and the phone screen for Bob.
        server.createUser("Ann", "ann@x.io", "secret1", "+33612345678")
        server.createUser("Bob", "bob@x.io", "secret1")
        signIn("ann@x.io")
        start()
        started(GroupsActivity::class.java)
        assertEquals("ann@x.io", Shared.userSession!!.profile.email)
        signIn("bob@x.io")
        start()
        started(PhoneNumberActivity::class.java)
    }

    @Test
    fun signInWithEmailAndPassword() {
        server.createUser("Ann", "ann@x.io", "secret1", "+33612345678")
        val a = start()
        a.screen<SelectFragment>().click(R.id.selectLogin)
        var login = a.screen<LoginFragment>()
        // Back goes to the choose screen, and the app stays
        a.onBackPressed()
        // Back from the login screen returns to the choose screen instead of finishing the
        // activity.
        assertFalse(a.isFinishing)
        a.screen<SelectFragment>().click(R.id.selectLogin)
        login = a.screen<LoginFragment>()
        login.type(R.id.editEMail, "ann@x")
        login.type(R.id.editPassword, "secret1")
        // An email without a full domain keeps the login button disabled even with a password.
        assertFalse(login.findViewById<View>(R.id.selectLogin).isEnabled)
        login.type(R.id.editEMail, "ann@x.io")
        login.type(R.id.editPassword, "wrong1")
        assertTrue(login.findViewById<View>(R.id.selectLogin).isEnabled)
        // A wrong password shows the failure toast and the login screen is replaced by a new one,
        // so the next steps use the new view.
        login.click(R.id.selectLogin)
        toast(string(R.string.failed_login))
        waitUntil { a.screen<LoginFragment>() != login }
        login = a.screen<LoginFragment>()
        // Spaces around the email are tolerated.
        login.type(R.id.editEMail, " ann@x.io ")
        login.type(R.id.editPassword, "secret1")
        login.click(R.id.selectLogin)
        started(GroupsActivity::class.java)
    }

    private fun fillSignUp(a: SessionActivity, password: String): View {
        a.screen<SelectFragment>().click(R.id.selectSignup)
        return a.screen<CreateAccountFragment>().apply {
            type(R.id.editName, "Cy")
            type(R.id.editEMail, "cy@x.io")
            type(R.id.editPassword, password)
        }
    }

    @Test
    fun createAnAccount() {
        val a = start()
        // Five characters are too short for the password, while six are accepted below.
        val form = fillSignUp(a, "12345")
        form.click(R.id.selectCreateAccount)
        toast(string(R.string.pass_length))
        form.type(R.id.editName, "")
        assertFalse(form.findViewById<View>(R.id.selectCreateAccount).isEnabled)
        // Enter on the activity still checks the form with the name empty and shows the all-fields
        // message.
        a.onKeyUp(KeyEvent.KEYCODE_ENTER, null)
        toast(string(R.string.all_fields_mandatory))
        form.type(R.id.editName, "Cy")
        form.type(R.id.editPassword, "123456")
        form.click(R.id.selectCreateAccount)
        a.leave<CreateAccountFragment>() // before the answer comes
        // The toast still shows after the form is gone, and the account waits unconfirmed.
        toast(string(R.string.check_email_create))
        assertFalse(server.user("cy@x.io")!!.confirmed)
    }

    @Test
    fun confirmTheAccountFromItsLink() {
        // Signs up directly through the SDK, leaving an unconfirmed account with a code on the
        // server.
        Shared.intercomSDK.signUp("cy@x.io", "Cy", "123456", null).blockingGet()
        // A wrong code fails; each start launches a new session activity with the link as data.
        start("intercom://confirmation?code=WRONG")
        toast(string(R.string.account_confirm_failed))
        start("intercom://confirmation?code=${server.confirmationCode("cy@x.io")}")
        toast(string(R.string.account_confirmed))
        assertTrue(server.user("cy@x.io")!!.confirmed)
    }

    @Test
    fun requestAPasswordResetOrWait() {
        server.createUser("Ann", "ann@x.io", "secret1")
        val a = start()
        a.screen<SelectFragment>().click(R.id.selectLogin)
        a.screen<LoginFragment>().click(R.id.selectResetPass)
        a.screen<ResetPassFragment>().apply {
            type(R.id.editEMail, "ann@x")
            assertFalse(findViewById<View>(R.id.selectRequest).isEnabled)
            type(R.id.editEMail, "ann@x.io")
            click(R.id.selectRequest)
        }
        toast(string(R.string.check_email))
        server.shiftReset("ann@x.io", 475)
        // After the first request the login screen is on top again.
        a.screen<LoginFragment>().click(R.id.selectResetPass)
        a.screen<ResetPassFragment>().click(R.id.selectRequest)
        // next_request is 125 s, less the seconds this test took since the first request
        waitUntil { latestToastText() in (0..5).map { string(R.string.reset_pass_info, "02:0$it") } }
    }

    @Test
    fun changeThePasswordFromItsLink() {
        server.createUser("Ann", "ann@x.io", "secret1")
        Shared.intercomSDK.resetPass("ann@x.io").blockingGet()
        // The reset link opens the change-password screen directly.
        val a = start("intercom://reset_pass?code=${server.resetCode("ann@x.io")}")
        val form = a.screen<ChangePassFragment>()
        form.type(R.id.editPassword, "12345")
        form.click(R.id.selectChange)
        toast(string(R.string.pass_length))
        form.type(R.id.editPassword, "newpass1")
        form.click(R.id.selectChange)
        a.leave<ChangePassFragment>() // before the answer comes
        toast(string(R.string.pass_changed))
        // The server keeps the new password.
        assertEquals("newpass1", server.user("ann@x.io")!!.password)
    }

    @Test
    fun anInviteCodeIsHandedToSignUp() {
        server.createUser("Ann", "ann@x.io", "secret1")
        // Creates a group through the SDK so the server issues its invite code.
        val group = signIn("ann@x.io").createGroup("Ride", listOf()).blockingGet().group
        val code = server.groupsOf(group.owner).single().inviteCode
        // Signing out keeps the session screen from signing Ann in on start.
        Shared.intercomSDK.logout()
        val a = start("intercom://group_invite?code=$code")
        // The invite link keeps the code in Shared until sign-up uses it.
        assertEquals(code, Shared.inviteCode)
        fillSignUp(a, "123456").click(R.id.selectCreateAccount)
        toast(string(R.string.check_email_create))
        // Sign-up hands the code over and clears it to the empty string.
        assertEquals("", Shared.inviteCode)
        start("intercom://confirmation?code=${server.confirmationCode("cy@x.io")}")
        toast(string(R.string.account_confirmed))
        // Confirming the account makes the new user a member of the invited group.
        assertEquals(listOf(group.id), server.groupsOf(server.user("cy@x.io")!!.id).map { it.id })
    }

    @Test
    fun googleSignInOpensGroupsAndCancelStaysOnTheChooseScreen() {
        server.createUser("Ann", "ann@x.io", "secret1", "+33612345678")
        val a = start()
        fun signIn(result: Int, data: Intent) {
            // The click goes to the first child of the Google sign-in view; the started request is
            // then answered with the given result.
            a.screen<SelectFragment>().findViewById<ViewGroup>(R.id.signInGoogle).getChildAt(0).performClick()
            val request = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(request.intent, result, data)
        }
        val cancelled = Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
        // A cancel comes back as a status with the sign-in-cancelled code.
        signIn(Activity.RESULT_CANCELED, Intent().putExtra("googleSignInStatus", cancelled))
        // The id token is built with this URL-safe Base64 JSON as its middle dot-separated part,
        // so code reading its claims finds the email and name.
        val payload = Base64.encodeToString("""{"email":"ann@x.io","name":"Ann"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        val account = GoogleSignInAccount.zaa(null, "h.$payload.s", "ann@x.io", "Ann", null, null, null, 0L, "ann", emptySet())
        signIn(Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        // The account is known to the server, so the screen signs in and opens groups.
        started(GroupsActivity::class.java)
        assertEquals("ann@x.io", Shared.userSession!!.profile.email)
        assertNull(latestToastText()) // the cancel showed no failure
    }

    @Test
    fun privacyPolicyFromSignUpAndProfile() {
        val a = start()
        a.screen<SelectFragment>().click(R.id.selectSignup)
        a.screen<CreateAccountFragment>().click(R.id.privacyPolicy)
        // The sign-up form's link starts the web view activity with the page in its url extra.
        val intent = started(IntercomWebView::class.java)
        // Launched with that intent, the web view must load exactly that url.
        val page = launch(IntercomWebView::class.java, intent)
        assertEquals(intent.getStringExtra("url"), shadowOf(page.findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl)

        server.createUser("Ann", "ann@x.io", "secret1", "+33612345678")
        // Stored in Shared, since the groups screen reads the session from there.
        Shared.userSession = signIn("ann@x.io")
        val groups = launch(GroupsActivity::class.java)
        // Tapping the avatar opens the profile overlay, which also links to the page.
        groups.findViewById<View>(R.id.contactImageView).performClick()
        waitUntil { groups.findViewById<View>(R.id.privacyPolicy) != null }
        groups.findViewById<View>(R.id.privacyPolicy).performClick()
        started(IntercomWebView::class.java)
    }

    @Test
    fun aPushOpensItsGroupAfterSignIn() {
        server.createUser("Ann", "ann@x.io", "secret1", "+33612345678")
        val group = signIn("ann@x.io").createGroup("Ride", listOf()).blockingGet().group
        // A call_started push for the new group, in the JSON form the screen reads from the Base64
        // info extra.
        val push = """{"type":"call_started","value":{"id":${group.id},"owner":${group.owner},"name":"Ride","image":"","users":[]}}"""
        val session = launch(SessionActivity::class.java, Intent().putExtra("info", Base64.encodeToString(push.toByteArray(), Base64.DEFAULT)))
        // Groups is launched with the intent the session screen started.
        launch(GroupsActivity::class.java, started(GroupsActivity::class.java))
        // The session screen takes the extra out of its intent once read.
        assertFalse(session.intent.hasExtra("info"))
        // The groups screen then opens the pushed group, joining its call.
        assertTrue(started(GroupActivity::class.java).getBooleanExtra("isJoinCall", false))
        assertEquals(group.id, Shared.selectedGroup!!.id)
    }

    @Test
    fun anExpiredTokenIsRenewed() {
        // the stored token's lifetime counts from when it was issued, not from the app's start
        server.expireIn = 2
        server.createUser("Ann", "ann@x.io", "secret1", "+33612345678")
        signIn("ann@x.io")
        // Sleeps past the two-second lifetime, so the stored token is expired.
        Thread.sleep(3100)
        // Tokens issued from now on last an hour.
        server.expireIn = 3600
        // A new SDK instance plays a fresh app start with the expired token stored.
        Shared.intercomSDK = IntercomSDK(app)
        start()
        started(GroupsActivity::class.java)
        // Reloading the profile works, so the renewed token is in use.
        assertEquals("Ann", Shared.userSession!!.reloadProfile().blockingGet().firstName)
    }
}
