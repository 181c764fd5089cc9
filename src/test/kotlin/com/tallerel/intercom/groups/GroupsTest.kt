/*
 * Robolectric tests of the groups screen and its overlays, run against the server replacement from
 * ServerTest. Each test builds its users and groups over HTTP first, signs in through the SDK,
 * then launches GroupsActivity through groups(), which closes the activity when the block ends.
 * Because the screen works asynchronously, checks wait with waitUntil for rows, toasts or server
 * state rather than reading them once. Several tests wait until the server counts one socket for
 * the user before the steps that rely on it, and some wrap steps in rxErrors to prove that answers
 * arriving after a screen closed raise nothing.
 */
package com.tallerel.intercom.groups

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.widget.FrameLayout
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tallerel.intercom.common.uiItems.contactView.ContactViewHolder
import com.tallerel.intercom.common.uiItems.itemView.ItemViewHolder
import com.tallerel.intercomsdk.open.model.Group
import com.ncorti.slidetoact.SlideToActView
import com.tallerel.intercom.R
import com.tallerel.intercom.ServerTest
import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.common.uiItems.contactsList.ContactsListAdapter
import com.tallerel.intercom.group.GroupActivity
import com.tallerel.intercom.groups.modules.createGroup.CreateGroupPresenter
import com.tallerel.intercom.groups.modules.userProfile.UserProfilePresenter
import com.tallerel.intercom.latestToastText
import com.tallerel.intercom.session.SessionActivity
import com.tallerel.intercom.waitUntil
import com.tallerel.intercomsdk.open.IntercomSDK
import com.tallerel.intercomsdk.open.model.ConnectionState
import com.tallerel.intercomsdk.open.model.Message
import com.tallerel.intercomsdk.open.model.UserProfile

import com.tallerel.intercomsdk.open.model.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.Date

