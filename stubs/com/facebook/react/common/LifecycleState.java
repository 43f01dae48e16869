// Stand-in for React Native's host lifecycle states (React Native can't run here).
package com.facebook.react.common;

public enum LifecycleState {
    BEFORE_CREATE, BEFORE_RESUME, RESUMED
}
