// Stand-in for React Native's back-button fallback (React Native can't run here).
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {

    void invokeDefaultOnBackPressed();
}
