// Stand-in for SoLoader, part of the React Native host stand-in: it loads React Native's native libraries, which can't
// load here (the served SoLoader fails under Robolectric); init records the context.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    private static Context sContext;

    public static void init(Context context, boolean nativeExopackage) {
        sContext = context;
    }
}
