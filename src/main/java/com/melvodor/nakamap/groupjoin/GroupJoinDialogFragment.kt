/*
 * Builds a full-screen dialog whose contents all come from a GroupJoinViewModel keyed by the group
 * uid and an optional invitation code. Observers fill in the group header and the publish
 * checkbox. They also set the one action button, whose label and click follow the view model's
 * PositiveButton state. The dialog ends through finish, which reports the outcome once and then
 * dismisses. A join reports true; an error, a back press without a listener, or a successful
 * application send or cancel reports false.
 */
package com.melvodor.nakamap.groupjoin

import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.melvodor.libnakamap.formatter.GroupFormatter
import com.melvodor.libnakamap.value.GroupDetailValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.ImageLoaderView
import com.melvodor.nakamap.model.ApiStatus

/**
 * Asks the user to join a public group, or, in an approval group, to send or cancel a join
 * application. The work is [GroupJoinViewModel]'s; the dialog shows the group and its state.
 * The outcome goes to the [OnGroupJoinCallback] and, when the host activity implements it, to
 * [GroupJoinDialogFragmentListener].
 */
class GroupJoinDialogFragment : AppCompatDialogFragment() {

    /**
     * Told once whether the user is now a member.
     */
    interface OnGroupJoinCallback {
        fun onJoinResult(joined: Boolean)
    }

    interface GroupJoinDialogFragmentListener {
        fun onCheckChatButton(dialog: Dialog)
        fun onJoinSuccess(groupDetailValue: GroupDetailValue?)
        fun onClickBackButton(dialog: Dialog)
    }

    /**
     * Cleared by finish, so any later finish reports nothing.
     */
    private var callback: OnGroupJoinCallback? = null
    private lateinit var viewModel: GroupJoinViewModel

    /**
     * Looked up on each use. It follows the activity the fragment is attached to at that moment,
     * and is null when that activity doesn't implement the interface.
     */
    private val listener: GroupJoinDialogFragmentListener?
        get() = activity as? GroupJoinDialogFragmentListener

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        // A missing group uid fails here with a NullPointerException. The invitation code may be
        // null.
        val groupUid = requireArguments().getString(ARG_GROUP_UID)!!
        // Stored in this fragment's ViewModelStore, so it lasts as long as the fragment does, not
        // just this Dialog object.
        viewModel = ViewModelProvider(this, GroupJoinViewModel.GroupJoinViewModelFactory(
            activity.application, groupUid, requireArguments().getString(ARG_INVITATION_CODE)
        )).get(GroupJoinViewModel::class.java)

