// Stand-in for React Native's view manager type (React Native can't run here).
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
