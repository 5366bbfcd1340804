/*
 * Sets up the application process for React Native. It owns the ReactNativeHost that lists the
 * native packages exposed to JavaScript, and it initializes SoLoader when the process starts.
 */
package com.valdanix.ps2;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.AlexanderZaytsev.RNI18n.RNI18nPackage;
import com.valdanix.ps2.ui.ImageViewReactPackage;
import com.cboy.rn.splashscreen.SplashScreenReactPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.oblador.vectoricons.VectorIconsPackage;
import com.reactnative.photoview.PhotoViewPackage;
import com.wix.RNCameraKit.RNCameraKitPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        // Returns false on every device, so the developer menu and packager loading stay off
        // whatever isEmulator reports.
        @Override
        public boolean getUseDeveloperSupport() {
            if (isEmulator(getApplicationContext())) {
            }
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Each package registers native modules or views with the JS side;
            // ImageViewReactPackage and CustomReactPackage are the app's own.
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new RNCameraKitPackage(),
                    new RNI18nPackage(),
                    new SplashScreenReactPackage(),
                    new PhotoViewPackage(),
                    new VectorIconsPackage(),
                    new ImageViewReactPackage(),
                    new CustomReactPackage()
            );
        }

        @Override
        protected String getJSBundleFile() {
            // Returning null makes the host fall back to its bundled asset, not to a file path.
            return null;
        }
    };

    /**
     * Uses a lowercase substring match on the device model. For example, "Android SDK built for
     * x86" contains "sdk" and gives true. Any exception gives false.
     */
    public static boolean isEmulator(Context context) {
        boolean emulator = false;
        try {
            emulator = Build.MODEL.toLowerCase().contains("sdk");
        }
        catch(Exception ex) {}
        return emulator;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // false means native libraries are loaded without exopackage support.
        SoLoader.init(this, false);
    }
}
