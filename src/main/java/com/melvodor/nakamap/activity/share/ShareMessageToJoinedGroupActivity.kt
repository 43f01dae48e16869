/*
 * Lets the user pick one of their joined groups and hands a message, passed in the launching
 * intent, to the chat editor for that group. startShareGroupListActivity stores the text under
 * EXTRA_KEY_MESSAGE and starts this screen. onClickGroup reads the text back, checks that a user
 * is logged in, then opens ChatEditActivity and closes itself.
 */
package com.melvodor.nakamap.activity.share

import android.content.Context
import android.content.Intent
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.exception.NakamapException
import com.melvodor.libnakamap.value.GroupDetailValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.chat.ChatEditActivity
import com.melvodor.nakamap.activity.group.selectgroup.SelectJoinedGroupActivity
import timber.log.Timber

class ShareMessageToJoinedGroupActivity : SelectJoinedGroupActivity() {
    override fun initActionBar() {
        super.initActionBar()
        setActionBarTitle(R.string.lobi_select_group)
    }

    override fun onClickGroup(group: GroupDetailValue) {
        val intent = intent
        val message = intent?.getStringExtra(EXTRA_KEY_MESSAGE)
        // If the extra is missing, the tap is only logged and the picker stays open, because it
        // returns without calling finish.
        if (message == null) {
            Timber.e(NakamapException.Error("message is null."))
            return
        }

        val myUid = AccountDatastore.getCurrentUserUid()
        if (myUid == null) {
            Timber.e(NakamapException.Error("required login."))
            return
        }

        ChatEditActivity.startChatEditFromGroupListSelection(this, myUid, group, message)
        finish()
    }

    companion object {
        private const val EXTRA_KEY_MESSAGE = "EXTRA_KEY_MESSAGE"

        @JvmStatic
        fun startShareGroupListActivity(context: Context, message: String) {
            val intent = Intent(context, ShareMessageToJoinedGroupActivity::class.java)
            intent.putExtra(EXTRA_KEY_MESSAGE, message)
            context.startActivity(intent)
        }
    }
}
