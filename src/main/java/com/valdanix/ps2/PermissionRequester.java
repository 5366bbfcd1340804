/*
 * Runs a runtime-permission flow for the names in a JSON array of objects that each carry a "name"
 * field. If any name is missing, checkPermissions requests all of them at once, and the activity
 * must pass the outcome to onRequestPermissionsResult. A denial the system will no longer prompt
 * for opens a guide dialog that leads to the app's settings screen. That screen's return comes
 * back through handleActivityResult, which checks again and then either shows the guide again or
 * reports success through PermissionCallback.
 */
package com.valdanix.ps2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermissionRequester {
    /**
     * Both the permission request and the settings activity use this one code, so each result
     * handler can recognise its own return.
     */
    private static final int REQUEST_PERMISSION = 43981;
    private final Activity activity;
    private final PermissionCallback callback;
    private final JSONArray permissionArray;
    private final String[] permissionNames;
    private AlertDialog dialog;

    /**
     * Collects each entry's "name" in array order, and every check and request works from this
     * list.
     */
    public PermissionRequester(Activity activity, PermissionCallback callback, JSONArray permissionArray) {
        this.activity = activity;
        this.callback = callback;
        this.permissionArray = permissionArray;
        List<String> names = new ArrayList<>();
        for (int i = 0; i < permissionArray.length(); i++) {
            JSONObject object = permissionArray.optJSONObject(i);
            String name = object.optString("name");
            names.add(name);
        }
        this.permissionNames = names.toArray(new String[names.size()]);
    }

    private void requestPermissions(String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSION);
    }

    /**
     * The dialog cannot be cancelled, so the user either opens settings, after which the activity
     * stays and later gets handleActivityResult, or presses cancel, which finishes the activity.
     * Each call builds a new dialog, and dialog keeps only the latest one.
     */
    private void showGuideDialog() {
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.request_permission_dlg_title)
                .setMessage(R.string.request_permission_guide)
                .setPositiveButton(R.string.request_permission_grant, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        openAppSettings();
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activity.finish();
                    }
                })
                .setCancelable(false).show();
    }

    /**
     * Opens the system app-details page for this package; the shared request code sends the return
     * into handleActivityResult.
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, REQUEST_PERMISSION);
    }

    /**
     * Runs when the user comes back from settings and checks every name, stopping at the first one
     * not granted. Any missing permission brings the guide back; otherwise the guide is closed and
     * success is reported.
     */
    public void handleActivityResult(int requestCode) {
        if (requestCode == REQUEST_PERMISSION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean allPermissionsGranted = true;
            for (String permission : permissionNames) {
                int code = ContextCompat.checkSelfPermission(activity, permission);
                // Any result other than granted counts as missing.
                if (code != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
            if (!allPermissionsGranted) {
                showGuideDialog();
            } else {
                // The guide may still be open from an earlier denial, because it cannot be
                // cancelled.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                Toast.makeText(activity, R.string.request_permission_succ, Toast.LENGTH_SHORT).show();
                if (callback != null)
                    callback.onGranted();
            }
        }
    }

    /**
     * Call from the activity's onRequestPermissionsResult. Below API 23 nothing happens and the
     * callback never fires. An interrupted request (empty results) is ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION && grantResults.length > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean allPermissionsGranted = true;
            boolean isRequestAble = true;
            String permission;
            // isRequestAble ends false once any denied permission reports no rationale, and the
            // next denial after that breaks out of the loop. Example: results [denied, denied]
            // where the first rationale call returns false leads to the break and then the guide
            // dialog. If the first rationale call returns true and a later one false,
            // isRequestAble still ends false.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permission = permissions[i];
                    allPermissionsGranted = false;
                    if (!isRequestAble) {
                        break;
                    }
                    isRequestAble = activity.shouldShowRequestPermissionRationale(permission);
                }
            }
            if (!allPermissionsGranted) {
                // a denied permission that can no longer be requested leads to the settings guide
                if (!isRequestAble) {
                    showGuideDialog();
                } else {
                    // Every denial here can still be prompted again, so the activity is finished
                    // rather than sent to settings.
                    activity.finish();
                }
            } else {
                Toast.makeText(activity, R.string.request_permission_succ, Toast.LENGTH_SHORT).show();
                if (callback != null)
                    callback.onGranted();
            }
        }
    }

    /**
     * Requests the whole list, not only the missing names, as soon as one name is found not
     * granted. Example: with three names and the second denied, one request goes out for all three
     * and false is returned. An empty list, or an API level below 23, returns true.
     */
    public boolean checkPermissions() {
        boolean requestStarted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissionNames) {
                int result = ContextCompat.checkSelfPermission(activity, permission);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    requestStarted = true;
                    requestPermissions(permissionNames);
                    break;
                }
            }
        }

        return !requestStarted;
    }

    public interface PermissionCallback {
        void onGranted();
    }
}
