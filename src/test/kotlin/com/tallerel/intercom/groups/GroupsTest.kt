package com.tallerel.intercom.groups

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import com.tallerel.intercom.R
import com.tallerel.intercom.ServerTest
import com.tallerel.intercom.http
import com.tallerel.intercom.signIn
import com.tallerel.intercom.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupsTest : ServerTest() {

    private fun rows(a: GroupsActivity): List<String> = a.findViewById<RecyclerView>(R.id.groupsRecyclerView).let { r ->
        (0 until r.childCount).map { r.getChildAt(it).findViewById<TextView>(R.id.itemText).text.toString() }
    }

    private fun online(a: GroupsActivity, row: Int) =
        a.findViewById<RecyclerView>(R.id.groupsRecyclerView).getChildAt(row).findViewById<View>(R.id.itemState).visibility

    @Test
    fun listsGroupsNewestFirstWithCallsAndReloads() {
        val bob = server.createUser("Bob", "bob@x.io", "secret1")
        signIn("Ann", "ann@x.io")
        val old = http("bob@x.io", "POST", "group", "name=Old&users=2").let { Regex("\"id\":(\\d+)").find(it)!!.groupValues[1] }
        http("bob@x.io", "POST", "group", "name=New&users=2")
        http("bob@x.io", "POST", "call", "group_id=$old")
        ActivityScenario.launch(GroupsActivity::class.java).use { s ->
            s.onActivity { a ->
                waitUntil { rows(a) == listOf("New", "Old", "Create group") }
                waitUntil { online(a, 1) == View.VISIBLE }
                assertEquals(View.GONE, online(a, 0))
                waitUntil { a.findViewById<View>(R.id.layoutNoInternet).visibility == View.GONE }
                // a group made by another member arrives as a notification
                http("bob@x.io", "POST", "group", "name=Pushed&users=2")
                waitUntil { rows(a).first() == "Pushed" }
                // one the user made elsewhere comes with a pull to refresh
                http("ann@x.io", "POST", "group", "name=Mine")
                Thread.sleep(300)
                assertEquals("Pushed", rows(a).first())
                val refresh = a.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                refresh.javaClass.getDeclaredField("mListener").apply { isAccessible = true }
                    .let { (it.get(refresh) as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh() }
                waitUntil { rows(a).first() == "Mine" }
                server.shutdown()
                waitUntil { a.findViewById<View>(R.id.layoutNoInternet).visibility == View.VISIBLE }
            }
        }
    }
}
