/*
 * Shared spinner for native screens, with a busy flag. showHud sets busy and creates the spinner
 * once, hideHud dismisses it and clears busy, and isBusy lets callers skip work while a task runs.
 */
package com.valdanix.ps2;

import android.content.Context;

import com.kaopiz.kprogresshud.KProgressHUD;

public class ProgressHudHelper {
  private static KProgressHUD progressHud;
  private static boolean busy = false;

  public static void hideHud() {
    if (progressHud != null) {
      progressHud.dismiss();
      progressHud = null;
    }
    busy = false;
  }

  public static void showHud(Context context) {
    busy = true;
    if (progressHud == null) {
      progressHud =
          KProgressHUD.create(context)
              .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
              .setAnimationSpeed(2)
              .setDimAmount(0.1f)
              .show();
    }
  }

  public static boolean isBusy() {
    return busy;
  }
}
