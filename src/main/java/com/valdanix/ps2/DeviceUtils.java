package com.valdanix.ps2;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Device facts for analytics: a readable description and an id.
 */
public class DeviceUtils {
    public static String getDeviceInfo(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * The system's ANDROID_ID, or a hash of the build fingerprint when the system has none.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : Integer.toHexString(Build.FINGERPRINT.hashCode());
    }
}
