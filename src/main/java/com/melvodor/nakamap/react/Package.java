/*
 * Registers the app's native code with React Native: one EventHook module for each React context,
 * and no view managers.
 */
package com.melvodor.nakamap.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * The app's own native modules for the React screen: EventHook.
 */
public class Package implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new EventHook bound to the given context is made on each call.
        return Collections.singletonList(new EventHook(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The React screen gets no native views from this package.
        return Collections.emptyList();
    }
}
