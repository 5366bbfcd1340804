/*
 * Contract for an analytics backend that Tracker sets up once and then sends events and lifecycle
 * calls to, for as long as isEnabled returns true.
 */
package com.valdanix.ps2.analytics;

import android.content.Context;

import java.util.Map;

public interface AnalyticsProvider {
    void flush(Context context);

    void onResume(Context context);

    void onPause(Context context);

    void setup(Context context, String key, String channel, String deviceId);

    void track(Context context, String category, Map<String, Object> params);

    boolean isEnabled();
}
