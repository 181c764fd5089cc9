/*
 * Robolectric tests, on a screen 1200dp tall, for the group screens and for the call and message
 * prompts that come over the user's socket. Users, groups, pictures and HTTP calls to the
 * ServerTest server are made with the helpers from the groups tests. Ann is signed in as the app's
 * user, and a second IntercomSDK session for Bob sends messages or listens for notifications.
 * select picks a group as the list would, members and dialog read the screen, and scheduler swaps
 * drive the timeouts.
 */
package com.tallerel.intercom.group

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tallerel.intercom.R
import com.tallerel.intercom.ServerTest
import com.tallerel.intercom.common.FlicConnectionManager
import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.common.model.FlicAction
import com.tallerel.intercom.common.uiItems.notifications.CallNotification
import com.tallerel.intercom.common.uiItems.notifications.MessageNotification
import com.tallerel.intercom.group.modules.call.GroupJitsiMeetActivity
import com.tallerel.intercom.group.modules.changes.GroupChanges
import com.tallerel.intercom.groups.GroupsActivity
import com.tallerel.intercom.groups.grantContacts
import com.tallerel.intercom.groups.find
import com.tallerel.intercom.groups.group
import com.tallerel.intercom.groups.http
import com.tallerel.intercom.groups.idOf
import com.tallerel.intercom.groups.picture
import com.tallerel.intercom.groups.pickImage
import com.tallerel.intercom.groups.popup
import com.tallerel.intercom.groups.rowOf
import com.tallerel.intercom.groups.signIn
import com.tallerel.intercom.groups.texts
import com.tallerel.intercom.groups.user
import com.tallerel.intercom.latestToastText
import com.tallerel.intercom.waitUntil
import com.tallerel.intercomsdk.open.IntercomSDK
import com.tallerel.intercomsdk.open.model.Message
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class GroupTest : ServerTest() {

    /** Signs Ann in and selects her group [id], as opening it from the list does. */
    private fun select(id: Int) {
        signIn("ann@x.io")
        // single fails unless exactly one of Ann's groups has this id.
        Shared.selectedGroup = Shared.userSession!!.reloadProfile().blockingGet().groups.single { it.id == id }
        // Clearing the group connection lets the opened screen set up its own.
        Shared.selectedGroupIO = null
    }

    private fun members(a: GroupActivity) = a.findViewById<RecyclerView>(R.id.contactsRecyclerView)

    /**
     * Returns null when the latest dialog is closed, so an old prompt never counts as the current
     * one.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    @Test
    fun incomingCallPromptJoinsCancelsOrClosesByItself() {
        val ann = user("Ann")
        user("Bob")
        val ride = group("Bob", "Ride", ann)
        signIn("ann@x.io")
        ActivityScenario.launch(GroupsActivity::class.java).use { s ->
            s.onActivity { a ->
                waitUntil { server.socketCount(ann) == 1 }
                fun ring(): Dialog {
                    // Bob starts a call on the group; the prompt appears on Ann's screen.
                    val call = idOf(http("Bob", "POST", "call", "group_id=$ride"))
                    waitUntil { dialog() is CallNotification }
                    // The call is deleted at once, and the prompt stays up anyway, as dialog()!!
                    // requires.
                    http("Bob", "DELETE", "call/$call")
                    return dialog()!!
                }
                var prompt = ring()
                assertEquals("Ride", prompt.findViewById<TextView>(R.id.notifImageText).text)
                prompt.findViewById<View>(R.id.buttonJoin).performClick()
                // Joining starts GroupActivity with the join flag set, selects the group and
                // closes the prompt.
                val open = shadowOf(a).nextStartedActivity
                assertEquals(GroupActivity::class.java.name, open.component!!.className)
                assertTrue(open.getBooleanExtra(GroupActivity.isJoinCall, false))
                assertEquals(ride, Shared.selectedGroup!!.id)
                assertFalse(prompt.isShowing)
                // with the group already open, a Flic click starts the call itself; a double press cancels
                prompt = ring()
                FlicConnectionManager.flicAction.onNext(FlicAction.CLICK)
                waitUntil { !prompt.isShowing }
                // With the group already selected, a Flic click starts the call screen itself.
                assertEquals(GroupJitsiMeetActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
                assertNull(shadowOf(a).nextStartedActivity) // the closed prompt no longer answers the button
                // nor does one that a newer prompt replaced
                CallNotification.show(a, Shared.selectedGroup!!)
                // The second show replaces the first, so only one prompt can answer.
                CallNotification.show(a, Shared.selectedGroup!!)
                // the prompt starts listening on a background thread: click until it answers
                waitUntil { FlicConnectionManager.flicAction.onNext(FlicAction.CLICK); !CallNotification.isVisible() }
                // The clicks start exactly one activity: one is queued and no second one follows.
                assertNotNull(shadowOf(a).nextStartedActivity)
                assertNull(shadowOf(a).nextStartedActivity)
                prompt = ring()
                // A double Flic press closes the prompt without starting anything.
                FlicConnectionManager.flicAction.onNext(FlicAction.DOUBLE)
                waitUntil { !prompt.isShowing }
                assertNull(shadowOf(a).nextStartedActivity)
                prompt = ring()
                // Cancel closes the prompt without starting anything.
                prompt.findViewById<View>(R.id.buttonCancel).performClick()
                assertFalse(prompt.isShowing)
                assertNull(shadowOf(a).nextStartedActivity)
                val clock = TestScheduler()
                // The test clock replaces the computation scheduler, so the prompt's timeout runs
                // on demand.
                RxJavaPlugins.setComputationSchedulerHandler { clock }
                try {
                    prompt = ring()
                    // At 9 s the prompt is still up, and the 10th second closes it.
                    clock.advanceTimeBy(9, TimeUnit.SECONDS)
                    assertTrue(prompt.isShowing)
                    clock.advanceTimeBy(1, TimeUnit.SECONDS)
                    waitUntil { !prompt.isShowing }
                } finally {
                    // Puts the real scheduler back even if the wait fails.
                    RxJavaPlugins.setComputationSchedulerHandler(null)
                }
                assertFalse(CallNotification.isVisible())
            }
        }
    }

    @Test
    fun messageBannerShowsTextAndSenderAndOpensTheGroup() {
        val ann = user("Ann")
        val bob = user("Bob")
        picture("Bob", bob)
        val ride = group("Bob", "Ride", ann)
        signIn("ann@x.io")
        ActivityScenario.launch(GroupsActivity::class.java).use { s ->
            s.onActivity { a ->
                // none for the group on screen
                Shared.selectedGroup = Shared.userSession!!.profile.groups.single()
                MessageNotification.show(a, Message(1, ride, "Hello", bob, Date()))
                assertNull(dialog())
                Shared.selectedGroup = null
                // Bob's message reaches Ann over the socket
                waitUntil { server.socketCount(ann) == 1 }
                // Bob's own session sends the message through the group connection, as another
                // phone would.
                val session = IntercomSDK(ApplicationProvider.getApplicationContext()).login("bob@x.io", "secret1").blockingGet()
                session.groupIO(session.profile.groups.single()).flatMap { it.send("Hello") }.blockingGet()
                waitUntil { dialog() is MessageNotification }
                val banner = dialog()!!
                assertEquals("Hello", banner.findViewById<TextView>(R.id.notifImageText).text)
                val picture = banner.findViewById<ImageView>(R.id.notifImageView)
                // Glide stores its request in a view tag, and the test waits until the picture
                // load has been set up.
                waitUntil { picture.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) != null }
                val request = picture.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)
                // The expected URL is made from server.baseUrl by replacing "v1.0/" with
                // "files/1". The request's model field is read by reflection.
                assertEquals(server.baseUrl.replace("v1.0/", "files/1"),
                    request.javaClass.getDeclaredField("model").apply { isAccessible = true }.get(request))
                // Tapping the banner opens GroupActivity on the message's group and closes the
                // banner.
                banner.findViewById<View>(R.id.notifInfoLayout).performClick()
                assertEquals(GroupActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
                assertEquals(ride, Shared.selectedGroup!!.id)
                assertFalse(banner.isShowing)
            }
        }
    }

    @Test
    fun ownerRemovesAMemberAndOpensGroupSettings() {
        val ann = user("Ann")
        val bob = user("Bob")
        val carl = user("Carl")
        val dora = user("Dora")
        val team = group("Ann", "Team", bob, carl, dora)
        select(team)
        ActivityScenario.launch(GroupActivity::class.java).use { s ->
            s.onActivity { a ->
                assertEquals("Team", a.findViewById<TextView>(R.id.textGroupName).text)
                val add = a.getString(R.string.add_new_user)
                // Rows list the members in this order, followed by the add row.
                waitUntil { texts(members(a), R.id.itemText) == listOf("Ann", "Bob", "Carl", "Dora", add) }
                waitUntil { server.socketCount(ann) == 1 }
                // two removals in a row: the second starts from the members the first left
                for ((name, left) in listOf("Bob" to listOf("Ann", "Carl", "Dora"), "Carl" to listOf("Ann", "Dora"))) {
                    // Tapping a member's row opens a popup named for that member with a delete
                    // button.
                    rowOf(members(a), R.id.itemText, name).performClick()
                    waitUntil { popup()?.findViewById<View>(R.id.btnPopupDelete) != null }
                    assertEquals(name, popup()!!.findViewById<TextView>(R.id.userName).text)
                    popup()!!.findViewById<View>(R.id.btnPopupDelete).performClick()
                    waitUntil { latestToastText() == a.getString(R.string.user_removed) }
                    waitUntil { texts(members(a), R.id.itemText) == left + add }
                    // Resets the toasts, so the next loop's wait cannot match this removal's
                    // toast.
                    ShadowToast.reset()
                }
                // The server keeps only Ann and Dora.
                assertEquals(setOf(ann, dora), server.groupsOf(ann).single().members)
                // The add row opens GroupChanges.
                rowOf(members(a), R.id.itemText, a.getString(R.string.add_new_user)).performClick()
                assertEquals(GroupChanges::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
            }
        }
    }

    @Test
    fun membersCannotRemoveOrEdit() {
        val ann = user("Ann")
        user("Bob")
        val team = group("Bob", "Team", ann)
        select(team)
        ActivityScenario.launch(GroupActivity::class.java).use { s ->
            s.onActivity { a ->
                waitUntil { texts(members(a), R.id.itemText) == listOf("Bob", "Ann") }
                rowOf(members(a), R.id.itemText, "Bob").performClick()
                // Idling the main looper runs anything the click posted, so a popup would have
                // appeared by now.
                shadowOf(android.os.Looper.getMainLooper()).idle()
                assertNull(popup())
            }
        }
        ActivityScenario.launch(GroupChanges::class.java).use { s ->
            s.onActivity { a ->
                assertEquals(View.GONE, a.findViewById<View>(R.id.swipeRefreshLayout).visibility)
                assertEquals(View.GONE, a.findViewById<View>(R.id.textViewSelectMembers).visibility)
            }
        }
    }

    @Test
    fun groupSettingsRenameRepictureAndChangeMembers() {
        val ann = user("Ann")
        // Bob gets a phone number, which the contact-based member list may use when matching him.
        user("Bob", "+33612345679")
        val carl = user("Carl")
        // The group is made with Bob's server id.
        val team = group("Ann", "Team", server.user("bob@x.io")!!.id)
        select(team)
        // The group connection is opened here, so both screens share it.
        Shared.selectedGroupIO = Shared.userSession!!.groupIO(Shared.selectedGroup!!).blockingGet()
        grantContacts()
        // This screen stays open during the settings and is checked again afterwards.
        val screen = ActivityScenario.launch(GroupActivity::class.java)
        screen.onActivity { a -> waitUntil { texts(members(a), R.id.itemText).size == 3 && server.socketCount(ann) == 1 } }
        ActivityScenario.launch(GroupChanges::class.java).use { s ->
            s.onActivity { a ->
                val name = a.findViewById<EditText>(R.id.editGroupName)
                assertEquals("Team", name.text.toString())
                val list = a.findViewById<RecyclerView>(R.id.contactsRecyclerView)
                // The candidates are Bob and Carl; they are sorted because their order on screen
                // is not fixed.
                waitUntil { texts(list, R.id.contactNameTextView).sorted() == listOf("Bob", "Carl") }
                rowOf(list, R.id.contactNameTextView, "Bob").performClick()
                // Tapping toggles the rows, so Bob is removed and Carl added, leaving Ann and
                // Carl.
                rowOf(list, R.id.contactNameTextView, "Carl").performClick()
                name.setText("Crew")
                a.findViewById<View>(R.id.groupIcon).performClick()
                pickImage(a)
                // Waits until the picked image has reached the presenter, so the save includes it.
                waitUntil { a.presenter.newImage.value != null }
                a.findViewById<View>(R.id.buttonCreate).performClick()
                waitUntil { latestToastText() == a.getString(R.string.group_updated) }
                // Saving shows the toast and finishes the screen, and the server and
                // Shared.selectedGroup get the new name, members and picture.
                assertTrue(a.isFinishing)
                val g = server.groupsOf(ann).single()
                assertEquals("Crew", g.name)
                assertEquals(setOf(ann, carl), g.members)
                assertNotNull(g.imageId)
                assertEquals("Crew", Shared.selectedGroup!!.name)
            }
        }
        // the group screen below shows the new members
        screen.use { it.onActivity { a -> waitUntil { texts(members(a), R.id.itemText) == listOf("Ann", "Carl", a.getString(R.string.add_new_user)) } } }
    }

    @Test
    fun groupCallJoinsAndLeavesOnTheServerAndPausesMusic() {
        val ann = user("Ann")
        val bob = user("Bob")
        val ride = group("Ann", "Ride", bob)
        // The subscription may run on another thread, so the list is thread-safe.
        val heard = CopyOnWriteArrayList<String>()
        IntercomSDK(ApplicationProvider.getApplicationContext()).login("bob@x.io", "secret1").blockingGet()
            .notification.subscribe { heard += it.type }
        // Bob's socket must be open before the call starts, or he would miss its notification.
        waitUntil { server.socketCount(bob) == 1 }
        select(ride)
        // Opening the group with the join flag makes it start the call screen, and that intent is
        // captured here.
        val started = ActivityScenario.launch<GroupActivity>(Intent(ApplicationProvider.getApplicationContext(),
            GroupActivity::class.java).putExtra(GroupActivity.isJoinCall, true)).use { s ->
            var intent: Intent? = null
            s.onActivity { a ->
                intent = shadowOf(a).nextStartedActivity
                // The wait keeps the scenario open until the group connection exists.
                waitUntil { Shared.selectedGroupIO != null }
            }
            intent!!
        }
        assertEquals(GroupJitsiMeetActivity::class.java.name, started.component!!.className)
        // The call screen is built from the captured intent but not yet created, so the audio
        // shadow can be set first.
        val call = Robolectric.buildActivity(GroupJitsiMeetActivity::class.java, started)
        val audio = shadowOf(call.get().getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        // Music is playing before setup, so the call asks for audio focus.
        audio.setIsMusicActive(true)
        call.setup()
        assertNotNull(audio.lastAudioFocusRequest)
        waitUntil { server.activeCall(ride)?.users == setOf(ann) }
        waitUntil { "call_started" in heard }
        // Waits by reflection until joinedCall is set, so hanging up has a call to leave.
        waitUntil { call.get().javaClass.getDeclaredField("joinedCall").apply { isAccessible = true }.get(call.get()) != null }
        (call.get().window.decorView as ViewGroup).find<Button>("Hang up")!!.performClick()
        waitUntil { server.activeCall(ride) == null }
        waitUntil { "call_finished" in heard }
        // Leaving the call gives the audio focus back.
        assertNotNull(audio.lastAbandonedAudioFocusRequest)
        call.destroy()
    }
}
