// Stand-in for react-native-localize's React Native package (React Native can't run here): no modules.
package com.reactcommunity.rnlocalize;

import com.facebook.react.shell.MainReactPackage;

public class RNLocalizePackage extends MainReactPackage {
}
