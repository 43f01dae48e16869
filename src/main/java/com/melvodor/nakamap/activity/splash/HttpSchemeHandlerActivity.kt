/*
 * Turns an incoming http link into the matching in-app screen. The link is either a Firebase
 * Dynamic Link or the raw intent data. onCreate asks Firebase for a dynamic link first, and if
 * there is none or the lookup fails, handleIntent uses the intent's data instead; both paths end
 * in handleUri. handleUri parses the uri into a scheme subtype and sends logged-out users to
 * login. Otherwise it dispatches on the subtype, and every branch finishes the activity. User and
 * invitation links finish only after their network call returns.
 */
package com.melvodor.nakamap.activity.splash

import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Bundle
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.exception.NakamapException
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.APIUtil
import com.melvodor.libnakamap.value.InvitationType
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.chat.ChatActivity
import com.melvodor.nakamap.activity.chat.ChatReplyActivity
import com.melvodor.nakamap.activity.common.BaseActivity
import com.melvodor.nakamap.activity.game.GameTopActivity
import com.melvodor.nakamap.activity.profile.ProfileTopActivity
import com.melvodor.nakamap.components.PathRouter
import com.melvodor.nakamap.invitation.getInvitation
import com.melvodor.nakamap.invitation.handleGroupInvitation
import com.melvodor.nakamap.invitation.handleNotGroupInvitation
import com.melvodor.nakamap.live.LiveThreadBaseActivity
import com.melvodor.nakamap.net.LobiAPICallback
import com.melvodor.nakamap.utils.BlogUtil
import com.melvodor.nakamap.utils.LoginProcessUtils
import com.melvodor.nakamap.utils.schemes.http.BlogArticleExternalCustomHttpScheme
import com.melvodor.nakamap.utils.schemes.http.ChatCustomHttpScheme
import com.melvodor.nakamap.utils.schemes.http.CustomHttpScheme
import com.melvodor.nakamap.utils.schemes.http.CustomHttpSchemeFactory
import com.melvodor.nakamap.utils.schemes.http.GameCustomHttpScheme
import com.melvodor.nakamap.utils.schemes.http.InviteGroupCustomHttpScheme
import com.melvodor.nakamap.utils.schemes.http.UserCustomHttpScheme
import com.melvodor.nakamap.voice.VoiceChatActivity
import timber.log.Timber

class HttpSchemeHandlerActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.lobi_invitation_activity)
        window.setFormat(PixelFormat.RGBA_8888)

        // The lookup is asynchronous, so handleUri runs only from these listeners and the activity
        // stays open until one of them fires.
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
            .addOnSuccessListener { pendingDynamicLinkData ->
                // Get deep link from Firebase.
                val deepLink = pendingDynamicLinkData?.run {
                    link
                }
                // A null result, whether from no dynamic link data or data without a link, falls
                // back to the intent's own data uri.
                if (deepLink == null) {
                    // Fallback intent.
                    handleIntent()
                } else {
                    handleUri(deepLink)
                }
            }
            .addOnFailureListener {
                // Fallback intent.
                handleIntent()
            }
    }

    private fun handleIntent() {
        val intent = intent
        val uri = intent.data

        handleUri(uri)
    }

    private fun handleUri(uri: Uri?) {
        @Suppress("USELESS_CAST")
        val scheme = CustomHttpSchemeFactory.parseScheme(uri) as CustomHttpScheme?
        val myUser = AccountDatastore.getCurrentUser()

        // A null uri or a scheme the factory could not produce is logged, and the activity closes.
        if (uri == null || scheme == null) {
            Timber.e(NakamapException.Error("invalid uri: $uri"))
            finish()
            return
        }

        if (myUser == null) {
            // This intent points back at this activity with the same uri. It is stored as the
            // login callback before login starts.
            val intent = Intent(this, HttpSchemeHandlerActivity::class.java)
            intent.data = uri
            startLoginActivity(intent)
            finish()
            return
        }

        if (scheme is BlogArticleExternalCustomHttpScheme) {
            BlogUtil.startBlogWebView(this, scheme.categoryUid, scheme.articleUid)
            finish()
        } else if (scheme is GameCustomHttpScheme) {
            GameTopActivity.startGameTopWithGameUid(scheme.gameUid, true)
            finish()
        } else if (scheme is ChatCustomHttpScheme) {
            // Without a chat id the link opens the group chat. With one, voice chat is checked
            // first, then live, and anything else opens the reply thread.
            if (scheme.chatId == null) {
                ChatActivity.startChat(this, myUser, scheme.groupUid, true)
            } else {
                if (scheme.isVoiceChat) {
                    VoiceChatActivity.startActivity(this, scheme.groupUid, scheme.chatId)
                } else if(scheme.isLive) {
                    LiveThreadBaseActivity.Companion.startActivity(this, scheme.groupUid, scheme.chatId)
                } else {
                    ChatReplyActivity.startReplyActivityNotViaChat(this, scheme.groupUid, scheme.chatId, null, false)
                }
            }
            finish()
        } else if (scheme is UserCustomHttpScheme) {
            // The request carries the target uid plus the current user's token, and the profile
            // opens only after the user fetch responds.
            val p = mutableMapOf(
                    "uid" to scheme.userUid
            )
            APIUtil.setUserToken(p, myUser)
            API.getUser(p, object : LobiAPICallback<APIRes.GetUser>(this) {
                override fun onResponse(res: APIRes.GetUser) {
                    ProfileTopActivity.startProfile(myUser, res.user)
                    finish()
                }

                // A failed fetch still closes this activity after the base error handling runs.
                override fun onPostError() {
                    super.onPostError()
                    finish()
                }
            })
        } else if (scheme is InviteGroupCustomHttpScheme) {
            // A null invitation still goes to handleGroupInvitation, with a null code. A GROUP
            // invitation passes its own code, and OTHER passes the original uri on. Any other type
            // only finishes.
            getInvitation(this, myUser, scheme.inviteCode,
                    {
                        if (it == null) {
                            handleGroupInvitation(this, null, true)
                        } else if (it.type == InvitationType.GROUP) {
                            handleGroupInvitation(this, it.groupInvitation.invitation.code, true)
                        } else if (it.type == InvitationType.OTHER) {
                            handleNotGroupInvitation(uri, true)
                        }
                        finish()
                    } ,
                    {
                        // The failure callback only closes the activity.
                        finish()
                    }
            )
        } else {
            // Scheme subtypes not matched above are logged, and the activity closes.
            Timber.e(NakamapException.Error("Unsupported scheme: $scheme"))
            finish()
        }
    }

    private fun startLoginActivity(intent: Intent) {
        // Stored paths are cleared before the callback intent is registered and the login screen
        // is started.
        PathRouter.removeAllThePaths()
        LoginProcessUtils.setLoginCallbackIntent(intent)
        LoginActivity.startLoginActivity(false, true)
    }
}
