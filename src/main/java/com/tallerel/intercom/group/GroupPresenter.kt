/*
 * A RecyclerView adapter lists the members of the group in Shared.selectedGroup. It takes the row
 * count from interactor.contacts and the row data from interactor.item. Every emission of contacts
 * rebinds all rows and moves viewState to DONE. Tapping the add-user row opens group settings. If
 * the current user owns the group, tapping another member's row opens a balloon with that member's
 * photo, first name and a delete button, and the delete result is shown as a toast. callGroup and
 * groupSettings start their screens from the hosting activity.
 */
package com.tallerel.intercom.group

import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tallerel.intercom.R
import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.common.extensions.tap
import com.tallerel.intercom.common.uiItems.IntercomAppActivity
import com.tallerel.intercom.common.uiItems.balloon.profile.UserBalloonFactory
import com.tallerel.intercom.common.uiItems.contactView.addUserProfile
import com.tallerel.intercom.common.uiItems.itemView.ItemViewHolder
import com.tallerel.intercom.common.uiItems.toast.ToastInfo
import com.tallerel.intercom.group.modules.call.GroupJitsiMeetCall
import com.tallerel.intercom.group.modules.changes.GroupChanges
import com.tallerel.intercomsdk.open.model.UserProfile
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain
import com.skydoves.balloon.balloon
import com.skydoves.balloon.Balloon
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.subjects.BehaviorSubject

/**
 * @exclude
 */
internal class GroupPresenter(private val view: IntercomAppActivity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Built lazily on first tap from UserBalloonFactory.
     */
    private val userBalloon: Balloon by view.balloon(UserBalloonFactory::class)
    private val interactor = GroupInteractor()

    /**
     * Being a BehaviorSubject, it replays the latest state, so a screen that subscribes late still
     * gets LOADING or DONE at once.
     */
    val viewState = BehaviorSubject.createDefault(GroupViewState.LOADING)

    /**
     * Re-read from Shared on every access, so it follows later changes of the selected group and
     * gives an empty string when no group is selected.
     */
    val groupName
        get() = Shared.selectedGroup?.name ?: ""

    val groupIcon
        get() = Shared.selectedGroup?.image ?: ""

    init {
        // There are no partial updates: every list emission rebinds all rows, then the screen
        // leaves the loading state.
        interactor.contacts
            .runOnIoObsOnMain()
            .subscribe {
                this.notifyDataSetChanged()
                viewState.onNext(GroupViewState.DONE)
            }
    }

    fun onDestroy() = interactor.onDestroy()

    /**
     * Both states are emitted around a rebind of the list already held. Nothing is fetched again
     * here.
     */
    fun reloadData() {
        viewState.onNext(GroupViewState.LOADING)
        this.notifyDataSetChanged()
        viewState.onNext(GroupViewState.DONE)
    }

    override fun getItemId(position: Int): Long {
        // A position with no item maps to -1, which RecyclerView treats as NO_ID.
        return interactor.item(position)?.id?.toLong() ?: -1
    }

    override fun getItemCount(): Int {
        // Gives 0 while contacts holds no value yet, so the list stays empty until the first load
        // arrives.
        return interactor.contacts.value?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder.Factory.instantiate(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        interactor.item(position)?.let { item ->
            (holder as ItemViewHolder).let { holder ->
                holder.userInfo = item
                // Every member row is bound as offline.
                holder.online = false

                holder.itemView.tap().subscribe {
                    // The placeholder row is recognised only by its id matching addUserProfile,
                    // and it opens group settings whatever the user's role.
                    if (holder.userInfo?.id == addUserProfile.id) groupSettings()
                    else {
                        // Non-owners get no balloon, and neither does an owner tapping their own
                        // row, so nobody can delete themselves here.
                        if (!interactor.isGroupOwner()) return@subscribe
                        if (holder.userInfo?.id == Shared.userSession?.profile?.id) return@subscribe
                        userBalloon.show(holder.itemView)
                        // Each view lookup is nullable, so a balloon layout that lacks one of
                        // these views just skips that part.
                        userBalloon.getContentView().let { contentView ->
                            contentView.findViewById<CircleImageView>(R.id.profile_image)
                                ?.let { profileImage -> profileImage.setImageDrawable(holder.image) }
                            contentView.findViewById<TextView>(R.id.userName)
                                ?.let { userName -> userName.text = holder.userInfo?.firstName }
                            contentView.findViewById<ImageButton>(R.id.btnPopupDelete)
                                ?.let { btnPopupDelete ->

                                    btnPopupDelete.tap().subscribe {
                                        // The balloon closes before the delete request starts, so
                                        // it is not left open over a row that may disappear.
                                        userBalloon.dismiss()
                                        deleteUser(holder.userInfo)
                                    }

                                }
                        }
                    }
                }

            }
        }
    }

    fun callGroup() = GroupJitsiMeetCall.callGroup(view)

    fun groupSettings() = IntercomAppActivity.instantiate(view, GroupChanges::class.java)

    private fun deleteUser(userInfo: UserProfile?) {
        // A row with no user data does nothing.
        userInfo?.let {
            interactor.deleteUser(it)
                .runOnIoObsOnMain()
                .subscribe({
                    // The members list may already hold the reloaded group, so every row is rebound.
                    this.notifyDataSetChanged()
                    val success = view.resources.getString(R.string.user_removed)
                    ToastInfo.Success(success).show(view)
                }, {
                    // A failed removal only shows an error toast and leaves the list as it was.
                    val error = view.resources.getString(R.string.user_remove_failed)
                    ToastInfo.Error(error).show(view)
                })
        }
    }

}
