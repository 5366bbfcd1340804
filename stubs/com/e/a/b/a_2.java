// Stand-in for the analytics SDK, by the names the code calls (an analytics service, not reachable here): a() is the
// instance; a(context, key, channel) sets it up; a(context, event[, params]) logs the event and keeps the last few in
// events; a(context) flushes (nothing to send); no network.
package com.e.a.b;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();
    /** The last events tracked, newest last, as "name {params}". */
    public final List<String> events = new ArrayList<>();

    public static a_2 a() {
        return INSTANCE;
    }

    /** Called before setup; there is no setting to switch here. */
    public void b() {
    }

    public void a(Context context, String appKey, String channel) {
        Log.i("Analytics", "setup: key " + appKey + ", channel " + channel);
    }

    public void a(Context context) {
        Log.i("Analytics", "flush: " + events.size() + " events logged, nothing sent");
    }

    public void a(Context context, String event) {
        a(context, event, (HashMap<String, Object>) null);
    }

    public synchronized void a(Context context, String event, HashMap<String, Object> params) {
        String line = params == null ? event : event + " " + new JSONObject(params);
        Log.i("Analytics", line);
        events.add(line);
        if (events.size() > 50) events.remove(0);
    }
}
