/*
 * Drives the groups list screen. It adapts the interactor's group list into RecyclerView rows,
 * with one extra trailing row that starts group creation, and turns toolbar taps and row clicks
 * into GroupsViewState changes or into opening GroupActivity. Each groups emission resets the
 * state to DONE, shows or hides the swipe-refresh container and redraws the list, then consumes a
 * pending push notification. onCreate starts loading, follows profile notifications and tries to
 * restore device connections; onDestroy clears those subscriptions and the interactor's.
 */
package com.tallerel.intercom.groups

import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.tallerel.intercom.IntercomApplication
import com.tallerel.intercom.R
import com.tallerel.intercom.common.TallerelDevices
import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.common.extensions.tap
import com.tallerel.intercom.common.model.DeviceConnectionState
import com.tallerel.intercom.common.uiItems.IntercomAppActivity
import com.tallerel.intercom.common.uiItems.balloon.group.GroupBalloonFactory
import com.tallerel.intercom.common.uiItems.itemView.ItemViewHolder
import com.tallerel.intercom.common.uiItems.notifications.NotificationsPresenter
import com.tallerel.intercom.common.uiItems.toast.ToastInfo
import com.tallerel.intercom.group.GroupActivity
import com.tallerel.intercomsdk.open.model.Group
import com.tallerel.intercomsdk.open.model.Message
import com.tallerel.intercomsdk.open.model.UserProfile
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnIo
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain
import com.tallerel.toolssdk.open.extensions.runOnMainObsOnMain
import com.jakewharton.rxbinding2.view.longClicks
import com.skydoves.balloon.balloon
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class GroupsPresenter(private val view: GroupsActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val tapShareApp: PublishSubject<Unit> = PublishSubject.create()
    val tapAppSettings: PublishSubject<Unit> = PublishSubject.create()
    val tapCreateGroup: PublishSubject<Unit> = PublishSubject.create()
    val tapUserProfile: PublishSubject<Unit> = PublishSubject.create()
    private val groupBalloon by view.balloon<GroupBalloonFactory>()
    /**
     * Holds the current screen state; the tap filters read its latest value, so actions only go
     * through while the screen is idle (DONE) or loading.
     */
    val viewState: BehaviorSubject<GroupsViewState> = BehaviorSubject.create()

    val userProfile: PublishSubject<UserProfile> = PublishSubject.create()

    /**
     * Built lazily, but first touched in init by registerDeviceToken, so its group and call
     * subscriptions start when the presenter is constructed.
     */
    private val interactor: GroupsInteractor by lazy {
        GroupsInteractor().apply {
            groups.runOnIoObsOnMain()
                    .doOnEach {
                        viewState.onNext(GroupsViewState.DONE)
                        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = if ((it.value?.size
                                        ?: 0) > 0) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    }.distinctUntilChanged()
                    .subscribe {
                        notifyDataSetChanged()
                        // Runs only after a changed list arrives, because the push target is
                        // looked up in that list.
                        checkIncomePushMessage()
                    }
            calls.runOnIoObsOnMain()
                    .distinctUntilChanged()
                    .subscribe { notifyDataSetChanged() }
        }
    }

    init {
        // Row identity comes from getItemId, which gives the creation row -1.
        setHasStableIds(true)
        interactor.registerDeviceToken()
        // Toolbar taps are dropped while another state such as USER_PROFILE or CREATE_GROUP is
        // active, so a second tap cannot stack another navigation.
        tapUserProfile
                .runOnIoObsOnIo()
                .filter { viewState.value == GroupsViewState.DONE || viewState.value == GroupsViewState.LOADING }
                .subscribe {
                    viewState.onNext(GroupsViewState.USER_PROFILE)
                }
        tapCreateGroup
                .runOnIoObsOnIo()
                .filter { (viewState.value == GroupsViewState.DONE || viewState.value == GroupsViewState.LOADING) }
                .subscribe {
                    viewState.onNext(GroupsViewState.CREATE_GROUP)
                }
        tapAppSettings
                .runOnIoObsOnIo()
                .filter { viewState.value == GroupsViewState.DONE || viewState.value == GroupsViewState.LOADING }
                .subscribe {
                    viewState.onNext(GroupsViewState.APP_SETTINGS)
                }

        // Observed on main because sharing works with the activity. Errors are swallowed.
        tapShareApp
                .runOnIoObsOnMain()
                .filter { viewState.value == GroupsViewState.DONE || viewState.value == GroupsViewState.LOADING }
                .subscribe({
                    Shared.shareApp(view)
                }, {

                })
    }

    fun reloadData() {
        // LOADING is emitted first, so toolbar taps stay allowed; the next groups emission
        // replaces it with DONE.
        viewState.onNext(GroupsViewState.LOADING)
        interactor.reloadData()
    }

    override fun getItemId(position: Int): Long {
        val group = interactor.item(position)

        // Rows without a group fall back to id -1.
        return group?.id?.toLong() ?: -1
    }

    override fun getItemCount(): Int {
        // For example, three groups give four rows, positions 0 to 2 for groups and 3 for the
        // creation row.
        val size = interactor.groups.value?.size ?: 0
        // One extra item without a group, used to create a new group
        return size + 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder.Factory.instantiate(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val groupInfo = interactor.item(position)

        holder as ItemViewHolder
        holder.groupInfo = groupInfo

        // A row shows as online when any current call belongs to a group with the same id.
        val call = interactor.calls.value?.firstOrNull {
            it.group.id == groupInfo?.id
        }

        holder.online = call != null

        // Long presses act only in DONE, which is stricter than the toolbar taps that also accept
        // LOADING.
        holder.itemView.longClicks()
                .filter { viewState.value == GroupsViewState.DONE }
                .subscribe {
                    // The creation row has no group, so a long press on it starts group creation
                    // instead of opening the popup.
                    if (holder.groupInfo == null) {
                        viewState.onNext(GroupsViewState.CREATE_GROUP)
                        return@subscribe
                    }

                    // The balloon is shown before its content view is read, and the popup buttons
                    // are wired on each long press.
                    groupBalloon.show(holder.itemView)
                    val container = groupBalloon.getContentView()

                    container.findViewById<ImageView>(R.id.avatarImageView)?.apply {
                        setImageDrawable(holder.image)
                    }

                    // Call opens the group and joins its call, the same as a plain tap.
                    container.findViewById<ImageButton>(R.id.btnPopupCall)?.run {
                        tap()
                                .subscribe {
                                    groupBalloon.dismiss()
                                    holder.groupInfo?.run { openGroup(this, true) }
                                }
                    }

                    container.findViewById<ImageButton>(R.id.btnPopupShare)?.run {
                        tap()
                                .subscribe {
                                    groupBalloon.dismiss()
                                    // An empty name is passed when the holder has no group.
                                    Shared.shareApp(view, holder.groupInfo?.name
                                            ?: "")
                                }
                    }

                    container.findViewById<ImageButton>(R.id.btnPopupDelete)?.run {
                        tap()
                                .subscribe {
                                    groupBalloon.dismiss()
                                    deleteGroup(holder.groupInfo)
                                }
                    }

                    // Edit opens the group without joining the call.
                    container.findViewById<ImageButton>(R.id.btnPopupEdit)?.run {
                        tap()
                                .subscribe {
                                    groupBalloon.dismiss()
                                    holder.groupInfo?.run { openGroup(this) }
                                }
                    }
                }
        // throttleFirst keeps the first tap in each one-second window. For example, taps at 0 ms
        // and 600 ms open once, and a tap at 1200 ms opens again.
        holder.itemView.tap()
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe {
                    if (holder.groupInfo == null) {
                        viewState.onNext(GroupsViewState.CREATE_GROUP)
                        return@subscribe
                    }
                    holder.groupInfo?.run { openGroup(this, true) }
                }
    }

    private fun checkIncomePushMessage() {
        // A return inside a branch leaves the notification set, either because the cast fails or
        // because the group is not yet listed. The next groups emission then retries it.
        Shared.pushNotification?.apply {
            when (type) {
                "call_started" -> {
                    val group = value as? Group ?: return
                    val groupInfo = interactor.groups.value
                            ?.firstOrNull { it.id == group.id } ?: return
                    openGroup(groupInfo, true)
                }
                "message_group" -> {
                    val message = value as? Message ?: return
                    val groupInfo = interactor.groups.value
                            ?.firstOrNull { it.id == message.groupId } ?: return
                    openGroup(groupInfo)
                }
                else -> {

                }
            }
            // Reached after a handled or unknown type, so each notification is acted on once.
            Shared.pushNotification = null
        }
    }

    private fun openGroup(group: Group, isJoinCall: Boolean = false) {
        // The chosen group is stored in Shared before the activity is started.
        Shared.selectedGroup = group

        // isJoinCall is passed under the GroupActivity.isJoinCall key; it is true for taps, the
        // call button and call_started pushes.
        IntercomAppActivity.instantiate(view, GroupActivity::class.java, GroupActivity.isJoinCall, isJoinCall)

        view.overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay)
    }

    private fun deleteGroup(groupInfo: Group?) {
        // The result is only reported by toast; the list itself changes through the interactor's
        // groups stream.
        interactor.deleteGroup(groupInfo).runOnIoObsOnMain()
                .subscribe({
                    ToastInfo.Success(view.resources.getString(R.string.group_removed)).show(view)
                }, {
                    ToastInfo.Error(view.resources.getString(R.string.group_remove_failed)).show(view)
                })
    }


    /** The session's notifications are followed until the groups screen is destroyed. */
    private val subscriptions = CompositeDisposable()

    fun onDestroy() {
        // clear keeps the composite usable; only the profile notification subscription is added to
        // it.
        subscriptions.clear()
        interactor.onDestroy()
    }

    fun onCreate() {
        reloadData()
        NotificationsPresenter.subscribe(view.applicationContext as IntercomApplication)

        // Only notifications carrying a UserProfile whose id matches the session's own profile are
        // forwarded; everything else is dropped and errors are ignored.
        Shared.userSession?.notification?.runOnIoObsOnIo()
                ?.filter { (it.value as? UserProfile)?.id == Shared.userSession?.profile?.id }
                ?.subscribe({
                    userProfile.onNext(it.value as UserProfile)
                }, {

                })?.let(subscriptions::add)
        // Restoration runs only when neither device connection is up.
        if (!TallerelDevices.eyeRideConnection.isConnected &&
                !TallerelDevices.smartControlConnection.isConnected) {
            TallerelDevices.restoreConnections(view)
                    .runOnMainObsOnMain()
                    .subscribe({ state ->
                        when (state) {
                            DeviceConnectionState.FAILED -> {
                                // A FAILED state shows a toast only when Bluetooth is off; any
                                // other state shows the success toast.
                                if (!TallerelDevices.tallerelSDK.devices.isBluetoothEnabled()) {
                                    ToastInfo.Error(view.resources.getString(R.string.bluetooth_switched_off)).show(view)
                                }
                            }
                            else -> ToastInfo.Success(view.resources.getString(R.string.restore_connection_success)).show(view)
                        }
                    }, {
                        // An error in the stream itself, rather than a FAILED state, shows the
                        // restore-failed toast.
                        ToastInfo.Error(view.resources.getString(R.string.restore_connection_failed)).show(view)
                    })
        }
    }
}
