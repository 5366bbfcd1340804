/*
 * Passes analytics calls to the shared instance returned by com.e.a.b.a_2.a(), handing it the
 * application context for flush and setup.
 */
package com.valdanix.ps2.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * isEnabled is always true, so Tracker forwards every call once init has run. onResume and onPause
 * do nothing.
 */
public class AnalyticsProviderImpl implements AnalyticsProvider {

    @Override
    public void flush(Context context) {
        com.e.a.b.a_2.a().a(context.getApplicationContext());
    }

    @Override
    public void onResume(Context context) {
    }

    @Override
    public void onPause(Context context) {
    }

    @Override
    public void setup(Context context, String key, String channel, String deviceId) {
        // Two calls on the same instance, in this order: b() first, then a(...) with the
        // application context, key and channel.
        com.e.a.b.a_2.a().b();
        com.e.a.b.a_2.a().a(context.getApplicationContext(), key, channel);
    }

    @Override
    public void track(Context context, String category, Map<String, Object> params) {
        // Copies params into a new HashMap before passing them on. Null or empty params use the
        // call that takes only the category.
        if (params != null && !params.isEmpty()) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }

            com.e.a.b.a_2.a().a(context, category, map);
        } else {
            com.e.a.b.a_2.a().a(context, category);
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
