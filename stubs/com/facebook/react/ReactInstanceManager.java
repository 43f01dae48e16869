// Stand-in for React Native's instance manager (React Native can't run here): there is no JS
// runtime, so no JS handles the back button and it falls back to the host's default; the native
// modules are made with the activity in front, as they would be for JS.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {

    private final ReactApplicationContext reactContext;
    private final List<NativeModule> modules = new ArrayList<>();
    private DefaultHardwareBackBtnHandler backBtnHandler;

    private ReactInstanceManager(Builder builder) {
        reactContext = new ReactApplicationContext(builder.application);
        for (ReactPackage reactPackage : builder.packages) {
            modules.addAll(reactPackage.createNativeModules(reactContext));
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler handler) {
        reactContext.setCurrentActivity(activity);
        backBtnHandler = handler;
    }

    public void onHostPause(Activity activity) {
    }

    public void onHostDestroy(Activity activity) {
        if (reactContext.getCurrentActivity() == activity) {
            reactContext.setCurrentActivity(null);
            backBtnHandler = null;
        }
    }

    /**
     * Unlike React Native, which first offers the press to the JS app, this stub always goes
     * straight to the host's default handler.
     */
    public void onBackPressed() {
        if (backBtnHandler != null) {
            backBtnHandler.invokeDefaultOnBackPressed();
        }
    }

    /**
     * Empty here; React Native's version opens the developer menu when developer support is on.
     */
    public void showDevOptionsDialog() {
    }

    public static class Builder {
        private Application application;
        private final List<ReactPackage> packages = new ArrayList<>();

        public Builder setApplication(Application application) {
            this.application = application;
            return this;
        }

        /**
         * The name is ignored and no JS bundle is ever loaded, whereas React Native loads the
         * app's code from this asset.
         */
        public Builder setBundleAssetName(String name) {
            return this;
        }

        public Builder setJSMainModulePath(String path) {
            return this;
        }

        public Builder addPackage(ReactPackage reactPackage) {
            packages.add(reactPackage);
            return this;
        }

        public Builder setUseDeveloperSupport(boolean use) {
            return this;
        }

        public Builder setInitialLifecycleState(LifecycleState state) {
            return this;
        }

        public ReactInstanceManager build() {
            return new ReactInstanceManager(this);
        }
    }
}
