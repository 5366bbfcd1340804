// Stand-in for react-native-splash-screen's package (a plug-in of the React Native host, which can't run here): it serves only the JS app, so,
// like the shell's package here, it has no modules.
package com.cboy.rn.splashscreen;

import com.facebook.react.shell.MainReactPackage;

public class SplashScreenReactPackage extends MainReactPackage {
}
