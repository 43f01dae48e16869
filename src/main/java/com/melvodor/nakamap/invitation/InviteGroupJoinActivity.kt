/*
 * Works out the invitation from the intent extras and closes at once if there is none. Observers
 * on InviteGroupJoinViewModel fill in the group and the inviter, and pick the one action button's
 * label and click. They also show a progress view while a request runs and pass errors to
 * ActivityUtils.handleApiError. When the view model sends a navigate event, the group's chat opens
 * with the settings that event carries. RESULT_OK is then set and the screen closes.
 */
package com.melvodor.nakamap.invitation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.chat.ChatActivity
import com.melvodor.nakamap.activity.common.BaseActivity
import com.melvodor.nakamap.components.ImageLoaderView
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.model.invitation.InvitationId
import com.melvodor.nakamap.utils.ActivityUtils

/**
 * Shows the group an invitation leads to and lets the user open it, join it (private group), or
 * send or cancel a join application (private approval group). The work is
 * [InviteGroupJoinViewModel]'s.
 */
class InviteGroupJoinActivity : BaseActivity() {

    private lateinit var viewModel: InviteGroupJoinViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lobi_invitation_activity)
        // The code wins when both extras are present. For example, an intent with only
        // EXTRA_INVITATION_UID gives InvitationId.Uid.
        val invitationId = intent.getStringExtra(EXTRA_INVITATION_CODE)?.let { InvitationId.Code(it) }
            ?: intent.getStringExtra(EXTRA_INVITATION_UID)?.let { InvitationId.Uid(it) }
        if (invitationId == null) {
            finish()
            // Returns before the view model is built, so no observers are added for a screen that
            // is closing.
            return
        }
        viewModel = ViewModelProvider(this, InviteGroupJoinViewModel.Factory(invitationId))
            .get(InviteGroupJoinViewModel::class.java)

        val button = findViewById<TextView>(R.id.lobi_invitation_positive_button)
        viewModel.invitation.observe(this, Observer { response ->
            val info = response?.info ?: return@Observer
            findViewById<ImageLoaderView>(R.id.lobi_invitation_group_icon).loadImage(info.group.icon)
            findViewById<TextView>(R.id.lobi_invitation_group_name).text = info.group.name
            findViewById<TextView>(R.id.lobi_invitation_group_description).text = info.group.description
            findViewById<TextView>(R.id.lobi_invitation_inviter).text =
                getString(R.string.lobi_invitation_invited_by, info.inviter.name)
        })
        viewModel.positiveButton.observe(this, Observer { positive ->
            button.visibility = if (positive == null) View.GONE else View.VISIBLE
            when (positive) {
                InviteGroupJoinViewModel.PositiveButton.Open -> {
                    button.setText(R.string.lobi_invitation_open_group)
                    button.setOnClickListener { viewModel.openGroup() }
                }
                InviteGroupJoinViewModel.PositiveButton.Accept -> {
                    button.setText(R.string.lobi_join_short)
                    button.setOnClickListener { viewModel.acceptPrivateGroupInvitation() }
                }
                InviteGroupJoinViewModel.PositiveButton.SendApplication -> {
                    button.setText(R.string.lobi_group_join_send_application)
                    button.setOnClickListener { viewModel.sendPrivateGroupApplication() }
                }
                InviteGroupJoinViewModel.PositiveButton.CancelApplication -> {
                    button.setText(R.string.lobi_group_join_cancel_application)
                    button.setOnClickListener { viewModel.cancelPrivateGroupApplication() }
                }
                null -> button.setOnClickListener(null)
            }
        })
        viewModel.apiStatus.observe(this, Observer { status ->
            findViewById<View>(R.id.lobi_invitation_progress).visibility =
                if (status is ApiStatus.Loading) View.VISIBLE else View.GONE
            if (status is ApiStatus.Error) {
                ActivityUtils.handleApiError(this, status)
            }
        })
        viewModel.navigateToGroup.observe(this, Observer { event ->
            event?.getContentIfNotHandled()?.let { navigate ->
                ChatActivity.startChatWithLoadFromServer(this, navigate.groupUid,
                    navigate.shouldShowJoinDialog, navigate.invitationCode)
                // The result matters only to a caller that used
                // startInviteGroupJoinActivityForResult.
                setResult(Activity.RESULT_OK)
                finish()
            }
        })
    }

    override fun initActionBar() {
        super.initActionBar()
        supportActionBarWithAssertNotNull.setDisplayHomeAsUpEnabled(true)
        setActionBarTitle(R.string.lobi_join_by_invite_url)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up button just closes the screen and sets no result.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val EXTRA_INVITATION_CODE = "EXTRA_INVITATION_CODE"
        private const val EXTRA_INVITATION_UID = "EXTRA_INVITATION_UID"

        /**
         * Without a code there is no invitation to show, and the screen closes at once.
         */
        @JvmStatic
        fun startInviteGroupJoinActivity(context: Context) {
            context.startActivity(Intent(context, InviteGroupJoinActivity::class.java))
        }

        @JvmStatic
        fun startInviteGroupJoinActivity(context: Context, inviteCode: String) {
            context.startActivity(Intent(context, InviteGroupJoinActivity::class.java)
                .putExtra(EXTRA_INVITATION_CODE, inviteCode))
        }

        @JvmStatic
        fun startInviteGroupJoinActivityForResult(activity: Activity, inviteCode: String, requestCode: Int) {
            // Puts the same extra as the plain code launcher, but the caller gets RESULT_OK back
            // once the user goes on to the group.
            activity.startActivityForResult(Intent(activity, InviteGroupJoinActivity::class.java)
                .putExtra(EXTRA_INVITATION_CODE, inviteCode), requestCode)
        }

        /**
         * For an invitation the user received in the app, named by its uid.
         */
        @JvmStatic
        fun startInviteGroupJoinActivityByUid(activity: Activity, invitationUid: String) {
            activity.startActivity(Intent(activity, InviteGroupJoinActivity::class.java)
                .putExtra(EXTRA_INVITATION_UID, invitationUid))
        }
    }
}
