/*
 * Builds an alert dialog showing the group's icon and name, with two spinners. On the positive
 * button, the picked positions index PERIOD_SECONDS and LIMITS, and publish posts the invitation.
 * The request carries the current user's token and the group uid, plus the lifetime and the limit
 * only when they are above 0. On a response, the host activity gets the invitation if it
 * implements Callback, and a second dialog shows the URL with a share button.
 */
package com.melvodor.nakamap.invitation

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.APIUtil
import com.melvodor.libnakamap.value.GroupDetailValue
import com.melvodor.libnakamap.value.groupinvitation.published.PublishedGroupInvitationValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.ImageLoaderView
import com.melvodor.nakamap.net.LobiAPICallback
import com.melvodor.nakamap.utils.ShareUtils

/**
 * Makes a new invite URL for a group, with a lifetime and a limit on how many may join by it,
 * then offers to share it. A host activity implementing [Callback] is given the new URL.
 */
class PublishGroupInvitationDialogFragment : AppCompatDialogFragment() {

    interface Callback {
        fun onGetInvitation(invitation: PublishedGroupInvitationValue)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val view = View.inflate(requireContext(), R.layout.lobi_publish_group_invitation_dialog, null)
        // With a null icon, the image view is left unloaded.
        args.getString(ARG_ICON)?.let { view.findViewById<ImageLoaderView>(R.id.lobi_publish_invitation_group_icon).loadImage(it) }
        view.findViewById<TextView>(R.id.lobi_publish_invitation_group_name).text = args.getString(ARG_NAME)
        val period = view.findViewById<Spinner>(R.id.lobi_publish_invitation_period)
        // Each label array needs as many entries as its table, since the picked position indexes
        // the table directly.
        period.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item,
            resources.getStringArray(R.array.lobi_invite_period_labels))
        val limit = view.findViewById<Spinner>(R.id.lobi_publish_invitation_limit)
        limit.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item,
            resources.getStringArray(R.array.lobi_invite_limit_labels))
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.lobi_invitation_with_invite_url)
            .setView(view)
            .setPositiveButton(R.string.lobi_invite_publish) { _, _ ->
                publish(args.getString(ARG_UID)!!, PERIOD_SECONDS[period.selectedItemPosition], LIMITS[limit.selectedItemPosition])
            }
            .setNegativeButton(R.string.lobi_cancel, null)
            .create()
    }

    /**
     * 0 for either value means no limit, and the parameter is left out.
     */
    private fun publish(groupUid: String, expiresSecAfter: Long, acceptLimit: Int) {
        val activity = requireActivity()
        val params = HashMap<String, String>()
        // The token is taken from the current user when the request is built.
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser())
        params["group_uid"] = groupUid
        if (expiresSecAfter > 0) params["expires_sec_after"] = expiresSecAfter.toString()
        if (acceptLimit > 0) params["accept_limit_number"] = acceptLimit.toString()
        API.postGroupInvitations(params, object : LobiAPICallback<APIRes.PostGroupInvitations>(activity) {
            override fun onResponse(response: APIRes.PostGroupInvitations) {
                super.onResponse(response)
                val invitation = response.invitation
                postToHandler {
                    (activity as? Callback)?.onGetInvitation(invitation)
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.lobi_invitation_with_invite_url)
                        .setMessage(invitation.url)
                        .setPositiveButton(R.string.lobi_share) { _, _ ->
                            ShareUtils.shareToOther(activity, "${activity.getString(R.string.lobi_share_invite_url)} ${invitation.url}", invitation.url)
                        }
                        .setNegativeButton(R.string.lobi_close, null)
                        .show()
                }
            }
        })
    }

    companion object {
        private const val TAG = "PublishGroupInvitationDialogFragment"
        private const val ARG_ICON = "ARG_ICON"
        private const val ARG_IS_PUBLIC = "ARG_IS_PUBLIC"
        private const val ARG_NAME = "ARG_NAME"
        private const val ARG_UID = "ARG_UID"

        /** Lifetimes offered, in the order of R.array.lobi_invite_period_labels; 0 = unlimited. */
        private val PERIOD_SECONDS = longArrayOf(30 * 60, 60 * 60, 6 * 60 * 60, 12 * 60 * 60, 24 * 60 * 60, 7 * 24 * 60 * 60, 0)

        /** Limits offered, in the order of R.array.lobi_invite_limit_labels; 0 = unlimited. */
        private val LIMITS = intArrayOf(0, 1, 5, 10, 25, 50, 100)

        @JvmStatic
        fun showDialog(activity: FragmentActivity, group: GroupDetailValue) {
            // Takes the four shown arguments from the group detail.
            showDialog(activity, group.icon, group.isPublic, group.name, group.uid)
        }

        @JvmStatic
        fun showDialog(activity: FragmentActivity, icon: String?, isPublic: Boolean, name: String, uid: String) {
            val fragmentManager = activity.supportFragmentManager
            // Only one copy shows at a time. A second call while one is showing does nothing.
            if (fragmentManager.findFragmentByTag(TAG) != null) {
                return
            }
            PublishGroupInvitationDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_ICON, icon)
                    putBoolean(ARG_IS_PUBLIC, isPublic)
                    putString(ARG_NAME, name)
                    putString(ARG_UID, uid)
                }
            }.show(fragmentManager, TAG)
        }
    }
}
