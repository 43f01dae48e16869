// Stand-in for react-native-fabric's React Native package (React Native can't run here): no modules.
package com.smixx.fabric;

import com.facebook.react.shell.MainReactPackage;

public class FabricPackage extends MainReactPackage {
}
