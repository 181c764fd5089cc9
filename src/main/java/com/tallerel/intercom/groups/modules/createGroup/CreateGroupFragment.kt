/*
 * Shows a form for creating a group: a name field filled with a random two-word name, a contacts
 * list whose adapter is the presenter, and an icon that opens the gallery to pick a group image.
 * The lazy presenter's list state turns the list and create button on or off and drives the
 * refresh spinner. Its image stream loads the chosen picture into the icon. The create button
 * checks the name and the selected contacts before asking the presenter to create the group.
 * Outcomes go out through onResult as true after a successful creation, or false on a top-area
 * tap, a denied contacts permission or a failed permission check.
 */
package com.tallerel.intercom.groups.modules.createGroup

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.tallerel.intercom.R
import com.tallerel.intercom.common.extensions.hideKeyboard
import com.tallerel.intercom.common.extensions.tap
import com.tallerel.intercom.common.uiItems.IntercomAppActivity
import com.tallerel.intercom.common.uiItems.contactsList.ContactsListViewState
import com.tallerel.intercom.common.uiItems.lineSpacing.LineSpacingItemDecoration
import com.tallerel.intercom.common.uiItems.toast.ToastInfo
import com.tallerel.intercom.groups.modules.GroupsFragmentIO
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain
import com.jakewharton.rxbinding2.internal.AnyToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.qingmei2.rximagepicker.core.RxImagePicker
import com.qingmei2.rximagepicker.ui.BasicImagePicker
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.CompositeDisposable
import timber.log.Timber

class CreateGroupFragment : Fragment(), GroupsFragmentIO {

    companion object {

        /**
         * One word from this list and one from secondName form the default name, such as "Cool
         * Riders", giving 8 × 8 = 64 possible names.
         */
        private val firstName = listOf(
            "Best", "Beautiful", "Amazing", "Great", "Cool", "Dirty",
            "Intercom", "TalleRel"
        )
        private val secondName = listOf(
            "Bikers", "Travellers", "Adventurers", "Drivers", "Friends",
            "Dragons", "Captains", "Riders"
        )

        fun instantiate() = CreateGroupFragment()
    }

    /**
     * A PublishSubject keeps no past events, so a listener sees only results emitted after it
     * subscribes.
     */
    override val onResult by lazy { PublishSubject.create<Boolean>() }

    private val defaultImagePicker: BasicImagePicker by lazy {
        RxImagePicker.create()
    }

    /** The presenter's state and image are followed only while this view lives. */
    private val subscriptions = CompositeDisposable()

