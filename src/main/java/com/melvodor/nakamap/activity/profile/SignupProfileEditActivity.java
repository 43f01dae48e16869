package com.melvodor.nakamap.activity.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.Nakamap;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.common.BaseActivity;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.components.PathRouterEventReceiver;
import com.melvodor.nakamap.net.LobiAPICallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * A new user's first profile (path "/signup_profile_edit"): the name, and an icon picked from the
 * device's pictures. Done goes through startup again, which stores the changed user, to the
 * root screen.
 */
public class SignupProfileEditActivity extends BaseActivity {
    public static final String PATH_SIGNUP_PROFILE_EDIT = "/signup_profile_edit";
    private static final String EXTRAS_USER = "EXTRAS_USER";
    private static final int REQUEST_CODE_PICK_ICON = 1;

    private PathRouterEventReceiver mPathRouterEventReceiver;
    private UserValue mUser;
    private EditText mNameEdit;
    private ImageView mIconView;
    private File mIconFile;

    public static void startSignupProfileEdit(UserValue user) {
        final Bundle bundle = new Bundle();
        bundle.putString("path", PATH_SIGNUP_PROFILE_EDIT);
        bundle.putSerializable(EXTRAS_USER, user);
        PathRouter.startPath(bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobi_signup_profile_edit);
        mPathRouterEventReceiver = new PathRouterEventReceiver(this);
        mPathRouterEventReceiver.onCreate(savedInstanceState);

        mUser = (UserValue) getIntent().getSerializableExtra(EXTRAS_USER);
        mNameEdit = findViewById(R.id.lobi_signup_profile_name);
        mNameEdit.setText(mUser.getName());
        mIconView = findViewById(R.id.lobi_signup_profile_icon);
        mIconView.setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_CODE_PICK_ICON));
        findViewById(R.id.lobi_signup_profile_done).setOnClickListener(v -> onDone());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_PICK_ICON || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        final Uri uri = data.getData();
        final File file = new File(getCacheDir(), "signup_profile_icon");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            mIconFile = file;
            mIconView.setImageURI(Uri.fromFile(file));
        } catch (IOException | NullPointerException e) {
            Timber.w(e);
            Toast.makeText(this, R.string.lobi_something_wrong, Toast.LENGTH_SHORT).show();
        }
    }

    private void onDone() {
        final String name = mNameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.lobi_signup_profile_name_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mIconFile == null) {
            postProfile(name);
            return;
        }
        final Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, mUser);
        params.put("icon", mIconFile.getPath());
        API.postMeIcon(params, new LobiAPICallback<APIRes.PostMeIcon>(this) {
            @Override
            public void onResponse(APIRes.PostMeIcon response) {
                super.onResponse(response);
                postToHandler(() -> postProfile(name));
            }
        });
    }

    private void postProfile(String name) {
        final Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, mUser);
        params.put("name", name);
        API.postMeProfile(params, new LobiAPICallback<APIRes.PostMeProfile>(this) {
            @Override
            public void onResponse(APIRes.PostMeProfile response) {
                super.onResponse(response);
                Nakamap.startNakamapAfterSignIn(SignupProfileEditActivity.this);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        mPathRouterEventReceiver.onFinish();
        super.onDestroy();
    }
}
