/*
 * Shows a form where the user writes a message and creates a voice chat thread in a group. The
 * group uid arrives as an intent extra set by the static starter. Tapping the post button reads
 * the text and the shout switch and sends them with the current user's request params. The screen
 * closes once the post succeeds.
 */
package com.melvodor.nakamap.voice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.common.BaseActivity
import com.melvodor.nakamap.components.UIEditText
import com.melvodor.nakamap.net.LobiAPICallback

private const val EXTRA_GROUP_UID = "EXTRA_GROUP_UID"

class VoiceChatPostActivity : BaseActivity() {

    companion object {

        /**
         * Open the screen through this starter, since postChat reads the group uid from the extra
         * it sets.
         */
        @JvmStatic
        fun startVoiceChatPostActivity(context: Context, groupUid: String) {
            val intent = Intent(context, VoiceChatPostActivity::class.java)
            intent.putExtra(EXTRA_GROUP_UID, groupUid)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_voice_chat_post)
        setActionBarTitle(getString(R.string.lobi_voice_chat_post_chat))

        val voiceChatCreate = findViewById<UIEditText>(R.id.activity_simple_chat_post_message)
        voiceChatCreate.movementMethod = ScrollingMovementMethod.getInstance()
        val shoutToggle = findViewById<Switch>(R.id.activity_simple_chat_post_shout_toggle)
        // The switch is made visible here, and its checked state decides whether the post type is
        // shout or normal.
        shoutToggle.visibility = View.VISIBLE
        findViewById<View>(R.id.activity_simple_chat_post_post_chat).setOnClickListener {
            // The text and the switch state are read at tap time, not when the screen is created.
            postChat(voiceChatCreate.text.toString(), shoutToggle.isChecked)
        }
        findViewById<TextView>(R.id.activity_simple_chat_post_post_chat_label).text =
            getString(R.string.lobi_create_voice_chat_thread)
    }

    override fun initActionBar() {
        super.initActionBar()
        // Shows the up arrow, which onOptionsItemSelected handles by finishing the activity.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true

            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun postChat(message: String, isShout: Boolean) {
        // The group uid is read from the starting intent each time a post is made.
        val groupUid = intent.getStringExtra(EXTRA_GROUP_UID)
        val params = DefaultRequestParamsBuilder.of(AccountDatastore.getCurrentUser()).build().apply {
            put("group_uid", groupUid)
            put("message", message)
            put("type", if (isShout) "shout" else "normal")
        }
        API.postVoiceChats(params, object : LobiAPICallback<APIRes.PostVoiceChats>(this) {
            override fun onResponse(response: APIRes.PostVoiceChats) {
                super.onResponse(response)
                // The screen finishes only on success, through postToHandler. On error this
                // callback does not finish, so the screen and the typed text stay.
                postToHandler { finish() }
            }
        })
    }
}
