/*
 * Runs the groups list screen and opens settings, profile and create-group fragments over it,
 * driven by a view-state stream from GroupsPresenter. The presenter is created on its first use in
 * onCreate. It also serves as the RecyclerView adapter and receives the header taps. Each state it
 * emits reaches updateUI on the main thread, which sets the list and refresh spinner and adds or
 * re-shows the fragment tagged with that state's name. Leaving a fragment removes all tagged
 * fragments and pushes a new state. onPostCreate starts services and follows the connection state,
 * and onDestroy tears both down.
 */
package com.tallerel.intercom.groups

import android.app.ActivityManager
import android.os.Bundle
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.bumptech.glide.Glide
import com.tallerel.intercom.R
import com.tallerel.intercom.common.TallerelDevices
import com.tallerel.intercom.common.Shared
import com.tallerel.intercom.common.extensions.setCustomAnimations
import com.tallerel.intercom.common.extensions.tap
import com.tallerel.intercom.common.uiItems.IntercomAppActivity
import com.tallerel.intercom.common.uiItems.gridSpacing.GridSpacingItemDecoration
import com.tallerel.intercom.groups.GroupsViewState.*
import com.tallerel.intercom.groups.modules.GroupsFragmentIO
import com.tallerel.intercom.groups.modules.createGroup.CreateGroupFragment
import com.tallerel.intercom.groups.modules.settings.SettingsFragment
import com.tallerel.intercom.groups.modules.userProfile.UserProfileFragment
import com.tallerel.intercomsdk.open.model.ConnectionState
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain
import com.jakewharton.rxbinding2.view.clicks
import io.reactivex.disposables.Disposable
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import timber.log.Timber

