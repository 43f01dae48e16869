/*
 * Shows one switch for a group's game-link setting, starting from the group held in
 * TransactionDatastore. Each flip posts the display or the hide request. A successful response
 * rewrites the stored group with the new flag through toBuilder.
 */
package com.melvodor.nakamap.activity.chat

import android.os.Bundle
import androidx.appcompat.widget.SwitchCompat
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.APIUtil
import com.melvodor.nakamap.PathRoutedActivity
import com.melvodor.nakamap.R
import com.melvodor.nakamap.net.LobiAPICallback

/**
 * Whether the group's chat shows the button that opens its game.
 */
class ChatGameOpenEditActivity : PathRoutedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lobi_chat_game_open_edit_activity)
        val groupUid = intent.getStringExtra(ChatGroupInfoActivity.EXTRA_GROUP_UID) ?: return finish()
        val switch = findViewById<SwitchCompat>(R.id.lobi_chat_game_open_edit_switch)
        // As the group stored by its chat shows it (the button is shown until it is hidden).
        switch.isChecked = TransactionDatastore.getGroup(groupUid)?.isDisplayGameLink ?: true
        // Attached after the initial isChecked is set, so loading the stored value sends no
        // request.
        switch.setOnCheckedChangeListener { _, checked ->
            val params = HashMap<String, String>()
            APIUtil.setUserToken(params, AccountDatastore.getCurrentUser())
            params["uid"] = groupUid
            // The callback captures checked, so the stored flag matches the request this flip
            // sent.
            val callback = object : LobiAPICallback<APIRes.PostGroupDisplayGameLink>(this) {
                override fun onResponse(response: APIRes.PostGroupDisplayGameLink) {
                    super.onResponse(response)
                    // A group that is not in the store stays out of it; only the server request
                    // takes effect.
                    TransactionDatastore.getGroup(groupUid)?.let {
                        TransactionDatastore.setGroup(it.toBuilder().displayGameLink(checked).build())
                    }
                }
            }
            // checked picks the display endpoint and unchecked the hide endpoint; both share one
            // callback.
            if (checked) API.postGroupDisplayGameLinkDisplay(params, callback) else API.postGroupDisplayGameLinkHide(params, callback)
        }
    }

    override fun initActionBar() {
        super.initActionBar()
        setActionBarTitle(R.string.lobi_chat_game_open_edit_title)
    }
}
