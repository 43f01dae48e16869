/*
 * Receives named events from the React Native side and turns each into a native action. The
 * actions are opening a group chat, closing the current activity, starting group creation, logging
 * an analytics event, or adding or removing a saved filter. Names it does not recognise are
 * ignored.
 */
package com.melvodor.nakamap.react;

import android.app.Activity;
import androidx.annotation.Nullable;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.melvodor.libnakamap.exception.NakamapException;
import com.melvodor.libnakamap.value.FilterValue;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.nakamap.activity.chat.ChatActivity;
import com.melvodor.nakamap.components.searchtop.FilterRepository;
import com.melvodor.nakamap.groupcreate.GroupCreateActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

public class EventHook extends ReactContextBaseJavaModule {

    public EventHook(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // React Native exposes the module to JavaScript under this name, here EventHook.
        return EventHook.class.getSimpleName();
    }

    @ReactMethod
    public void sendEvent(String name, @Nullable ReadableMap map) {
        Timber.d("name: " + name + ", data: " + map);
        final Activity activity = getCurrentActivity();
        // With no foreground activity, every event is dropped, including those whose branch does
        // not use it.
        if (null == activity) {
            return;
        }

        if ("openGroup".equals(name)) {
            if (null != map) {
                GroupDetailValue value = new GroupDetailValue(new JSONObject(map.toHashMap()));
                ChatActivity.startChat(value, true);
            }
        } else if ("goBack".equals(name)) {
            activity.finish();
        } else if ("startGuildGroupTutorial".equals(name)) {
            GroupCreateActivity.start(activity, "Other");
        } else if ("logEvent".equals(name)) {
            if (null == map) {
                return;
            }

            HashMap<String, Object> data = map.toHashMap();
            // The name is removed so it is not also sent as an attribute. For example, {eventName:
            // "tap", screen: "top", count: 2} logs the event tap with the attributes screen and
            // count.
            String eventName = (String) data.remove("eventName");
            CustomEvent event = new CustomEvent(eventName);

            for (String key : data.keySet()) {
                Object obj = data.get(key);
                if (obj instanceof String) {
                    event.putCustomAttribute(key, (String) obj);
                } else if (obj instanceof Number) {
                    event.putCustomAttribute(key, (Number) obj);
                } else {
                    // Booleans, nulls, arrays and nested maps are reported as errors and left out,
                    // while the event itself is still logged.
                    Timber.e(new NakamapException.Fatal("invalid type: " + key + " = " + obj));
                }
            }
            Answers.getInstance().logCustom(event);
        } else if ("changeFilterEnabled".equals(name)) {
            if (null == map) {
                return;
            }
            Map<String, Object> data = map.toHashMap();
            // The enabled key must hold a boolean. It is removed so that the remaining keys alone
            // form the FilterValue.
            boolean isEnabled = (Boolean) data.remove("enabled");
            FilterValue filterValue = new FilterValue(new JSONObject(data));
            if (isEnabled) {
                FilterRepository.getInstance().addFilterToMyGames(filterValue);
            } else {
                FilterRepository.getInstance().removeFilterFromMyGames(filterValue);
            }
        }
    }
}
