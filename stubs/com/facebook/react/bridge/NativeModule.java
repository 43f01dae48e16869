// Stand-in for React Native's native module interface (React Native can't run here).
package com.facebook.react.bridge;

public interface NativeModule {

    String getName();
}
