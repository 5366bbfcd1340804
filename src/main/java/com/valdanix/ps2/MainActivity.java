/*
 * Hosts the React Native app and gates its start on runtime permissions. onCreate shows the splash
 * screen, sets up tracking, and passes a list of permissions to PermissionRequester. The React
 * component loads through the custom delegate, either at once when checkPermissions returns true
 * or later from onGranted. Loading creates the PSDb singleton, starts the React app, and then
 * makes sure the native font file exists. Each onCreate also deletes cached temp images and the
 * app's exported pictures folder, and permission and activity results are forwarded to the
 * requester.
 */
package com.valdanix.ps2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.cboy.rn.splashscreen.SplashScreen;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ReactActivity implements PermissionRequester.PermissionCallback {

    private PermissionRequester permissionHandler;
    private MainActivityDelegate reactDelegate;

    /**
     * Deletes only files in the app cache dir whose names start with "temp_Image_". A failed
     * delete is ignored, since delete's return value is not checked and exceptions are swallowed.
     */
    public static void clearCacheImages(Context context) {
        File dir = context.getCacheDir();
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                return name.startsWith("temp_Image_");
            }
        });
        // listFiles returns null when the folder cannot be listed; in that case there is nothing
        // to delete.
        if (files == null) return;
        for (File file : files) {
            try {
                file.delete();
            }
            catch (Exception exp) {

            }
        }
    }

    /**
     * Copies in 7 KB chunks (7 * 1024 = 7168 bytes). Errors are only printed; the caller is not
     * told, and a partial dest is deleted, so the next start copies it again.
     */
    public static void copyAsset(Context context, String filename, File dest){
        try (InputStream in = context.getResources().getAssets().open(filename);
             FileOutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[7 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
            dest.delete();
        }
    }

    /**
     * Each entry pairs a manifest permission name with a display title for PermissionRequester.
     * There are three entries, in the order storage, camera and network.
     */
    private JSONArray buildPermissionList() {
        JSONArray permissions = new JSONArray();
        try {
            JSONObject storagePermission = new JSONObject();
            storagePermission.put("name", Manifest.permission.WRITE_EXTERNAL_STORAGE);
            storagePermission.put("title", "存储权限");
            permissions.put(storagePermission);
            JSONObject cameraPermission = new JSONObject();
            cameraPermission.put("name", Manifest.permission.CAMERA);
            cameraPermission.put("title", "访问相机权限");
            permissions.put(cameraPermission);
            JSONObject internetPermission = new JSONObject();
            internetPermission.put("name", Manifest.permission.INTERNET);
            internetPermission.put("title", "使用网络权限");
            permissions.put(internetPermission);
        }
        catch (JSONException exp) {
        }
        return permissions;
    }

    private void prepareFont() {
        // The native side decides where the font lives. The asset to copy is looked up by that
        // path's file name, and the copy happens only when the file is missing, so later starts
        // skip it.
        File fontFile = new File(PSDb.getInstance().getFontPath());
        if (!fontFile.exists()) {
            copyAsset(this, fontFile.getName(), fontFile);
            Log.i("main", "copy: " + fontFile.getAbsolutePath());
        }
        Log.i("main", "initFont: " + fontFile.getAbsolutePath());
        PSDb.getInstance().initFont();
    }

    private void clearExportedPictures() {
        // The folder is Pictures/<package name> on public external storage. Only its direct
        // children are deleted, and any file that fails to delete is skipped.
        File pictureDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getPackageName());
        if (pictureDir.exists()) {
            File[] children = pictureDir.listFiles();
            // null when the folder can't be read
            if (children == null) return;
            for (File child : children) {
                try {
                    child.delete();
                }
                catch (Exception exp) {

                }
            }
        }
    }

    @Override
    public void onGranted() {
        // Called by PermissionRequester once the requested permissions are granted, to start the
        // app that onCreate held back.
        reactDelegate.loadComponent(getMainComponentName());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        if (reactDelegate == null) {
            // The delegate is cached so that onCreate and onGranted call loadComponent on the same
            // instance the base activity uses.
            reactDelegate = new MainActivityDelegate(this, getMainComponentName());
        }
        return reactDelegate;
    }

    @Override
    protected String getMainComponentName() {
        return "app";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is forwarded; resultCode and data are not used.
        permissionHandler.handleActivityResult(requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SplashScreen.show(this);
        super.onCreate(savedInstanceState);
        Tracker.init(this);
        Tracker.track(this, "MainActivity");
        permissionHandler = new PermissionRequester(this, this, this.buildPermissionList());
        if (permissionHandler.checkPermissions()) {
            // Loads immediately only when every permission is already held; otherwise loading
            // waits for onGranted.
            reactDelegate.loadComponent(getMainComponentName());
        }
        clearCacheImages(this);
        clearExportedPictures();
        FeedbackHelper.init(this.getApplication(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Tracker.flush(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Tracker.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker.onResume(this);
    }

    /**
     * Its loadApp does nothing, so the React app starts only when loadComponent calls the base
     * loadApp directly.
     */
    private class MainActivityDelegate extends ReactActivityDelegate {
        public MainActivityDelegate(Activity activity, String mainComponentName) {
            super(activity, mainComponentName);
        }

        protected void loadComponent(String mainComponentName) {
            // Called for its side effect: it creates the singleton and sets the native storage
            // root before React starts.
            PSDb.getInstance();
            super.loadApp(mainComponentName);
            // Runs after the React app has started, so the font copy and initFont do not delay the
            // start of loading.
            prepareFont();
        }

        @Override
        protected void loadApp(String mainComponentName) {
            // the app is loaded through loadComponent instead
        }
    }
}
