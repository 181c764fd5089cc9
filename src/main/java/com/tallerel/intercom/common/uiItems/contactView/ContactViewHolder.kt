/*
 * Shows one contact row in a RecyclerView list and reports its selection. Assigning userInfo fills
 * the avatar, name and phone views. Taps on the row or on the checkbox push the checked state into
 * selectedSubject, and its subscription repaints the row background. setSelected sets the checkbox
 * and background directly when binding, and addUserProfile marks a row that hides its phone line
 * and checkbox.
 */
package com.tallerel.intercom.common.uiItems.contactView

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.tallerel.intercom.R
import com.tallerel.intercom.common.extensions.tap
import com.tallerel.intercomsdk.open.model.UserProfile
import com.tallerel.toolssdk.open.extensions.runOnIoObsOnMain

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.subjects.PublishSubject

class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var userInfo: UserProfile? = null
        set(value) {
            // Holders are recycled, so the previous row's load is cancelled and the placeholder is
            // set first. A contact with no image, or one whose load fails, then shows the
            // placeholder instead of the previous row's picture.
            field = value

            Glide.with(itemView).clear(itemView.findViewById<CircleImageView>(R.id.contactImageView))
            (itemView.findViewById(R.id.contactImageView) as CircleImageView?)?.setImageResource(R.drawable.ic_user_background)

            val imageView = itemView.findViewById<CircleImageView>(R.id.contactImageView)
            value?.let {
                // Only a non-empty image URL starts a Glide load; otherwise the placeholder set
                // above stays.
                if (!it.image.isNullOrEmpty()) {
                    Glide.with(itemView)
                        .load(it.image)
                        .error(R.drawable.ic_user_background)
                        .into(imageView)
                }
            }


            // Example: firstName Ana and lastName Ruiz give "Ana Ruiz".
            itemView.findViewById<TextView>(R.id.contactNameTextView)?.text =
                "${value?.firstName} ${value?.lastName}"
            itemView.findViewById<TextView>(R.id.contactMailTextView)?.text =
                value?.phone
            (itemView.findViewById(R.id.contactMailTextView) as TextView?)?.isVisible = value != addUserProfile && value?.phone?.isEmpty() == false

            (itemView.findViewById(R.id.checkSelected) as CheckBox?)?.isVisible = value != addUserProfile
        }

    /**
     * Carries this row's checked state; isSelected exposes it so the adapter can subscribe.
     */
    private val selectedSubject = PublishSubject.create<Boolean>()
    fun isSelected() = selectedSubject

    init {
        // A row tap toggles the checkbox itself and emits the new state, so the whole row acts as
        // the checkbox.
        tap().subscribe {
            (itemView.findViewById(R.id.checkSelected) as CheckBox?)?.let {
                it.isChecked = !it.isChecked
                isSelected().onNext(it.isChecked)
            }
        }

        (itemView.findViewById(R.id.checkSelected) as CheckBox?)?.tap()?.subscribe {
            (itemView.findViewById(R.id.checkSelected) as CheckBox?)?.let {
                isSelected().onNext(it.isChecked)
            }
        }

        // Each emission, from either tap path, repaints the background to match the checked state.
        selectedSubject.runOnIoObsOnMain().subscribe {
            if (it == true) itemView.setBackgroundResource(R.drawable.member_background_selected)
            else itemView.setBackgroundResource(R.drawable.member_background_not_selected)
        }
    }

    fun setSelected(isSelected: Boolean) {
        (itemView.findViewById(R.id.checkSelected) as CheckBox?)?.isChecked = isSelected
        if (isSelected) itemView.setBackgroundResource(R.drawable.member_background_selected)
        else itemView.setBackgroundResource(R.drawable.member_background_not_selected)
    }

    companion object Factory {
        /**
         * Inflates contact_item with attachToRoot false, because RecyclerView attaches holder
         * views itself.
         */
        fun instantiate(parent: ViewGroup?): RecyclerView.ViewHolder {
            return ContactViewHolder(
                LayoutInflater.from(parent?.context)
                    .inflate(R.layout.contact_item, parent, false)
            )
        }
    }
}

/**
 * Fixed profile that userInfo's setter compares against; a row bound to it hides its phone line
 * and selection checkbox.
 */
val addUserProfile = UserProfile(
    -123,
    "Add a New Member",
    "",
    "",
    "",
    "",
    listOf(),
    listOf(), ""
)
