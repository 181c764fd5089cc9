/*
 * Reuses the group-creation layout to edit an existing group. It relabels the title and button,
 * fills the name field from the presenter, and sends the edited name to the presenter's
 * updateGroup when the button is tapped. The contact list, pull-to-refresh and the
 * contacts-permission request are wired only when the presenter reports group ownership. Two
 * presenter streams drive the view: contactsViewState feeds updateUI, which toggles the list, the
 * button and the refresh spinner, and newImage shows a picked icon. The presenter is created
 * lazily, and its first use is filling the name field in onCreate.
 */
package com.tallerel.intercom.group.modules.changes

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.tallerel.intercom.R
import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.common.extensions.hideKeyboard
import com.tallerel.intercom.common.extensions.tap
import com.tallerel.intercom.common.uiItems.IntercomAppActivity
import com.tallerel.intercom.common.uiItems.contactsList.ContactsListViewState
import com.tallerel.intercom.common.uiItems.lineSpacing.LineSpacingItemDecoration
import com.tallerel.intercom.common.uiItems.toast.ToastInfo
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain
import com.jakewharton.rxbinding2.view.clicks
import com.qingmei2.rximagepicker.core.RxImagePicker
import de.hdodenhof.circleimageview.CircleImageView
import timber.log.Timber

class GroupChanges : IntercomAppActivity(true, R.layout.fragment_create_group) {

    private val defaultImagePicker by lazy { RxImagePicker.create() }

    /**
     * Building the presenter also subscribes updateUI to contactsViewState, so state updates start
     * the first time the presenter is touched.
     */
    internal val presenter: GroupChangesPresenter by lazy {
        GroupChangesPresenter(this).apply {
            contactsViewState.runOnIoObsOnMain().subscribe {
                updateUI(it)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<TextView>(R.id.textViewCreateGroup).text = resources.getString(R.string.group_update)

        findViewById<CircleImageView>(R.id.groupIcon).tap().subscribe({
            openGallery()
        }, {})

        findViewById<EditText>(R.id.editGroupName).setText(presenter.getGroupName())

        (findViewById<Button>(R.id.buttonCreate)).text = resources.getString(R.string.update)

        findViewById<Button>(R.id.buttonCreate).tap().subscribe{
            // The button stays disabled while the update runs, so repeated taps cannot send the
            // request twice. Both outcomes re-enable it, and only success closes the screen.
            findViewById<Button>(R.id.buttonCreate).isEnabled = false
            presenter.updateGroup(findViewById<EditText>(R.id.editGroupName).text.toString())
                .runOnIoObsOnMain()
                .subscribe({
                    findViewById<Button>(R.id.buttonCreate).isEnabled = true
                    ToastInfo.Success(resources.getString(R.string.group_updated)).show(this)
                    finish()
                }, {
                    findViewById<Button>(R.id.buttonCreate).isEnabled = true
                    ToastInfo.Error(resources.getString(R.string.group_update_failed)).show(this)
                })
        }

        // For non-owners the list gets no adapter, no refresh listener and no permission request,
        // and their list section is hidden further down.
        if (presenter.isGroupOwner()) {
            findViewById<RecyclerView>(R.id.contactsRecyclerView).adapter = presenter
            // Converts 8 dp to pixels for the gap between rows. For example, a density of 2.75
            // gives 8 × 2.75 = 22 px.
            val space = (8 * resources.displayMetrics.density).toInt()
            findViewById<RecyclerView>(R.id.contactsRecyclerView).addItemDecoration(LineSpacingItemDecoration(space))

            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.setOnRefreshListener { presenter.reloadData(this, true) }

            // The screen closes if contacts permission is refused or the request fails. The first
            // load, with false, runs only after permission is granted.
            checkContactsPermissions().subscribe({
                if (!it.granted)
                    finish()
                else
                    presenter.reloadData(this, false)
            }, {
                Timber.e("One of permissions deprecated: ${it.message ?: ""}")
                finish()
            })
        }

        // close on a tap outside the form, hide the keyboard on a tap inside it
        findViewById<ConstraintLayout>(R.id.topConstraintLayout).tap().subscribe {
            finish()
        }
        findViewById<ConstraintLayout>(R.id.createGroupConstraintLayout).clicks().subscribe {
            this.hideKeyboard()
        }

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isVisible = presenter.isGroupOwner()
        findViewById<TextView>(R.id.textViewSelectMembers)?.isVisible = presenter.isGroupOwner()

        presenter.newImage.runOnIoObsOnMain().subscribe {

            if (it != null)
                Glide.with(this).load(it).into(findViewById(R.id.groupIcon))
        }
    }

    /**
     * Only the first picked result is used. If the picker completes without one, singleOrError
     * emits an error, and the empty handler ignores it.
     */
    private fun openGallery() {
        defaultImagePicker
            .openGallery(this)
            .take(1)
            .singleOrError()
            .subscribe({
                presenter.imageSelected(it.uri)
            }, {

            })
    }

    override fun onResume() {
        super.onResume()

        // Each resume first resets the icon to the placeholder. It then prefers a newly picked
        // image over the group's stored image, and a failed load of the stored image falls back to
        // the placeholder.
        findViewById<CircleImageView>(R.id.groupIcon).setImageResource(R.drawable.ic_group_background)

        if (presenter.newImage.value != null)
            Glide.with(this).load(presenter.newImage.value).into(findViewById(R.id.groupIcon))
        else if (presenter.getGroupIcon().isNotEmpty())
            Glide.with(this)
                .load(Shared.selectedGroup?.image ?: "")
                .error(R.drawable.ic_group_background)
                .into(findViewById(R.id.groupIcon))
    }

    /**
     * The list and the button are enabled only in the DONE state. In every other state the spinner
     * shows, because isRefreshing is read back as the inverse of the list's enabled flag.
     */
    internal fun updateUI(state: ContactsListViewState) {

        findViewById<RecyclerView>(R.id.contactsRecyclerView)?.isEnabled = state == ContactsListViewState.DONE
        findViewById<Button>(R.id.buttonCreate)?.isEnabled = state == ContactsListViewState.DONE

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing =
                !findViewById<RecyclerView>(R.id.contactsRecyclerView).isEnabled
    }
}