/**
 * The tall screen qualifier gives the list room to lay out every row, which matters because the
 * helpers only read rows attached as children.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class GroupsTest : ServerTest() {

    private fun list(a: GroupsActivity) = a.findViewById<RecyclerView>(R.id.groupsRecyclerView)
    /**
     * Row texts from top to bottom; the last row is always the Create group entry.
     */
    private fun rows(a: GroupsActivity) = texts(list(a), R.id.itemText)
    /**
     * The visibility of a row's state mark, which these tests read as a call going on in that
     * group.
     */
    private fun mark(a: GroupsActivity, row: Int) = list(a).getChildAt(row).findViewById<View>(R.id.itemState).visibility

    /**
     * ActivityScenario.use closes the activity when the block returns, so every check on the
     * screen must happen inside body.
     */
    private fun groups(body: (GroupsActivity) -> Unit) =
        ActivityScenario.launch(GroupsActivity::class.java).use { it.onActivity(body) }

    /** Opens an overlay of the groups screen and returns its view. */
    private fun overlay(a: GroupsActivity, button: Int, tag: String): View {
        a.findViewById<View>(button).performClick()
        // The overlay fragment is added after the click, so this waits until the fragment with
        // that tag exists and has its view.
        waitUntil { a.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return a.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    }

    /**
     * Long-pressing a row opens a popup; the wait covers the popup being shown after the press,
     * before the chosen button is clicked.
     */
    private fun longPress(a: GroupsActivity, group: String, button: Int) {
        rowOf(list(a), R.id.itemText, group).performLongClick()
        waitUntil { popup()?.findViewById<View>(button) != null }
        popup()!!.findViewById<View>(button).performClick()
    }

    /**
     * Takes the next started activity, which must be a chooser, and returns the text of the share
     * intent wrapped in it; that intent is consumed from the queue.
     */
    private fun sharedText(a: GroupsActivity): String {
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun listsGroupsNewestFirstWithCallsAndReloads() {
        val bob = user("Bob")
        val ann = user("Ann")
        // Old is made before New, so the newest-first list reads New, Old, then the Create group
        // row.
        val old = group("Bob", "Old", ann)
        val new = group("Bob", "New", ann)
        // Bob starts a call in Old, so the mark on row 1 shows while row 0's stays gone.
        http("Bob", "POST", "call", "group_id=$old")
        signIn("ann@x.io")
        groups { a ->
            waitUntil { rows(a) == listOf("New", "Old", "Create group") }
            waitUntil { mark(a, 1) == View.VISIBLE }
            assertEquals(View.GONE, mark(a, 0))
            // Waits for Ann's socket, so the next group made by Bob is pushed to the open screen.
            waitUntil { server.socketCount(ann) == 1 }
            // a group made by another member arrives as a notification, and goes with one
            val pushed = group("Bob", "Pushed", ann)
            // The pushed group goes to the top as the newest.
            waitUntil { rows(a).first() == "Pushed" }
            // Replacing the members with Bob alone takes Ann out, and the group leaves her list.
            http("Bob", "PUT", "group/$pushed", "name=Pushed&users=$bob")
            waitUntil { rows(a).first() == "New" }
            val banner = a.findViewById<View>(R.id.layoutNoInternet)
            // back online, the banner goes and the list reloads: a call the user joined elsewhere shows
            Shared.userSession!!.connectionInfo.onNext(ConnectionState.DISCONNECTED)
            waitUntil { banner.visibility == View.VISIBLE }
            // Ann starts a call in New while the screen counts as offline.
            val call = idOf(http("Ann", "POST", "call", "group_id=$new"))
            // Going online hides the banner and reloads the list, so New's row at the top now
            // shows the call mark.
            Shared.userSession!!.connectionInfo.onNext(ConnectionState.ONLINE)
            waitUntil { banner.visibility == View.GONE && mark(a, 0) == View.VISIBLE }
            // leaving it elsewhere is not notified to the user, and shows with a pull to refresh
            http("Ann", "DELETE", "call/$call")
            // The refresh listener is read by reflection from the layout's private mListener field
            // and called directly, as a pull gesture would do.
            val refresh = a.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            (refresh.javaClass.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh)
                    as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            waitUntil { mark(a, 0) == View.GONE }
            // Stopping the server makes the screen lose its connection and show the banner.
            server.shutdown()
            waitUntil { banner.visibility == View.VISIBLE }
            // a reload that fails ends the loading state too
            (refresh.javaClass.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh)
                    as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            // Runs the main-thread work the failed reload posted before checking the result.
            shadowOf(Looper.getMainLooper()).idle()
            // The refresh indicator must stop and the list must be enabled again.
            waitUntil { !refresh.isRefreshing && list(a).isEnabled }
        }
    }

    @Test
    fun createsAGroupWithFriendsFoundInThePhoneContacts() {
        // Bob's stored number is the E.164 form of the phone contact's number, so he is found by
        // phone; Carl is found by the contact's mail, and Dan's number is in no contact, so he is
        // never listed.
        val bob = user("Bob", "+33612345679")
        user("Carl")
        user("Dan", "+33612345670")
        val ann = user("Ann")
        signIn("ann@x.io")
        grantContacts()
        groups { a ->
            waitUntil { server.socketCount(ann) == 1 }
            val v = overlay(a, R.id.buttonCreateGroup, "CREATE_GROUP")
            // Runs the main-thread tasks due in the next 600 ms, so work the overlay posts with a
            // delay has run before its list is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            val contacts = v.findViewById<RecyclerView>(R.id.contactsRecyclerView)
            // Sorted so the check does not depend on the order of the list.
            waitUntil { texts(contacts, R.id.contactNameTextView).sorted() == listOf("Bob", "Carl") }
            val name = v.findViewById<EditText>(R.id.editGroupName)
            // The name field opens filled with a proposed name; it is cleared to reach the
            // empty-name error.
            assertTrue(name.text.contains(" "))
            name.setText("")
            v.findViewById<View>(R.id.buttonCreate).performClick()
            // With no name the empty-name message comes first; with a name but no member chosen
            // the select-users message follows.
            assertEquals(a.getString(R.string.group_name_empty), latestToastText())
            name.setText("Riders")
            v.findViewById<View>(R.id.buttonCreate).performClick()
            assertEquals(a.getString(R.string.group_select_users), latestToastText())
            // Selecting Bob makes him the only chosen member.
            rowOf(contacts, R.id.contactNameTextView, "Bob").performClick()
            v.findViewById<View>(R.id.groupIcon).performClick()
            pickImage(a)
            // The presenter is built lazily in a private delegate, read through lazyOf to wait for
            // the picked image before pressing create, so the new group carries it.
            val presenter = lazyOf(a.supportFragmentManager.findFragmentByTag("CREATE_GROUP")!!, "presenter") as CreateGroupPresenter
            waitUntil { presenter.groupImage.value != null }
            v.findViewById<View>(R.id.buttonCreate).performClick()
            waitUntil { latestToastText() == a.getString(R.string.group_created, "Riders") }
            // single also proves Ann has exactly one group on the server.
            val made = server.groupsOf(ann).single()
            assertEquals("Riders", made.name)
            // The owner is a member along with the chosen friend.
            assertEquals(setOf(ann, bob), made.members)
            assertNotNull(made.imageId)
            // Creating closes the overlay and the list reloads with the new group.
            waitUntil { a.supportFragmentManager.findFragmentByTag("CREATE_GROUP") == null }
            waitUntil { rows(a) == listOf("Riders", "Create group") }
            // a sync that fails keeps the friends found, and doesn't reach the closed screen
            server.shutdown()
            // The test observer skips the first value it receives; the check below expects exactly
            // one more.
            val seen = Shared.contactsFound.skip(1).test()
            assertEquals(listOf<Throwable>(), rxErrors {
                // Syncs against the stopped server while the create overlay is already closed;
                // rxErrors collects anything left unhandled.
                Shared.syncContacts(a, true)
                // Blocks until a value arrives, then the main looper runs whatever was posted
                // towards the gone overlay.
                seen.awaitCount(1)
                shadowOf(Looper.getMainLooper()).idle()
            })
            // The friends found earlier survive the failed sync.
            assertEquals(listOf("Bob", "Carl"), seen.values().single().map { it.firstName }.sorted())
        }
    }

    @Test
    fun longPressPopupCallsOrEditsTheGroup() {
        val ann = user("Ann")
        val trip = group("Ann", "Trip")
        signIn("ann@x.io")
        groups { a ->
            waitUntil { rows(a).first() == "Trip" }
            // The call button starts GroupActivity asking to join the group's call, with Trip
            // selected in Shared.
            longPress(a, "Trip", R.id.btnPopupCall)
            val call = shadowOf(a).nextStartedActivity
            assertEquals(GroupActivity::class.java.name, call.component!!.className)
            assertTrue(call.getBooleanExtra(GroupActivity.isJoinCall, false))
            assertEquals(trip, Shared.selectedGroup!!.id)
            longPress(a, "Trip", R.id.btnPopupEdit)
            // The edit button opens the same activity without joining; the default true makes a
            // missing extra fail the check.
            assertFalse(shadowOf(a).nextStartedActivity.getBooleanExtra(GroupActivity.isJoinCall, true))
        }
    }

    @Test
    fun deletesOwnGroupsAndLeavesOthers() {
        val ann = user("Ann")
        user("Bob")
        val mine = group("Ann", "Mine")
        val bobs = group("Bob", "Bobs", ann)
        signIn("ann@x.io")
        groups { a ->
            waitUntil { rows(a).size == 3 && server.socketCount(ann) == 1 }
            // Ann owns Mine, so delete removes the group from the server.
            longPress(a, "Mine", R.id.btnPopupDelete)
            waitUntil { latestToastText() == a.getString(R.string.group_removed) }
            assertTrue(server.groupsOf(ann).none { it.id == mine })
            waitUntil { rows(a) == listOf("Bobs", "Create group") }
            // Bobs belongs to Bob, so the same button only takes Ann out of it.
            longPress(a, "Bobs", R.id.btnPopupDelete)
            waitUntil { server.groupsOf(ann).isEmpty() }
            waitUntil { a.findViewById<View>(R.id.swipeRefreshLayout).visibility == View.GONE } // no group left: the list hides
            // The group lives on for its owner with its name unchanged.
            assertEquals("Bobs", server.groupsOf(server.user("bob@x.io")!!.id).single { it.id == bobs }.name)
        }
    }

    @Test
    fun sharesTheAppOrAGroup() {
        val ann = user("Ann")
        group("Ann", "Trip")
        signIn("ann@x.io")
        lateinit var banner: View
        groups { a ->
            banner = a.findViewById(R.id.layoutNoInternet)
            // The banner must be hidden here, the state the last check of this test compares
            // against.
            waitUntil { server.socketCount(ann) == 1 && banner.visibility == View.GONE }
            waitUntil { rows(a).first() == "Trip" }
            // Sharing the app puts an empty prefix into the share_app text.
            a.findViewById<View>(R.id.buttonShareApp).performClick()
            waitUntil { shadowOf(a).peekNextStartedActivity() != null }
            assertEquals(a.getString(R.string.share_app, "", IntercomSDK.shareAppUrl), sharedText(a))
            // The shared link points at the server replacement's address.
            assertTrue(IntercomSDK.shareAppUrl.startsWith(server.baseUrl))
            longPress(a, "Trip", R.id.btnPopupShare)
            // A group's share puts its quoted name and a space before the same link.
            assertEquals(a.getString(R.string.share_app, "\"Trip\" ", IntercomSDK.shareAppUrl), sharedText(a))
        }
        // the closed screen no longer follows the connection
        Shared.userSession!!.connectionInfo.onNext(ConnectionState.DISCONNECTED)
        // Gives the disconnect time to be delivered off the main thread, then runs anything posted
        // to the main looper; the closed screen's banner must still be hidden.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun editsTheProfile() {
        val ann = user("Ann", "+33612345678")
        signIn("ann@x.io")
        groups { a ->
            val v = overlay(a, R.id.contactImageView, "USER_PROFILE")
            // The email field shows the signed-in account.
            assertEquals("ann@x.io", v.findViewById<EditText>(R.id.editTextUserEmail).text.toString())
            v.findViewById<EditText>(R.id.editTextUserName).setText("Anna")
            val phone = v.findViewById<EditText>(R.id.phoneNumberText)
            phone.setText("12")
            v.findViewById<View>(R.id.buttonUpdate).performClick()
            // Two digits are not a valid number, so update stops with this toast.
            assertEquals(a.getString(R.string.invalid_phone_number), latestToastText())
            // The spaced form is accepted and stored without spaces, as +33699887766 below.
            phone.setText("+33 6 99 88 77 66")
            v.findViewById<View>(R.id.userIcon).performClick()
            pickImage(a)
            val presenter = lazyOf(a.supportFragmentManager.findFragmentByTag("USER_PROFILE")!!, "presenter") as UserProfilePresenter
            // Waits until the picked image is loaded in the presenter, so the update uploads it.
            waitUntil { presenter.newImage.value != null }
            v.findViewById<View>(R.id.buttonUpdate).performClick()
            waitUntil { latestToastText() == a.getString(R.string.info_updated) }
            val me = server.user(ann)!!
            assertEquals("Anna", me.firstName)
            assertEquals("+33699887766", me.phone)
            assertNotNull(me.imageId)
            // the screen left before the answer comes
            assertEquals(listOf<Throwable>(), rxErrors {
                // Renames back, presses update and leaves the overlay at once, so the answer
                // arrives after the overlay is gone; the wait ends when the session's profile has
                // the name and the fragment is removed.
                v.findViewById<EditText>(R.id.editTextUserName).setText("Ann")
                v.findViewById<View>(R.id.buttonUpdate).performClick()
                a.onBackPressed()
                waitUntil { Shared.userSession!!.profile.firstName == "Ann" && a.supportFragmentManager.findFragmentByTag("USER_PROFILE") == null }
                // Runs the posted callbacks so any error they raise is collected.
                shadowOf(Looper.getMainLooper()).idle()
            })
        }
    }

    @Test
    fun signsOutBySliding() {
        user("Ann")
        signIn("ann@x.io")
        // rxErrors covers the whole life of the screen, so errors raised after the activity closes
        // are counted too.
        val crashes = rxErrors { groups { a ->
            // Settings opened and closed first: the devices dropped on sign-out must not crash its gone view
            overlay(a, R.id.buttonSettings, "APP_SETTINGS")
            a.onBackPressed()
            waitUntil { a.supportFragmentManager.findFragmentByTag("APP_SETTINGS") == null }
            val slider = overlay(a, R.id.contactImageView, "USER_PROFILE").findViewById<SlideToActView>(R.id.buttonLogout)
            // The slide is completed by calling the slider's listener directly rather than
            // dragging it.
            slider.onSlideCompleteListener!!.onSlideComplete(slider)
            shadowOf(Looper.getMainLooper()).idle()
            // Sign-out returns to the session screen.
            assertEquals(SessionActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
            assertNull(Shared.userSession)
            // A later automatic sign-in must fail with one error, so sign-out left the SDK unable
            // to sign back in.
            assertTrue(Shared.intercomSDK.tryAutoLogin().test().await().errorCount() == 1)
        } }
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun aPushOpensItsGroupOnceListed() {
        val ann = user("Ann")
        val trip = group("Ann", "Trip")
        signIn("ann@x.io")
        // The message names a group id 50 past Trip's, one absent from Ann's list.
        val unknown = Notification("message_group", Message(1, trip + 50, "hi", ann, Date()))
        Shared.pushNotification = unknown
        groups { a ->
            waitUntil { rows(a).first() == "Trip" }
            // An unmatched push opens nothing and stays pending in Shared.
            assertNull(shadowOf(a).nextStartedActivity)
            assertEquals(unknown, Shared.pushNotification)
        }
        // A message for Trip opens it without joining its call and is cleared once handled.
        Shared.pushNotification = Notification("message_group", Message(1, trip, "hi", ann, Date()))
        groups { a ->
            waitUntil { shadowOf(a).peekNextStartedActivity() != null }
            val open = shadowOf(a).nextStartedActivity
            assertEquals(GroupActivity::class.java.name, open.component!!.className)
            assertFalse(open.getBooleanExtra(GroupActivity.isJoinCall, true))
            assertEquals(trip, Shared.selectedGroup!!.id)
            assertNull(Shared.pushNotification)
        }
        // A call_started push carries the group itself, here the one the previous launch selected,
        // and opens it joining the call.
        Shared.pushNotification = Notification("call_started", Shared.selectedGroup!!)
        groups { a ->
            waitUntil { shadowOf(a).peekNextStartedActivity() != null }
            assertTrue(shadowOf(a).nextStartedActivity.getBooleanExtra(GroupActivity.isJoinCall, false))
            assertNull(Shared.pushNotification)
        }
    }

    @Test
    fun aRecycledRowDropsThePreviousRowsPictureLoad() {
        val parent = FrameLayout(ApplicationProvider.getApplicationContext())
        // Glide keeps a view's pending image request under this tag id.
        val load = com.bumptech.glide.R.id.glide_custom_view_target_tag
        val row = ItemViewHolder.instantiate(parent) as ItemViewHolder
        // The first binding starts loading a picture from the server; the second has no picture
        // URL and must drop that request from the icon view.
        row.groupInfo = Group(1, "A", server.baseUrl + "a.jpg", 1, listOf())
        row.groupInfo = Group(2, "B", "", 1, listOf())
        assertNull(row.itemView.findViewById<View>(R.id.itemIcon).getTag(load))
        // Contact rows follow the same rule on their picture view.
        val contact = ContactViewHolder.instantiate(parent) as ContactViewHolder
        contact.userInfo = UserProfile(1, "Bob", "", "", "", server.baseUrl + "b.jpg", listOf(), listOf(), "")
        contact.userInfo = UserProfile(2, "Carl", "", "", "", "", listOf(), listOf(), "")
        assertNull(contact.itemView.findViewById<View>(R.id.contactImageView).getTag(load))
    }

    @Test
    fun contactSelectionKeepsEachMemberOnce() {
        val bob = UserProfile(1, "Bob", "", "", "", "", listOf(), listOf(), "")
        val carl = bob.copy(id = 2, firstName = "Carl")
        val list = ContactsListAdapter()
        list.itemSelected(true, bob)
        // A profile with Bob's id but another name is not added again, and the first one stays in
        // the list.
        list.itemSelected(true, bob.copy(firstName = "Bobby"))
        list.itemSelected(true, carl)
        // A null selection is ignored.
        list.itemSelected(true, null)
        assertEquals(listOf(bob, carl), list.selectedContacts)
        // Unselecting removes Bob and keeps the rest in order.
        list.itemSelected(false, bob)
        assertEquals(listOf(carl), list.selectedContacts)
    }
}
