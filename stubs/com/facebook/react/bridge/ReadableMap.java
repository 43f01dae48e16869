// Stand-in for React Native's map from JS (React Native can't run here).
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {

    HashMap<String, Object> toHashMap();
}