        val dialog = Dialog(activity, R.style.lobi_custom_dialog)
        dialog.setContentView(R.layout.lobi_group_join_dialog_fragment)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // With a listener, back is left to it and the dialog stays up until the listener acts.
        // Without one, the dialog closes and reports not joined.
        dialog.findViewById<android.view.View>(R.id.group_join_dialog_fragment_back_area)
            .setOnClickListener { listener?.onClickBackButton(dialog) ?: finish(false) }
        dialog.findViewById<android.view.View>(R.id.group_join_dialog_fragment_check_chat)
            .setOnClickListener { listener?.onCheckChatButton(dialog) }
        // Only the release of the back key is handled. Returning true for it keeps the dialog's
        // own back handling from also cancelling it. Every other key event goes on as usual.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                listener?.onClickBackButton(dialog) ?: finish(false)
                true
            } else {
                false
            }
        }

        val checkBox = dialog.findViewById<CheckBox>(R.id.lobi_group_join_group_checkbox)
        dialog.findViewById<android.view.View>(R.id.lobi_group_join_group_checkbox_container)
            .setOnClickListener { viewModel.toggleIsPublish() }
        val button = dialog.findViewById<TextView>(R.id.lobi_group_join_group_button_join)

        viewModel.group.observe(this, Observer { result ->
            val detail = result?.firstOrNull()?.let { GroupFormatter.convertToGroupDetailValue(it) } ?: return@Observer
            dialog.findViewById<ImageLoaderView>(R.id.lobi_group_join_group_icon).loadImage(detail.icon)
            dialog.findViewById<TextView>(R.id.lobi_group_join_group_name).text = detail.name
            dialog.findViewById<TextView>(R.id.lobi_group_join_group_members).text =
                getString(R.string.lobi_group_join_dialog_text_joined_number_of_people, detail.totalUsers)
            dialog.findViewById<TextView>(R.id.lobi_group_join_group_description).text = detail.description
        })
        // A null value shows as unchecked.
        viewModel.isPublish().observe(this, Observer { checkBox.isChecked = it == true })
        // Each state swaps both the label and the click. Null clears the click but keeps the last
        // label.
        viewModel.positiveButton.observe(this, Observer { positive ->
            when (positive) {
                GroupJoinViewModel.PositiveButton.Join -> {
                    button.setText(R.string.lobi_join_short)
                    button.setOnClickListener { viewModel.join() }
                }
                GroupJoinViewModel.PositiveButton.SendApplication -> {
                    button.setText(R.string.lobi_group_join_send_application)
                    button.setOnClickListener { viewModel.sendApplication() }
                }
                GroupJoinViewModel.PositiveButton.CancelApplication -> {
                    button.setText(R.string.lobi_group_join_cancel_application)
                    button.setOnClickListener { viewModel.cancelApplication() }
                }
                null -> button.setOnClickListener(null)
            }
        })
        // A non-null detail means the join went through. The toast, the listener and a true result
        // follow.
        viewModel.joinedGroupDetailValue.observe(this, Observer { detail ->
            if (detail == null) return@Observer
            Toast.makeText(activity, R.string.lobi_joined_bang, Toast.LENGTH_SHORT).show()
            listener?.onJoinSuccess(detail)
            finish(true)
        })
        viewModel.apiStatus.observe(this, Observer { status ->
            when (status) {
                is ApiStatus.Error -> {
                    // Uses the error's own message, or a generic one when it has none.
                    Toast.makeText(activity, status.message ?: getString(R.string.nakamapapi_something_wrong), Toast.LENGTH_SHORT).show()
                    finish(false)
                }
                // A sent or cancelled application leaves the user outside the group.
                ApiStatus.Success -> if (viewModel.positiveButton.value != GroupJoinViewModel.PositiveButton.Join) {
                    finish(false)
                }
                else -> Unit
            }
        })
        return dialog
    }

    /**
     * dismissAllowingStateLoss lets this run from observers that fire after the activity has saved
     * its state.
     */
    private fun finish(joined: Boolean) {
        callback?.onJoinResult(joined)
        callback = null
        dismissAllowingStateLoss()
    }

    companion object {
        private const val FRAGMENT_TAG = "GroupJoinDialogFragment"
        private const val ARG_GROUP_UID = "ARG_GROUP_UID"
        private const val ARG_INVITATION_CODE = "ARG_INVITATION_CODE"

        /**
         * Shows the dialog unless one is already shown. The callback is kept in the instance only,
         * so a dialog the system recreates has none.
         */
        @JvmStatic
        @JvmOverloads
        fun showOnce(activity: FragmentActivity, groupUid: String, callback: OnGroupJoinCallback? = null, invitationCode: String? = null) {
            val fragmentManager = activity.supportFragmentManager
            // A second call while the dialog is showing does nothing, and the callback passed with
            // it is dropped.
            if (fragmentManager.findFragmentByTag(FRAGMENT_TAG) != null) {
                return
            }
            val dialog = GroupJoinDialogFragment()
            dialog.arguments = Bundle().apply {
                putString(ARG_GROUP_UID, groupUid)
                putString(ARG_INVITATION_CODE, invitationCode)
            }
            dialog.callback = callback
            dialog.show(fragmentManager, FRAGMENT_TAG)
        }

        @JvmStatic
        fun showOnce(activity: FragmentActivity, group: GroupDetailValue) {
            // Passes neither a callback nor an invitation code.
            showOnce(activity, group.uid)
        }
    }
}
