// Stand-in for react-native-splash-screen's SplashScreen (a plug-in of the React Native host, which can't run here):
// the JS app would hide the splash, so show(activity) shows nothing.
package com.cboy.rn.splashscreen;

import android.app.Activity;

public class SplashScreen {
    public static void show(Activity activity) {
    }
}
