/*
 * Screen for the selected group, built around a GroupPresenter that is both the members list
 * adapter and the source of loading state. The activity mirrors that state in the list's enabled
 * flag and the refresh spinner. Taps on the header, group icon and call button, and
 * swipe-to-refresh, are forwarded to the presenter. Each resume redraws the name and icon and
 * reloads the data. Leaving through back clears the shared selected group and its handle.
 */
package com.tallerel.intercom.group

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.tallerel.intercom.R
import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.common.extensions.tap
import com.tallerel.intercom.common.uiItems.IntercomAppActivity
import com.tallerel.intercom.common.uiItems.gridSpacing.GridSpacingItemDecoration
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain
import de.hdodenhof.circleimageview.CircleImageView

class GroupActivity : IntercomAppActivity(true, R.layout.activity_group) {
    companion object {
        const val isJoinCall = "isJoinCall"
    }

    /**
     * Created lazily, on its first use in onCreate, and subscribed to viewState at that point so
     * that every later state change updates the views.
     */
    private val presenter by lazy {
        GroupPresenter(this).apply {
            viewState.runOnIoObsOnMain().subscribe {
                // The list is enabled only in the DONE state, and the spinner shows exactly when
                // the list is disabled, so every other state counts as refreshing.
                findViewById<RecyclerView>(R.id.contactsRecyclerView).isEnabled = it == GroupViewState.DONE
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = !findViewById<RecyclerView>(R.id.contactsRecyclerView).isEnabled
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<ConstraintLayout>(R.id.topConstraintLayout).tap().subscribe { onBackPressed() }
        findViewById<CircleImageView>(R.id.groupIcon).tap().subscribe { presenter.groupSettings() }
        findViewById<Button>(R.id.buttonCallGroup).tap().subscribe { presenter.callGroup() }

        findViewById<RecyclerView>(R.id.contactsRecyclerView).adapter = presenter
        findViewById<RecyclerView>(R.id.contactsRecyclerView).adapter?.notifyDataSetChanged()
        // Converts 25 dp to pixels, for example 25 * 3.0 = 75 px on a density-3.0 screen, with
        // toInt dropping any fraction.
        val spacingInPixels = (25 * resources.displayMetrics.density).toInt()
        findViewById<RecyclerView>(R.id.contactsRecyclerView).addItemDecoration(GridSpacingItemDecoration(spacingInPixels))

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            presenter.reloadData()
        }

        // With no extras the comparison meets null, and an absent key gives false, so a call
        // starts on opening only when the caller set the flag to true.
        if (intent.extras?.getBoolean(isJoinCall) == true) {
            presenter.callGroup()
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<TextView>(R.id.textGroupName).text = presenter.groupName
        // The placeholder is set first, so a group without an icon still shows it.
        findViewById<CircleImageView>(R.id.groupIcon).setImageResource(R.drawable.ic_group_background)
        if (presenter.groupIcon.isNotEmpty()) {
            // Glide's error drawable keeps the placeholder when the image fails to load.
            Glide.with(this).load(Shared.selectedGroup?.image ?: "").error(R.drawable.ic_group_background).into(findViewById<CircleImageView>(R.id.groupIcon))
        }
        presenter.reloadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Cleared so the next group screen does not start with this selection.
        Shared.selectedGroup = null
        Shared.selectedGroupIO = null
        overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom)
    }
}
