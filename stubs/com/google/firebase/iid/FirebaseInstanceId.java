// Stand-in for Firebase Instance ID (not served; its server can't be had): the id and token are
// generated here once and kept in the app's preferences, so they stay the same for the install.
package com.google.firebase.iid;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "firebase_instance_id";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        try {
            SharedPreferences prefs = application().getSharedPreferences(PREFS, 0);
            final String id = valueOf(prefs, "id");
            final String token = id + ":" + valueOf(prefs, "token");
            return Tasks.forResult(new InstanceIdResult() {
                @Override
                public String getId() {
                    return id;
                }

                @Override
                public String getToken() {
                    return token;
                }
            });
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private static synchronized String valueOf(SharedPreferences prefs, String key) {
        String value = prefs.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, value).commit();
        }
        return value;
    }

    /** Firebase finds the app's context by itself; so does this stand-in. */
    private static Application application() throws Exception {
        return (Application) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
    }
}
