/*
 * Gets a ChatGroupInfoViewModel for the group uid in the intent and fills the page from its group
 * and latestApplication LiveData. Rows open further screens through PathRouter, each passing the
 * group uid. Leaving goes through a confirm dialog whose positive click calls API.postGroupPart.
 * After a response, a refresh broadcast is sent and the routed paths above "/" are removed.
 */
package com.melvodor.nakamap.activity.chat

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.formatter.GroupFormatter
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.APIUtil
import com.melvodor.libnakamap.utils.GroupValueUtils
import com.melvodor.libnakamap.utils.NakamapBroadcastManager
import com.melvodor.nakamap.PathRoutedActivity
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.ConfirmDialogFragment
import com.melvodor.nakamap.components.ImageLoaderView
import com.melvodor.nakamap.components.PathRouter
import com.melvodor.nakamap.groupapplicant.GroupApplicantActivity
import com.melvodor.nakamap.net.LobiAPICallback
import android.content.DialogInterface
import android.content.Intent

/**
 * A group's page: its icon, name, memo and member count, and the ways on to its members, photos,
 * settings and join applications; the user can leave the group here.
 */
class ChatGroupInfoActivity : PathRoutedActivity() {

    private lateinit var groupUid: String
    private lateinit var viewModel: ChatGroupInfoViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lobi_chat_group_info_activity)
        // A missing uid closes the screen before the view model or any listener exists.
        groupUid = intent.getStringExtra(EXTRA_GROUP_UID) ?: return finish()
        // The Factory hands the uid to the model; ViewModelProvider keeps one model per activity
        // across configuration changes.
        viewModel = ViewModelProvider(this, ChatGroupInfoViewModel.Factory(groupUid)).get(ChatGroupInfoViewModel::class.java)

        findViewById<View>(R.id.lobi_chat_group_info_members).setOnClickListener { startSubPath("/chat/info/members") }
        findViewById<View>(R.id.lobi_chat_group_info_gallery).setOnClickListener { startSubPath("/gallery") }
        findViewById<View>(R.id.lobi_chat_group_info_settings).setOnClickListener {
            PathRouter.startPath(Bundle().apply {
                // Settings takes its own path and extra key, so it does not go through
                // startSubPath.
                putString("path", ChatGroupSettingsActivity.PATH_GROUP_SETTINGS_FROM_INFO)
                putString(ChatGroupSettingsActivity.EXTRAS_GROUP_UID, groupUid)
            })
        }
        findViewById<View>(R.id.lobi_chat_group_info_applicants).setOnClickListener {
            GroupApplicantActivity.startActivity(this, groupUid)
        }
        findViewById<View>(R.id.lobi_chat_group_info_leave).setOnClickListener {
            // DIALOG_LEAVE comes back as requestCode in onPositiveClick, which tells this dialog
            // apart from others.
            ConfirmDialogFragment.build(this).setId(DIALOG_LEAVE)
                .setMessage(R.string.lobi_chat_group_info_leave_confirm)
                .setPositive(R.string.lobi_chat_group_info_leave)
                .setNegative(R.string.lobi_cancel)
                .show()
        }

        viewModel.group.observe(this, Observer { result ->
            val entity = result?.firstOrNull() ?: return@Observer
            // The views keep what they show when the entity cannot be converted.
            val group = GroupFormatter.convertToGroupValue(entity) ?: return@Observer
            findViewById<ImageLoaderView>(R.id.lobi_chat_group_info_icon).loadImage(group.icon)
            findViewById<TextView>(R.id.lobi_chat_group_info_name).text = group.name
            findViewById<TextView>(R.id.lobi_chat_group_info_description).text = group.info?.description
            findViewById<TextView>(R.id.lobi_chat_group_info_member_count).text =
                getString(R.string.lobi_chat_members_count, group.memberCount)
            val isOwner = GroupValueUtils.isOwner(group, AccountDatastore.getCurrentUser())
            // The applicants row appears only when the current user owns the group and isApproval
            // is set.
            findViewById<View>(R.id.lobi_chat_group_info_applicants).visibility =
                if (isOwner && entity.isApproval) View.VISIBLE else View.GONE
            // Leaving is offered only while isJoined is true.
            findViewById<View>(R.id.lobi_chat_group_info_leave).visibility =
                if (entity.isJoined) View.VISIBLE else View.GONE
            // Runs on every group update that meets the same condition, so each update asks for
            // the latest application again.
            if (isOwner && entity.isApproval) viewModel.loadLatestGroupApplications()
        })
        // A null application or user name clears the latest-applicant text.
        viewModel.latestApplication.observe(this, Observer { application ->
            findViewById<TextView>(R.id.lobi_chat_group_info_latest_applicant).text =
                application?.user?.name ?: ""
        })
    }

    override fun initActionBar() {
        super.initActionBar()
        setActionBarTitle(R.string.lobi_chat_group_info_title)
    }

    private fun startSubPath(path: String) {
        PathRouter.startPath(Bundle().apply {
            putString("path", path)
            // Sub-screens read the uid back under EXTRA_GROUP_UID.
            putString(EXTRA_GROUP_UID, groupUid)
        })
    }

    override fun onPositiveClick(dialog: DialogInterface?, requestCode: Int, extras: Bundle?) {
        // Other request codes go to the base class.
        if (requestCode != DIALOG_LEAVE) {
            super.onPositiveClick(dialog, requestCode, extras)
            return
        }
        val params = HashMap<String, String>()
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser())
        params["uid"] = groupUid
        API.postGroupPart(params, object : LobiAPICallback<APIRes.PostGroupPart>(this) {
            override fun onResponse(response: APIRes.PostGroupPart) {
                super.onResponse(response)
                // Runs only after a response, so the broadcast and the path removal follow the
                // server's handling of the leave, not the tap.
                postToHandler {
                    NakamapBroadcastManager.getInstance(this@ChatGroupInfoActivity)
                        .sendBroadcast(Intent("com.melvodor.nakamap.activity.group.REFRESH_GROUP_LIST"))
                    PathRouter.removePathsGreaterThan("/")
                }
            }
        })
    }

    companion object {
        const val EXTRA_GROUP_UID = "EXTRA_GROUP_UID"
        private const val DIALOG_LEAVE = 60

        @JvmStatic
        fun startActivity(groupUid: String) {
            PathRouter.startPath(Bundle().apply {
                putString("path", "/chat/info")
                putString(EXTRA_GROUP_UID, groupUid)
            })
        }
    }
}
