/*
 * Turns a bridge URI from a web view into a sign-in request. parse requires the common checks to
 * pass and a non-empty spell query parameter, and returns a new instance holding that spell, or
 * null otherwise. doAction asks for the device UUID through a callback. In that callback it signs
 * the spell with HMAC-SHA1, keyed by the manifest salt, and posts the spell, signature and UUID to
 * the sign-in confirmation API. Meanwhile a non-cancelable progress dialog is shown on the UI
 * thread.
 */
package com.melvodor.nakamap.utils.schemes.webview;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.security.HashUtils;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.CustomProgressDialog;
import com.melvodor.nakamap.net.OnPostSigninConfirmation;
import com.melvodor.nakamap.utils.DeviceUUID;
import com.melvodor.nakamap.utils.ManifestUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SigninWebViewScheme extends WebViewScheme {
    public static final String HOST_SIGNIN = "signin";

    public static interface QueryParam extends CommonQueryParam {
        public static final String SPELL = "spell";
    }

    private String mSpell;

    public SigninWebViewScheme() {
    }

    public SigninWebViewScheme(Uri uri) {
        super(uri);
    }

    @Override
    public SigninWebViewScheme parse(Uri uri) {
        // Returning null rather than throwing means callers must treat null as "not a valid
        // sign-in URI".
        if (!checkCommonValidation(uri)) {
            return null;
        }

        String spell = uri.getQueryParameter(SigninWebViewScheme.QueryParam.SPELL);
        if (TextUtils.isEmpty(spell)) {
            return null;
        }
        // The result is a fresh instance, so the receiver's own mSpell is left unchanged.
        SigninWebViewScheme instance = new SigninWebViewScheme(uri);
        instance.setSpell(spell);
        return instance;
    }

    @Override
    public boolean doAction(final Context context, final WebView webView) {
        if (!super.doAction(context, webView)) {
            return false;
        }

        // The cast requires an Activity context; any other Context type throws ClassCastException.
        final Activity activity = (Activity) context;

        final CustomProgressDialog progress = new CustomProgressDialog(activity);
        progress.setMessage(activity.getString(R.string.lobi_loading_loading));
        progress.setCancelable(false);

        DeviceUUID.getUUID(activity, new DeviceUUID.OnGetUUID() {
            @Override
            public void onGetUUID(String device_uuid) {
                Map<String, String> params = new HashMap<String, String>();
                // The signature is computed over mSpell, so setSpell must have run before
                // doAction; parse does this.
                params.put("sig", HashUtils.hmacSha1Base64(ManifestUtil.getSalt(activity), mSpell));
                params.put("spell", mSpell);
                params.put("device_uuid", device_uuid);

                OnPostSigninConfirmation callback = new OnPostSigninConfirmation(activity,
                        OnPostSigninConfirmation.PostSigninState.SIGNIN);
                callback.setProgress(progress);
                API.postSigninConfirmation(params, callback);
            }
        });
        // doAction returns true right away, before the UUID lookup or the request has finished.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.show();
            }
        });
        return true;
    }

    @Override
    protected List<String> getValidSchemes() {
        List<String> schemes = new ArrayList<String>();
        schemes.add("nakamapbridge");
        return schemes;
    }

    @Override
    protected List<String> getValidHosts() {
        List<String> hosts = new ArrayList<String>();
        hosts.add(HOST_SIGNIN);
        return hosts;
    }

    public void setSpell(String spell) {
        this.mSpell = spell;
    }

}