    /**
     * The state subscription is made once, on first access, which happens in onViewCreated.
     * updateUI uses requireView, so the subscription ends with the view.
     */
    private val presenter: CreateGroupPresenter by lazy {
            CreateGroupPresenter(requireContext())
                    .also {
                        subscriptions.add(it.contactsViewState.runOnIoObsOnMain().subscribe { state ->
                            this@CreateGroupFragment.updateUI(state)
                        })
                    }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_create_group, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This is the first access to presenter, so it creates the presenter and starts the state
        // subscription before the list needs an adapter.
        requireView().findViewById<RecyclerView>(R.id.contactsRecyclerView)?.adapter =
            presenter
        requireView().findViewById<RecyclerView>(R.id.contactsRecyclerView)?.addItemDecoration(
            LineSpacingItemDecoration((8f * resources.displayMetrics.density).toInt())
        )
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                ?.setOnRefreshListener {
                    // The swipe passes true to reloadData, while the first load after the
                    // permission check passes false.
                    context?.let { presenter.reloadData(it, true) }
                }

        requireView().findViewById<EditText>(R.id.editGroupName)?.also {
            it.setText(
                "${firstName.random()} ${secondName.random()}"
            )
        }

        requireView().findViewById<Button>(R.id.buttonCreate)?.also { button ->
            button.tap()?.subscribe {
                // The name is read when the button is tapped, so any edits to the random default
                // are used.
                val groupName =
                    requireView().findViewById<EditText>(R.id.editGroupName)?.text.toString()

                // The name is checked before the contacts, so a form missing both shows only the
                // empty-name error. Only a zero-length string is rejected here; a name of spaces
                // passes.
                if (groupName.isEmpty()) {
                    (activity as? AppCompatActivity)?.also {
                        ToastInfo.Error(resources.getString(R.string.group_name_empty))
                            .show(it)
                    }
                    return@subscribe
                }

                if (presenter.selectedContacts.isEmpty()) {
                    (activity as? AppCompatActivity)?.also {
                        ToastInfo.Error(resources.getString(R.string.group_select_users))
                            .show(it)
                    }
                    return@subscribe
                }

                // onResult emits true only inside the AppCompatActivity block, so no success
                // result goes out when the host is not an AppCompatActivity.
                presenter.onCreate(groupName).runOnIoObsOnMain().subscribe(
                    {
                        (activity as? AppCompatActivity)?.also { appCompatActivity ->
                            ToastInfo.Success(
                                resources.getString(
                                    R.string.group_created,
                                    groupName
                                )
                            ).show(appCompatActivity)
                            onResult.onNext(true)
                        }
                    },
                    {
                        (activity as? AppCompatActivity)?.also {
                            ToastInfo.Error(resources.getString(R.string.group_create_failed))
                                .show(it)
                        }
                    })
            }
        }

        // The empty error handler drops any failure from the tap stream.
        requireView().findViewById<CircleImageView>(R.id.groupIcon)
                .tap().subscribe({ openGallery() }, { })

        // Tapping the top area reports false without creating anything.
        requireView().findViewById<ConstraintLayout>(R.id.topConstraintLayout).tap().subscribe {
            onResult.onNext(false)
        }

        // Taps on the form background hide the soft keyboard; AnyToUnit maps each click event to
        // Unit.
        RxView.clicks(requireView().findViewById<ConstraintLayout>(R.id.createGroupConstraintLayout))
                .map(AnyToUnit)
                .subscribe { activity?.hideKeyboard() }

        subscriptions.add(presenter.groupImage.runOnIoObsOnMain().subscribe {
            // Null images are skipped, so the icon keeps its current picture until an image
            // arrives.
            it?.also {
                Glide.with(this@CreateGroupFragment).load(it)
                    .into(requireView().findViewById<CircleImageView>(R.id.groupIcon))
            }
        })

        // The permission check runs 500 ms later on the main thread. If the fragment has lost its
        // activity by then, the safe call skips the check.
        android.os.Handler(Looper.getMainLooper()).postDelayed({
            (activity as? IntercomAppActivity)?.checkContactsPermissions()?.subscribe({
                // A denied permission ends the flow with false, and contacts are never loaded.
                if (!it.granted) {
                    onResult.onNext(false)
                    return@subscribe
                }
                context?.also { context -> presenter.reloadData(context, false) }

            }, {
                // If the exception has no message, the log line ends with an empty string.
                Timber.e("One of permissions deprecated: ${it.message ?: ""}")
                onResult.onNext(false)
            })
        }, 500)

    }

    private fun openGallery() {
        // take(1) keeps only the first picked image. If the picker completes without one,
        // singleOrError signals an error, which the empty handler ignores.
        defaultImagePicker.openGallery(requireContext())
            .take(1)
            .singleOrError()
            .subscribe({
                presenter.imageSelected(it.uri)

            }, {

            })
    }

    /**
     * The list and create button are enabled only in DONE. Every other state disables them and
     * shows the refresh spinner.
     */
    private fun updateUI(viewState: ContactsListViewState) {
        requireView().findViewById<RecyclerView>(R.id.contactsRecyclerView)?.isEnabled =
            viewState == ContactsListViewState.DONE
        requireView().findViewById<Button>(R.id.buttonCreate)?.isEnabled =
            viewState == ContactsListViewState.DONE
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing =
            viewState != ContactsListViewState.DONE
    }

    override fun onDestroyView() {
        // clear disposes the view-bound subscriptions but leaves the container usable, unlike
        // dispose, which would reject later additions.
        subscriptions.clear()
        super.onDestroyView()
    }
}
