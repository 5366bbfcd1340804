// Stand-in for a packaging tool's channel reader, by the name the code calls: a package built here carries no channel.
package com.c.a.a;

import android.content.Context;

public class g {
    public static String a(Context context) {
        return null;
    }
}
