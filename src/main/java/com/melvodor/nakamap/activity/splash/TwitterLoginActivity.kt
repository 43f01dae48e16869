/*
 * Runs sign-up or sign-in through Twitter in a browser custom tab and turns the redirect back into
 * a logged-in session. On first resume, startSignUp gets a nonce from the server and opens the
 * browser page with it. The result comes back through onNewIntent, which pulls a one-time token
 * out of the redirect URI. postSignUpToken swaps the nonce and token for a session token, and
 * login loads the startup data synchronously and routes to the next screen. Every failure path
 * goes through onError, which shows a toast and closes the activity.
 */
package com.melvodor.nakamap.activity.splash

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.melvodor.libnakamap.datastore.RemoveLevel
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.exception.NakamapException
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.APISync
import com.melvodor.nakamap.Nakamap
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.common.BaseActivity
import com.melvodor.nakamap.activity.profile.SignupProfileEditActivity
import com.melvodor.nakamap.net.LobiAPICallback
import com.melvodor.nakamap.service.hello.HelloNotificationJobService
import com.melvodor.nakamap.utils.AppUtil
import com.melvodor.nakamap.utils.DeviceUUID
import com.melvodor.nakamap.utils.SignOutUtils
import com.melvodor.nakamap.utils.SignupUtil
import com.melvodor.nakamap.utils.StartupUtil
import com.melvodor.nakamap.utils.TutorialUtil
import timber.log.Timber

