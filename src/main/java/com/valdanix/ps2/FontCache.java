/*
 * Keeps one Typeface per asset path. A font is loaded from the app's assets on its first request
 * and reused after that; the icon font is one fixed path.
 */
package com.valdanix.ps2;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontCache {
  private static final Map<String, Typeface> cache = new HashMap<>();

  public static Typeface getIconFont(Context context) {
    return getFont(context, "fonts/fontawesome-webfont.ttf");
  }

  public static Typeface getFont(Context context, String assetPath) {
    // A miss loads and stores the font. A repeated path returns the same object without reading
    // the assets again.
    Typeface font = cache.get(assetPath);
    if (font == null) {
      font = Typeface.createFromAsset(context.getAssets(), assetPath);
      cache.put(assetPath, font);
    }
    return font;
  }
}
