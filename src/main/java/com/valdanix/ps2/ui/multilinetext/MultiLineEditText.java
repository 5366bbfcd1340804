/*
 * Text editor view that anchors its content to the top edge, so several lines fill downward from
 * the top.
 */
package com.valdanix.ps2.ui.multilinetext;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.view.Gravity;

public class MultiLineEditText extends AppCompatEditText {

    public MultiLineEditText(Context context) {
        super(context);
        setGravity(Gravity.TOP);
    }
}
