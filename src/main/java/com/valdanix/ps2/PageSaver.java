package com.valdanix.ps2;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import org.json.JSONObject;

/**
 * After a page is saved in the camera flow, asks whether another page follows: next returns with
 * needNext, done returns without it.
 */
public class PageSaver {
    public static void save(final EmphasisActivity activity, JSONObject page) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.page_saver_title, page.optInt("index") + 1))
                .setMessage(R.string.page_saver_message)
                .setPositiveButton(R.string.page_saver_next, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finishWithResult(true);
                    }
                })
                .setNegativeButton(R.string.page_saver_done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finishWithResult(false);
                    }
                })
                .setCancelable(false)
                .show();
    }
}
