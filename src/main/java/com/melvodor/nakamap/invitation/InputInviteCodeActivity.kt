/*
 * Lets the user type an invite code or paste an invite URL, turns the input into a bare code and
 * opens the group join screen for a result. When that screen returns RESULT_OK for this request,
 * this screen finishes too, so both close together.
 */
package com.melvodor.nakamap.invitation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.common.BaseActivity
import com.melvodor.nakamap.utils.net.URLUtils

class InputInviteCodeActivity : BaseActivity() {

    companion object {
        const val REQUEST_INPUT_INVITE_CODE = 1
        @JvmStatic
        fun startInputInviteCodeActivity(context: Context) {
            val intent = Intent(context, InputInviteCodeActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_invite_code)
        getSupportActionBarWithAssertNotNull().apply {
            setTitle(R.string.lobi_join_by_invite_url)
            setDisplayHomeAsUpEnabled(true)
        }
        val url = findViewById<TextView>(R.id.lobi_input_invite_code_url)
        findViewById<View>(R.id.lobi_input_invite_code_confirm_group_button).setOnClickListener {
            val inviteCodeOrUrl = url.text.toString()
            // Empty input is ignored and nothing is opened.
            if (inviteCodeOrUrl.isEmpty()) {
                return@setOnClickListener
            }
            val inviteCode = convertUrlStringToInviteCode(inviteCodeOrUrl)
            InviteGroupJoinActivity.startInviteGroupJoinActivityForResult(
                this@InputInviteCodeActivity,
                inviteCode,
                REQUEST_INPUT_INVITE_CODE
            )
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK for REQUEST_INPUT_INVITE_CODE finishes this screen; any other result goes
        // to the base class.
        val isFinishJoinActivity = requestCode == REQUEST_INPUT_INVITE_CODE && resultCode == Activity.RESULT_OK
        if (isFinishJoinActivity) {
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Input that URLUtils.isLobiCoUrl rejects is returned unchanged as the code. A matching URL
     * yields its second path segment only when the path has exactly two segments and the first is
     * invite. So a path of /invite/abc123 gives abc123, while /invite or /group/abc123 return the
     * whole input.
     */
    private fun convertUrlStringToInviteCode(urlString: String): String {
        if (!URLUtils.isLobiCoUrl(urlString)) {
            return urlString
        }
        // If parsing yields null, the whole input is used.
        return Uri.parse(urlString)?.let {
            if (it.pathSegments.size != 2) {
                return urlString
            }
            if (it.pathSegments[0] != "invite") {
                return urlString
            }
            it.pathSegments[1]
        } ?: urlString
    }
}
