/*
 * A RecyclerView row holder that shows either a group or a user profile as a circular icon with a
 * label, with a special look for the create-group and add-user entries. Callers get a holder from
 * Factory.instantiate, then assign groupInfo or userInfo. Each setter rewrites the text colour,
 * label and icon, so the last one assigned decides what the row shows. The online flag is applied
 * only from its own setter and depends on groupInfo being set first. The image property exposes
 * whatever drawable the icon currently holds.
 */
package com.tallerel.intercom.common.uiItems.itemView

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.tallerel.intercom.R
import com.tallerel.intercom.common.uiItems.contactView.addUserProfile
import com.tallerel.intercomsdk.open.model.Group
import com.tallerel.intercomsdk.open.model.UserProfile

import de.hdodenhof.circleimageview.CircleImageView

class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    companion object Factory {
        /**
         * The return type is RecyclerView.ViewHolder, so callers must cast to ItemViewHolder to
         * reach its properties. The view is inflated unattached, and RecyclerView attaches it
         * itself.
         */
        fun instantiate(parent: ViewGroup?) : RecyclerView.ViewHolder {
            val view = LayoutInflater
                .from(parent?.context)
                .inflate(R.layout.item_view, parent, false)

            return ItemViewHolder(view)
        }
    }

    /**
     * This is read fresh on each access, so it gives the placeholder until Glide delivers the
     * loaded image.
     */
    val image: Drawable?
        get() = itemView
                .findViewById<CircleImageView>(R.id.itemIcon)
                .drawable

    /**
     * A null value is the create-group entry, shown with button-coloured text, the create_group
     * label and the add-new-group icon. A group gets black text, its name and the group
     * background, then its image if one is set.
     */
    var groupInfo: Group? = null
        set(value) {
            field = value

            if(value == null)
                itemView.findViewById<TextView>(R.id.itemText)?.setTextColor(itemView.resources.getColor(R.color.buttonTextColor, null))
            else
                itemView.findViewById<TextView>(R.id.itemText)?.setTextColor(Color.BLACK)

            itemView.findViewById<TextView>(R.id.itemText)?.text = value?.name ?: itemView.resources.getString(R.string.create_group)

            // A load still running for the previous row is cancelled before the placeholder shows.
            Glide.with(itemView).clear(itemView.findViewById<CircleImageView>(R.id.itemIcon))
            itemView.findViewById<CircleImageView>(R.id.itemIcon)
                    .setImageResource(if(value == null) R.drawable.ic_button_addnewgroup_center else R.drawable.ic_group_background)

            // A null or empty image keeps the placeholder. A failed load falls back to the same
            // group background.
            value?.image?.let {
                if (it.isNotEmpty()) {
                    Glide.with(itemView)
                            .load(value.image)
                            .error(R.drawable.ic_group_background)
                            .into(itemView.findViewById<CircleImageView>(R.id.itemIcon))
                }
            }
        }

    /**
     * The add-user entry is detected with ==, so any profile equal to addUserProfile shows the
     * add_new_user label and icon. A null value gives an empty label on the user background. The
     * text is white in every case.
     */
    var userInfo: UserProfile? = null
        set(value) {
            field = value

            itemView.findViewById<TextView>(R.id.itemText)?.setTextColor(Color.WHITE)

            itemView.findViewById<TextView>(R.id.itemText)?.text = if(value == addUserProfile)
                itemView.resources.getString(R.string.add_new_user) else (value?.firstName ?: "")

            // Rows are recycled, so a previous user's pending load is cancelled before the
            // placeholder is set and the new load starts.
            Glide.with(itemView).clear(itemView.findViewById<CircleImageView>(R.id.itemIcon))
            itemView.findViewById<CircleImageView>(R.id.itemIcon)
                    .setImageResource(if(value == addUserProfile) R.drawable.ic_button_addnew_member else R.drawable.ic_user_background)

            value?.image?.let {
                if (it.isNotEmpty()) {
                    Glide.with(itemView)
                            .load(value.image)
                            .error(R.drawable.ic_user_background)
                            .into(itemView.findViewById<CircleImageView>(R.id.itemIcon))
                }
            }
        }

    var online: Boolean = false
        set(value) {
            field = value

            // This reads groupInfo, so set groupInfo before online. With no group (user rows and
            // the create-group entry), the state icon is hidden whatever the value.
            if(groupInfo == null) {
                // The icon is hidden explicitly because a recycled row may still show the online
                // icon from an earlier group.
                itemView.findViewById<ImageView>(R.id.itemState).visibility = View.GONE

            }
            else {
                when (value) {
                    true -> {
                        itemView.findViewById<ImageView>(R.id.itemState).visibility = View.VISIBLE

                        itemView.findViewById<ImageView>(R.id.itemState).setImageResource(R.drawable.ic_group_online)
                    }
                    false -> itemView.findViewById<ImageView>(R.id.itemState).visibility = View.GONE
                }
            }
        }
}