class TwitterLoginActivity : BaseActivity() {
    companion object {
        @JvmStatic
        @JvmOverloads
        fun startTwitterLoginActivity(context: Context, isSignUp: Boolean = false) {
            val intent = Intent(context, TwitterLoginActivity::class.java)
            if (isSignUp) {
                intent.putExtra("EXTRA_IS_SIGN_UP", true)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Set as soon as the flow starts, before any network reply, so a later onResume cannot start a
     * second flow.
     */
    private var isStartedLogin: Boolean = false
    /**
     * Set by onNewIntent, which Android delivers before the matching onResume, so the cancel check
     * in onResume already sees it.
     */
    private var isReceiveIntent: Boolean = false

    /**
     * Only set from the signup-start response; the same value is sent back with the one-time
     * token.
     */
    var nonce: String? = null

    override fun onResume() {
        super.onResume()

        // ログイン開始後にリダイレクトを受け取らずに戻ってきた場合はログインをキャンセルする
        if (isStartedLogin && !isReceiveIntent) {
            finish()
            return
        }

        if (!isStartedLogin) {
            startSignUp(this.intent.getBooleanExtra("EXTRA_IS_SIGN_UP", false))
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        isReceiveIntent = true

        val nonce = this.nonce

        // A redirect that arrives before the signup-start response has set the nonce cannot be
        // exchanged, so the flow ends.
        if (nonce == null) {
            onError()
            return
        }

        val dataUri = intent?.data
        if (dataUri == null) {
            onError()
            return
        }
        val tmpUri = Uri.parse(dataUri.toString())

        if (tmpUri == null) {
            onError()
            return
        }

        // A server-reported error wins over a token. The error text is shown in the toast exactly
        // as received.
        val (_token, error) = getOnetimeTokenFromTwitterOauthUrl(tmpUri)
        val token = _token
        if (error != null) {
            onError(error)
            return
        }

        // A null token with no error also covers a URI that failed the scheme, host or path check.
        if (token == null) {
            onError()
            return
        }

        postSignUpToken(nonce, token)
    }

    private fun startSignUp(isSignUp: Boolean) {
        isStartedLogin = true
        DeviceUUID.getUUID(this, object : DeviceUUID.OnGetUUID {
            override fun onGetUUID(uuid: String?) {
                API.postSignupStart(
                    mutableMapOf("device_uuid" to uuid),
                    object : LobiAPICallback<APIRes.PostSignupStart>(this@TwitterLoginActivity, true) {
                        override fun onResponse(response: APIRes.PostSignupStart) {
                            super.onResponse(response)

                            nonce = response.nonce

                            val signUpUrl =
                                if (isSignUp) "https://app.example/signup/twitter?nonce=" + nonce
                                else "https://app.example/signin/twitter?nonce=" + nonce

                            val intent = CustomTabsIntent
                                .Builder()
                                .setShowTitle(true)
                                .setToolbarColor(ContextCompat.getColor(context, R.color.lobi_gray_thin))
                                .enableUrlBarHiding()
                                .addDefaultShareMenuItem()
                                .build()
                            intent.launchUrl(context, Uri.parse(signUpUrl))
                        }

                        override fun onPostError() {
                            super.onPostError()
                            onError()
                        }
                    }
                )
            }
        })
    }

    /**
     * Returns (null, null) unless the URI is exactly the expected scheme and host with no path
     * segments. Otherwise it returns the raw "token" and "error" query values, and either one may
     * be null.
     */
    private fun getOnetimeTokenFromTwitterOauthUrl(uri: Uri): Pair<String?, String?>  {
        if (uri.scheme != "lobi") return Pair(null, null)
        if (uri.host != "lobi-twitter-oauth") return Pair(null, null)
        if (uri.pathSegments.size != 0) return Pair(null, null)

        val onetimeToken = uri.getQueryParameter("token")
        val error = uri.getQueryParameter("error")
        return Pair(onetimeToken, error)
    }

    private fun postSignUpToken(nonce: String, onetimeToken: String) {
        DeviceUUID.getUUID(this, object: DeviceUUID.OnGetUUID {
            override fun onGetUUID(uuid: String?) {
                API.postSignupToken(
                    mapOf(
                        "nonce"         to nonce,
                        "onetime_token" to onetimeToken,
                        "service"       to "twitter",
                        "device_uuid"   to uuid
                    ),
                    object : LobiAPICallback<APIRes.PostSignupToken>(this@TwitterLoginActivity, false) {
                        override fun onResponse(result: APIRes.PostSignupToken) {
                            super.onResponse(result)

                            val token = result.token

                            // isNew picks between the new-user path and the returning-user path in
                            // login.
                            val type = result.isNew
                            login(token, type)
                        }

                        override fun onPostError() {
                            super.onPostError()
                            onError()
                        }
                    }
                )
            }
        })
    }

    fun login(token: String, isNew: Boolean) {
        // Clears the previous account's data before the new account's startup data is stored
        // below.
        SignOutUtils.resetLoginData(this, RemoveLevel.SWITCH_ACCOUNT)

        // ログイン Analytics
        SignupUtil.sendSNSSignInAnalytics("twitter", isNew)

        if (isNew) {
            TutorialUtil.resetIsShownForNewUser()
        } else {
            TutorialUtil.setIsShown("JOIN_RECOMMEND_GROUPS_DIALOG_SHOWN")
        }

        // 新規登録時のみ通知ジョブをスケジュールする
        if (isNew) {
            HelloNotificationJobService.scheduleNotificationJob(this)
        }

        // This is a blocking network call on whatever thread the API callback runs on.
        val tagValue = startupSync(token)

        if (tagValue == null) {
            onError()
            return
        }

        // アプリに紐付かないユーザのみを対象とする
        val filterdUsers = tagValue.users.filter{ u -> u.app == null }
        if (filterdUsers.size == 0) {
            Timber.e(NakamapException.Error("No account was found."))
            onError()
            return
        }

        if (filterdUsers.size > 1) {
            Timber.e(NakamapException.Error("Multiple account were found."))
            onError()
            return
        }

        // The size checks above leave exactly one element, so this block runs once and ends with
        // return.
        filterdUsers.forEach {
            StartupUtil.onStartup(this, tagValue)
            StartupUtil.onLogin("twitter", it, null)
            // if there is a registered hook for signup/signin, stop here
            val userHasLaunchHook = SignupUtil.hasLaunchHook(this)
            // A launch hook, or checkBindSDK returning true, returns without starting another
            // screen or calling finish here.
            if (userHasLaunchHook) return
            if (isNew) {
                SignupProfileEditActivity.startSignupProfileEdit(it)
            } else if (SignupUtil.checkBindSDK(this, false)) {
                return
            } else {
                Nakamap.startNakamapAfterSignIn(this)
            }
            return
        }
    }

    private fun startupSync(token: String): APIRes.GetStartup? {
        // If no fetch time has been stored, the default 0 is sent as "0".
        val lastFetchedAt = TransactionDatastore.getKKValue("AD_VERSION", "LAST_FETCHED_AT", 0L)
        val params = mapOf(
            "token"               to token,
            "version"             to AppUtil.getAppVersionName(),
            "platform"            to "android",
            "last_accessed_epoch" to lastFetchedAt.toString()
        )
        return try {
            APISync.getStartup(params)
        } catch (e: APISync.APISyncException) {
            Timber.w(NakamapException.Error(e.message))
            null
        }
    }

    private fun onError(toastMessage: String? = null) {
        // The toast is posted to the UI thread because callers may not be on it. A server message
        // stays on screen longer than the generic string.
        runOnUiThread({ ->
            if (toastMessage != null) {
                Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, R.string.lobi_something_wrong, Toast.LENGTH_SHORT).show()
            }
        })
        // Called right away, not from inside the posted block, so the activity closes while the
        // toast is still showing.
        finish()
    }
}
