// Small working replacement for KProgressHUD (not served): a dialog holding a spinning ProgressBar over a dimmed screen.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ProgressBar;

/**
 * Offers only the indeterminate spinner and no label text, unlike the KProgressHUD library, which
 * also has pie, annular and bar styles and label and details text.
 */
public class KProgressHUD {
    public enum Style { SPIN_INDETERMINATE }

    private final Dialog mDialog;
    private final ProgressBar mSpinner;
    private int mAnimationSpeed = 1;

    private KProgressHUD(Context context) {
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setCancelable(false);
        mSpinner = new ProgressBar(context, null, 0, android.R.style.Widget_Holo_ProgressBar);
        mSpinner.setIndeterminate(true);
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        mSpinner.setPadding(padding, padding, padding, padding);
        mSpinner.setBackgroundColor(0xCC333333);
        mDialog.setContentView(mSpinner);
        Window window = mDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    /** SPIN_INDETERMINATE, the one style, is the spinner. */
    public KProgressHUD setStyle(Style style) {
        return this;
    }

    /** The spinner turns this many times faster than one turn a second. */
    public KProgressHUD setAnimationSpeed(int animationSpeed) {
        mAnimationSpeed = Math.max(1, animationSpeed);
        return this;
    }

    /** How dark the screen behind the HUD gets, 0 to 1. */
    public KProgressHUD setDimAmount(float dimAmount) {
        mDialog.getWindow().setDimAmount(dimAmount);
        return this;
    }

    public KProgressHUD show() {
        RotateAnimation spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spin.setDuration(1000 / mAnimationSpeed);
        spin.setRepeatCount(Animation.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        mSpinner.startAnimation(spin);
        mDialog.show();
        return this;
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void dismiss() {
        mSpinner.clearAnimation();
        if (mDialog.isShowing()) mDialog.dismiss();
    }
}