class GroupsActivity :
    IntercomAppActivity(false, R.layout.activity_groups) {

    private val groupsRecyclerView get() = findViewById<RecyclerView>(R.id.groupsRecyclerView)
    private val swipeRefreshLayout get() = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
    private val contactImageView get() = findViewById<ImageView>(R.id.contactImageView)
    private val buttonSettings get() = findViewById<View>(R.id.buttonSettings)
    private val buttonShareApp get() = findViewById<View>(R.id.buttonShareApp)
    private val buttonCreateGroup get() = findViewById<View>(R.id.buttonCreateGroup)
    private val layoutCreateGroup get() = findViewById<View>(R.id.layoutCreateGroup)
    private val layoutNoInternet get() = findViewById<View>(R.id.layoutNoInternet)

    /**
     * The viewState subscription is made once, when the lazy block first runs, and
     * distinctUntilChanged drops repeated states so the same fragment transaction is not run twice
     * in a row.
     */
    private val presenter: GroupsPresenter by lazy {
        GroupsPresenter(this).also {
            it.viewState
                .runOnIoObsOnMain()
                .distinctUntilChanged()
                .subscribe(::updateUI)
        }
    }

    private fun updateUI(state: GroupsViewState) {
        // The list takes input only in DONE, so it is inert both while loading and while a
        // fragment covers it.
        groupsRecyclerView.isEnabled = state == DONE
        groupsRecyclerView.isClickable = groupsRecyclerView.isEnabled

        swipeRefreshLayout.isRefreshing = state == LOADING

        // Fragments are tagged with the state's toString, so a fragment already added for this
        // state is replaced back in rather than created a second time.
        val fragment = supportFragmentManager.findFragmentByTag(state.toString())
        if (fragment != null) {
            with(supportFragmentManager.beginTransaction()) {
                setCustomAnimations(state)
                replace(R.id.groupsFragmentContainer, fragment, state.toString())
                commit()
            }
            return
        }

        val newFragment = when (state) {
            APP_SETTINGS -> SettingsFragment.instantiate()
            USER_PROFILE -> UserProfileFragment.instantiate()
            CREATE_GROUP -> CreateGroupFragment.instantiate()
            // These states need no fragment, so the method stops after updating the list and
            // spinner.
            DONE, LOADING -> return
        }

        (newFragment as? GroupsFragmentIO)?.onResult?.subscribe {
            onReturnFromFragment(false)
        }

        with(supportFragmentManager.beginTransaction()) {
            setCustomAnimations(state)
            add(R.id.groupsFragmentContainer, newFragment, state.toString())
            commit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.onCreate()

        // Converts 25 dp to pixels: density 2.0 gives 50 px, and density 2.625 gives 65.625,
        // truncated to 65.
        val spacingInPixels = (25 * resources.displayMetrics.density).toInt()
        val gridSpacingItemDecoration = GridSpacingItemDecoration(spacingInPixels)
        groupsRecyclerView.addItemDecoration(gridSpacingItemDecoration)
        groupsRecyclerView.adapter = presenter

        swipeRefreshLayout
            .setOnRefreshListener { presenter.reloadData() }

        contactImageView.tap()
            .subscribe(presenter.tapUserProfile)

        buttonSettings.tap()
            .subscribe(presenter.tapAppSettings)

        buttonShareApp.tap()
            .subscribe(presenter.tapShareApp)

        val buttonCreateGroupSource = buttonCreateGroup.tap()
        val layoutCreateGroupSource = layoutCreateGroup.tap()

        // Tapping either the button or the whole layout sends the same tapCreateGroup event.
        buttonCreateGroupSource
            .mergeWith(layoutCreateGroupSource)
            .subscribe(presenter.tapCreateGroup)

        // The cached session image is shown at once, or an empty string when there is no session
        // or profile. Later profile emissions replace it.
        val userImage = Shared.userSession?.profile?.image ?: ""
        updateUserImage(userImage)
        presenter.userProfile
            .runOnIoObsOnMain()
            .subscribe { updateUserImage(it.image) }

        // Setting a click listener makes the no-internet overlay clickable, so it takes touches
        // instead of passing them to views beneath it.
        layoutNoInternet.clicks()
            .subscribe()
    }

    private fun updateUserImage(image: String) {
        // A profile emission can arrive after destruction, and Glide refuses to start a load for a
        // destroyed activity.
        if (isDestroyed) return
        // The default background is set first, so an empty image keeps it and a failed load falls
        // back to it.
        contactImageView.setImageResource(R.drawable.ic_user_background)
        if (image.isNotEmpty()) {
            Glide.with(this)
                .load(image)
                .error(R.drawable.ic_user_background)
                .into(contactImageView)
        }
    }

    private fun isAppOnForeground(): Boolean {
        val appProcessInfo = ActivityManager.RunningAppProcessInfo()
        // Fills the info with this process's importance, and both foreground and visible count as
        // on screen.
        ActivityManager.getMyMemoryState(appProcessInfo)
        return appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }

    /** The session's connection state is followed until this screen is destroyed. */
    private var connectionInfoSubscription: Disposable? = null

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (isAppOnForeground()) {
            Shared.servicesManager.startIntercomServices(applicationContext)
        }

        // Without a session nothing is followed and the field stays null.
        connectionInfoSubscription = Shared.userSession
            ?.connectionInfo
            ?.runOnIoObsOnMain()
            ?.distinctUntilChanged()
            ?.subscribe {
                val usersOnline = findViewById<View>(R.id.userOnlineInfo)
                when (it) {
                    // Each change to ONLINE reloads the data once. Any other state shows the
                    // no-internet overlay.
                    ConnectionState.ONLINE -> {
                        presenter.reloadData()
                        layoutNoInternet.visibility = View.GONE
                        usersOnline.background =
                            ResourcesCompat.getDrawable(resources, R.drawable.ic_user_online, theme)
                    }
                    else -> {
                        layoutNoInternet.visibility = View.VISIBLE
                        usersOnline.background =
                            ResourcesCompat.getDrawable(resources, R.drawable.ic_user_offline, theme)
                    }
                }
            }

        val config = TallerelDevices.appConfig
        // The background permission is checked only for adaptive volume, and a denial or error is
        // only logged.
        if (config.isAdaptiveVol) {
            checkBackgroundPermission().subscribe(
                { if (!it.granted) Timber.e("One of permissions deprecated") },
                { Timber.e("One of permissions deprecated: ${it.message ?: ""}") }
            )
        }
    }

    override fun onBackPressed() {
        onReturnFromFragment(true)
    }

    private fun onReturnFromFragment(onButton: Boolean) {
        // Removes whichever of the three tagged fragments exist, each with its own state's
        // animation.
        listOf(USER_PROFILE, CREATE_GROUP, APP_SETTINGS)
            .forEach { state ->
                supportFragmentManager
                    .findFragmentByTag(state.toString())
                    ?.let {
                        with(supportFragmentManager.beginTransaction()) {
                            setCustomAnimations(state)
                            remove(it)
                            commit()
                        }
                    }
            }

        // A reload in progress stays LOADING, otherwise the state becomes DONE. If the state is
        // already DONE, distinctUntilChanged drops the repeat, which is harmless because the
        // fragments were removed above.
        presenter.viewState
            .onNext(
                if (presenter.viewState.value == LOADING) LOADING else DONE)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The connection subscription is disposed before services stop, so a late emission cannot
        // reload data or touch views after teardown.
        connectionInfoSubscription?.dispose()
        presenter.onDestroy()
        TallerelDevices.eyeRideConnection.disconnect(false)
        TallerelDevices.smartControlConnection.disconnect(false)
        Shared.servicesManager.stopServices(applicationContext)
    }
}
