/*
 * Screen for writing a live post to a group. The group uid and whether shouting is allowed arrive
 * as intent extras set by startLiveChatPostActivity. The post button sends the typed text and the
 * toggle state through postChat, and the screen closes once the API callback reports a response.
 * Open it through the companion method, because postChat reads the group uid extra from the
 * intent.
 */
package com.melvodor.nakamap.live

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
import com.melvodor.nakamap.components.WebViewDialogFragment
import com.melvodor.nakamap.net.LobiAPICallback

private const val LIVE_GUIDE_BLOG_URL = "https://blog.example/news/8b0ba8876a5d65f45685b89972ca610356f14f4b"
/** グループのunique id */
private const val EXTRA_GROUP_UID = "EXTRA_GROUP_UID"
private const val EXTRA_IS_AVAILABLE_SHOUT = "EXTRA_IS_AVAILABLE_SHOUT"

class LiveChatPostActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_chat_post)
        setSupportActionBar(findViewById(R.id.activity_live_chat_post_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // ガイドヘルプBlog
        findViewById<View>(R.id.activity_live_chat_post_guide).setOnClickListener {
            WebViewDialogFragment.getInstance(LIVE_GUIDE_BLOG_URL).show(supportFragmentManager, WebViewDialogFragment.TAG)
        }

        // メッセージ入力ビュー
        val messageView = findViewById<UIEditText>(R.id.activity_simple_chat_post_message)
        // Lets a long message scroll inside the input view.
        messageView.movementMethod =
                ScrollingMovementMethod.getInstance()

        // シャウトトグル
        val shoutToggle = findViewById<Switch>(R.id.activity_simple_chat_post_shout_toggle)
        val isAvailableShout = intent.getBooleanExtra(EXTRA_IS_AVAILABLE_SHOUT, false)
        // This is the only place the toggle is made visible, and a missing extra defaults to
        // false.
        if (isAvailableShout) {
            shoutToggle.visibility = View.VISIBLE
        }

        // 書き込みボタン
        findViewById<View>(R.id.activity_simple_chat_post_post_chat).setOnClickListener {
            // The text and toggle state are read when the button is clicked, not during setup.
            postChat(messageView.text.toString(), shoutToggle.isChecked)
        }
        findViewById<TextView>(R.id.activity_simple_chat_post_post_chat_label).setText(R.string.lobi_create_live_thread)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar up arrow just closes this screen.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun postChat(message: String, toShout: Boolean) {
        // This is null if the activity was started without the extra, and it is then sent as the
        // group_uid parameter unchanged.
        val groupUid = intent.getStringExtra(EXTRA_GROUP_UID)
        AccountDatastore.getCurrentUser().also { user ->
            val params = DefaultRequestParamsBuilder.of(user).build()
            params["group_uid"] = groupUid
            params["message"] = message
            // Example: a checked toggle sends "shout" and an unchecked one sends "normal".
            params["type"] = if (toShout) "shout" else "normal"
            API.postLives(params, object : LobiAPICallback<APIRes.PostLives>(this) {
                override fun onResponse(res: APIRes.PostLives) {
                    // finish runs only inside onResponse, after the base callback handling.
                    super.onResponse(res)
                    finish()
                }
            })
        }

    }

    companion object {
        /**
         * JvmStatic lets Java callers call this as a static method.
         */
        @JvmStatic
        fun startLiveChatPostActivity(context: Context, groupUid: String, isAvailableShout: Boolean) {
            val intent = Intent(context, LiveChatPostActivity::class.java)
            intent.putExtra(EXTRA_GROUP_UID, groupUid)
            intent.putExtra(EXTRA_IS_AVAILABLE_SHOUT, isAvailableShout)
            context.startActivity(intent)
        }
    }
}
