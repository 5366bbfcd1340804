// Stand-in for the SandriosCamera library's launcher (the device camera can't run here): launchCamera asks for a photo
// with a capture intent started for a result; the device (here the start) answers with the photo's path in the extra
// "com.sandrios.sandriosCamera.camera_video_file_path".
package com.sandrios.sandriosCamera.internal;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

public class SandriosCamera {
    private final Activity mActivity;
    private final int mRequestCode;
    private final Intent mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

    public SandriosCamera(Activity activity, int requestCode) {
        mActivity = activity;
        mRequestCode = requestCode;
    }

    public SandriosCamera setShowPicker(boolean showPicker) {
        mIntent.putExtra("showPicker", showPicker);
        return this;
    }

    public SandriosCamera setMediaAction(int mediaAction) {
        mIntent.putExtra("mediaAction", mediaAction);
        return this;
    }

    public SandriosCamera setMediaQuality(int mediaQuality) {
        mIntent.putExtra("mediaQuality", mediaQuality);
        return this;
    }

    public void launchCamera() {
        mActivity.startActivityForResult(mIntent, mRequestCode);
    }
}
