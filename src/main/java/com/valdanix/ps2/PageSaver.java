package com.valdanix.ps2;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.json.JSONObject;

/**
 * After a page is saved in the camera flow, asks whether another page follows: next returns with
 * needNext, done returns without it. Note opens the note editor for the saved page and leaves the
 * question up.
 */
public class PageSaver {
    public static void save(final EmphasisActivity activity, final JSONObject page) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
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
                .setNeutralButton(R.string.page_saver_note, null)
                .setCancelable(false)
                .show();
        // Set on the shown button, as the builder's listeners close the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoteEditorFragment.show(activity, page);
            }
        });
    }
}
