/*
 * Static entry point for analytics. init logs device info, picks a channel name and sets up the
 * single entry in providers. After that, trackEvent, onResume, onPause and flush pass through to
 * each provider whose isEnabled is true. Before init, enabled is false, so trackEvent only logs
 * and the other forwarding methods do nothing. trackEventWithArgs builds a key/value map from
 * alternating arguments.
 */
package com.valdanix.ps2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.valdanix.ps2.analytics.AnalyticsProvider;
import com.valdanix.ps2.analytics.AnalyticsProviderImpl;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private static final AnalyticsProvider[] providers = new AnalyticsProvider[]{
            new AnalyticsProviderImpl()
    };
    private static boolean enabled = false;

    public static void init(Context context) {
        Log.i("Tracking", "deviceInfo: " + DeviceUtils.getDeviceInfo(context));
        // The channel comes from the APP_CHANNEL manifest meta-data. When that is null or blank,
        // com.c.a.a.g.a(context) is used, and "dev" is the last fallback.
        String channel = readMetaData(context, "APP_CHANNEL");
        if (channel == null || channel.trim().isEmpty()) {
            channel = com.c.a.a.g.a(context);
        }
        if (channel == null) channel = "dev";
        Log.i("Tracking", "channel: " + channel);
        // enabled is set here with no condition, so once init is called the provider setup below
        // always runs.
        enabled = true;
        Log.i("Tracking", "Tracking - " + (enabled ? "enabled" : "disabled"));

        if (enabled) {
            // The key is the ZHUGE_APPKEY meta-data value, and it is null when that key is absent.
            String key = readMetaData(context, "ZHUGE_APPKEY");
            String deviceId = DeviceUtils.getDeviceId(context);
            providers[0].setup(context, key, channel, deviceId);
        }
    }

    public static void track(Context context, String category) {
        trackEvent(context, category, null);
    }

    public static void trackEvent(Context context, String category, Map<String, Object> params) {
        Log.i("Tracking", "Track: " + category);
        if (enabled) {
            for (AnalyticsProvider provider : providers) {
                if (provider.isEnabled())
                    provider.track(context, category, params);
            }
        }
    }

    public static void trackEventWithArgs(Context context, String category, Object... args) {
        Map<String, Object> params = null;
        // Pairs the arguments as key, value, and a trailing odd argument is dropped. Example:
        // ("screen", "home", "count", 3, "x") gives {screen=home, count=3}. Fewer than two
        // arguments send no params, and a repeated key keeps its last value.
        if (args != null && args.length >= 2) {
            params = new HashMap<>();
            for (int i = 0; i < args.length - 1; i += 2)
                params.put(args[i].toString(), args[i + 1]);
        }

        trackEvent(context, category, params);
    }

    /**
     * Returns null when the package lookup fails or the key is absent from the meta-data.
     */
    private static String readMetaData(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    public static void onResume(Context context) {
        if (enabled) {
            for (AnalyticsProvider provider : providers) {
                if (provider.isEnabled()) provider.onResume(context);
            }
        }
    }

    public static void onPause(Context context) {
        if (enabled) {
            for (AnalyticsProvider provider : providers) {
                if (provider.isEnabled()) provider.onPause(context);
            }
        }
    }

    public static void flush(Context context) {
        if (enabled) {
            for (AnalyticsProvider provider : providers) {
                if (provider.isEnabled()) provider.flush(context);
            }
        }
    }
}
