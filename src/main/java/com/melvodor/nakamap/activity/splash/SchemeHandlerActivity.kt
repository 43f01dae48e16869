/*
 * Parses the intent's uri into a scheme action and runs it, finishing in every case. An unparsable
 * uri is logged and dropped. With no signed-in user, the pending router paths are cleared and an
 * intent back to this activity with the same uri is saved as the login callback. The login screen
 * then opens with back allowed.
 */
package com.melvodor.nakamap.activity.splash

import android.content.Intent
import android.os.Bundle
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.exception.NakamapException
import com.melvodor.nakamap.activity.common.BaseActivity
import com.melvodor.nakamap.components.PathRouter
import com.melvodor.nakamap.utils.LoginProcessUtils
import com.melvodor.nakamap.utils.schemes.intent.IntentSchemeFactory
import timber.log.Timber

/**
 * Opens the screen of an app-scheme link (lobi:// and nakamap://); signed out, the link is
 * opened again after login.
 */
class SchemeHandlerActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val uri = intent.data
        val scheme = IntentSchemeFactory.parseScheme(uri)
        if (scheme == null) {
            Timber.e(NakamapException.Error("invalid uri: $uri"))
            finish()
            return
        }

        if (AccountDatastore.getCurrentUser() == null) {
            PathRouter.removeAllThePaths()
            // Saving the whole intent lets the same link be handled again through this activity.
            LoginProcessUtils.setLoginCallbackIntent(Intent(this, SchemeHandlerActivity::class.java).setData(uri))
            // Not modal, and back returns to the screen below instead of leaving the app.
            LoginActivity.startLoginActivity(false, true)
            finish()
            return
        }

        scheme.doAction(this, false)
        finish()
    }
}
