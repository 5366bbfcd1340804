/*
 * React Native module named psutil that gives script code native actions: camera and transform
 * screens, file viewing and sharing, feedback and rating, a progress spinner, toasts, event
 * tracking, app metadata and a small key/value store. Camera and transform launches record the
 * target book, folder and page in one PrecreatePage and keep the script callback.
 * onActivityResult, registered in the constructor, routes a captured image to TransformActivity.
 * It then returns the saved page JSON to whichever callback is pending. Each launch clears the
 * other callback, so only one result path is live.
 */
package com.valdanix.ps2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.sandrios.sandriosCamera.internal.SandriosCamera;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PSUtilModule extends ReactContextBaseJavaModule implements ActivityEventListener {

  private static final String TAG = "psutil";
  /**
   * Static, so one spinner is shared by every instance of the module. Show and hide check it so
   * spinners do not stack.
   */
  private static KProgressHUD progressHud;
  private final PSDb inst = PSDb.getInstance();
  public Callback cameraCallback;
  public Callback transformCallback;
  /**
   * Script-side cache. Every access locks on the class object, so reads, writes and takes do not
   * interleave.
   */
  private final Map<String, String> valueMap = new HashMap<>();
  /**
   * Request codes that tell a camera result from a transform result in onActivityResult.
   */
  private final int CAPTURE_MEDIA = 18;
  private final int REQUEST_TRANSFORM = 19;
  /**
   * Holds target ids between a launch call and startTransformActivity. Each launch overwrites the
   * fields it sets, and cameraActivity leaves pageId as the last transform launch set it.
   */
  private PrecreatePage precreatePage = new PrecreatePage();

  public PSUtilModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // Registration makes onActivityResult below receive results of activities started through the
    // current activity.
    this.getReactApplicationContext().addActivityEventListener(this);
  }

  /**
   * Reads a string from the application's manifest meta-data. It returns null when the package
   * lookup fails or the key is absent.
   */
  private String applicationMeta(String metaId) {
    String meta = null;
    try {
      ReactApplicationContext ctx = this.getReactApplicationContext();
      PackageManager pm = ctx.getPackageManager();
      ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
      meta = ai.metaData.getString(metaId);
    } catch (PackageManager.NameNotFoundException ignored) {}
    return meta;
  }

  @ReactMethod
  private void getAppVersion(Callback callback) {
    String version = "";
    try {
      Context ctx = this.getReactApplicationContext();
      PackageManager packageManager = ctx.getPackageManager();
      PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
      version = packageInfo.versionName;
    } catch (Exception ignored) {}
    if (callback != null) {
      callback.invoke(version);
    }
  }

  /**
   * Maps the file extension to a MIME type and falls back to application/pdf when nothing matches;
   * for example, notes.png gives image/png.
   */
  private static String getMimeType(String url) {
    String type = null;
    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
    if (extension != null) {
      type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
    return type == null ? "application/pdf" : type;
  }

  /**
   * Passes the image path and the stored PrecreatePage fields as extras, which TransformActivity
   * reads in loadPage. The result comes back to onActivityResult under REQUEST_TRANSFORM. byCamera
   * and needNext are true on the camera path and false when editing an existing image.
   */
  private void startTransformActivity(String imagePath, boolean byCamera, boolean needNext) {
    Tracker.track(this.getReactApplicationContext(), "startTransformActivity");
    MainActivity activity = (MainActivity) getCurrentActivity();
    Intent intent = new Intent(activity, TransformActivity.class);
    intent.putExtra("imagePath", imagePath);
    intent.putExtra("pageId", precreatePage.pageId);
    intent.putExtra("bookId", precreatePage.bookId);
    intent.putExtra("bookName", precreatePage.bookName);
    intent.putExtra("folderId", precreatePage.folderId);
    intent.putExtra("byCamera", byCamera);
    intent.putExtra("needNext", needNext);
    activity.startActivityForResult(intent, REQUEST_TRANSFORM);
  }

  @ReactMethod
  public void cameraActivity(Integer bookId, Integer folderId, String bookName, Callback callback) {
    Tracker.track(this.getReactApplicationContext(), "launch_camera");
    precreatePage.bookId = bookId;
    precreatePage.bookName = bookName;
    precreatePage.folderId = folderId;
    MainActivity activity = (MainActivity) getCurrentActivity();
    this.cameraCallback = callback;
    this.transformCallback = null;
    new SandriosCamera(activity, CAPTURE_MEDIA)
        .setShowPicker(false)
        .setMediaAction(101)
        .setMediaQuality(13)
        .launchCamera();
  }

  @ReactMethod
  public void feedback() {
    Tracker.track(this.getReactApplicationContext(), "feedback");
    FeedbackHelper.sendFeedback(this.getReactApplicationContext());
  }

  @ReactMethod
  public void getApplicationMeta(String metaId, Callback callback) {
    String meta = applicationMeta(metaId);
    if (callback != null) {
      callback.invoke(meta);
    }
  }

  @ReactMethod
  public void getCacheValue(String key, Callback callback) {
    String value;
    synchronized (this.getClass()) {
      value = valueMap.get(key);
    }
    // A missing key gives null to the callback.
    callback.invoke(value);
  }

  @Override
  public String getName() {
    return "psutil";
  }

  @ReactMethod
  public void hideProgressHud() {
    // Clearing the field lets the next showProgressHud create a new spinner.
    if (progressHud != null) {
      progressHud.dismiss();
      progressHud = null;
    }
  }

  @ReactMethod
  public void isDevMode(Callback callback) {
    // True only when the APP_CHANNEL meta-data is exactly dev; a missing value gives false.
    boolean devMode = "dev".equals(applicationMeta("APP_CHANNEL"));
    if (callback != null) {
      callback.invoke(devMode);
    }
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    // The name is only for tracking; an unknown request code logs an empty name.
    String requestName = "";
    switch (requestCode) {
      case CAPTURE_MEDIA:
        requestName = "CAPTURE_MEDIA";
        break;
      case REQUEST_TRANSFORM:
        requestName = "REQUEST_TRANSFORM";
        break;
      default:
        break;
    }
    Tracker.trackEventWithArgs(
        this.getReactApplicationContext(),
        "onActivityResult",
        "requestCode",
        requestName,
        "resultCode",
        resultCode);
    boolean cameraResult = false;
    boolean transformResult = false;
    if (requestCode == CAPTURE_MEDIA) {
      // a captured photo goes on to the transform screen first
      if (resultCode == Activity.RESULT_OK) {
        // The camera returns its file path in this extra. The camera callback stays pending until
        // the transform screen it opens reports back.
        String capturedImagePath =
            data.getStringExtra("com.sandrios.sandriosCamera.camera_video_file_path");
        startTransformActivity(capturedImagePath, true, true);
      }
    } else if (requestCode == REQUEST_TRANSFORM) {
      // A successful transform completes both paths. Which callback fires depends on which one the
      // last launch left set.
      if (resultCode == Activity.RESULT_OK) {
        transformResult = true;
        cameraResult = true;
      }
    }
    // The camera callback gets the page JSON and the needNext flag, then is cleared so a later
    // result cannot reach it twice.
    if (cameraResult && this.cameraCallback != null) {
      String page = data.getExtras().getString("result_page");
      boolean needNext = data.getExtras().getBoolean("needNext");
      this.cameraCallback.invoke(page, needNext);
      this.cameraCallback = null;
    }
    if (transformResult && this.transformCallback != null) {
      // Uses the same "result_page" extra, the saved page's JSON, as the camera path.
      String page = data.getExtras().getString("result_page");
      this.transformCallback.invoke(page);
      this.transformCallback = null;
    }
  }

  @Override
  public void onNewIntent(Intent intent) {}

  @ReactMethod
  public void openFile(String path, Callback callback) {
    Tracker.track(this.getReactApplicationContext(), "openFile");
    Intent i = new Intent();
    // NEW_TASK is needed because the activity is started from the application's base context, not
    // from an activity.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    i.setAction(Intent.ACTION_VIEW);
    String mimeType = getMimeType(path);
    i.setDataAndType(Uri.fromFile(new File(path)), mimeType);
    this.getReactApplicationContext().getBaseContext().startActivity(i);
    // The callback fires right after the launch and does not wait for the viewer.
    callback.invoke();
  }

  @ReactMethod
  public void rating() {
    Tracker.track(this.getReactApplicationContext(), "rating");
    Rating.open(this.getReactApplicationContext());
  }

  @ReactMethod
  public void reportBug() {
    Tracker.track(this.getReactApplicationContext(), "reportBug");
    FeedbackHelper.reportBug(this.getReactApplicationContext());
  }

  @ReactMethod
  public void sendFile(String path, String title, String message, Callback callback) {
    Tracker.track(this.getReactApplicationContext(), "sendFile");
    Intent i = new Intent();
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    i.setAction(Intent.ACTION_SEND);
    i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
    String mimeType = getMimeType(path);
    i.setType(mimeType);
    // Subject and text are only added when given, and the callback again fires right after the
    // launch.
    if (title != null) {
      i.putExtra(Intent.EXTRA_SUBJECT, title);
    }
    if (message != null) {
      i.putExtra(Intent.EXTRA_TEXT, message);
    }
    this.getReactApplicationContext().getBaseContext().startActivity(i);
    callback.invoke();
  }

  @ReactMethod
  public void setCacheValue(String key, String value) {
    synchronized (this.getClass()) {
      // A null value deletes the key instead of storing null.
      if (value != null) {
        valueMap.put(key, value);
      } else {
        valueMap.remove(key);
      }
    }
  }

  @ReactMethod
  public void showProgressHud(Callback callback) {
    // Reuses a spinner that is already showing, so repeated calls create only one.
    if (progressHud == null) {
      progressHud =
          KProgressHUD.create(this.getCurrentActivity())
              .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
              .setAnimationSpeed(2)
              .setDimAmount(0.5f)
              .show();
    }
    if (callback != null) {
      callback.invoke();
    }
  }

  @ReactMethod
  public void sleepAndExec(final Integer delay, final Callback callback) {
    // Sleeps on a background thread for delay milliseconds, then invokes the callback from that
    // thread. An interruption ends the wait early but still invokes it.
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        try {
          Thread.sleep(delay);
        } catch (InterruptedException ignored) {}
        if (callback != null) {
          callback.invoke();
        }
        return null;
      }
    }.execute((Void) null);
  }

  @ReactMethod
  public void takeCacheValue(String key, Callback callback) {
    String value;
    synchronized (this.getClass()) {
      // Reads and removes in one locked step, so a value is handed out only once.
      value = valueMap.remove(key);
    }
    callback.invoke(value);
  }

  @ReactMethod
  public void toast(String message, int duration) {
    Toast.makeText(this.getReactApplicationContext(), message, duration).show();
  }

  @ReactMethod
  public void trackEvent(String name, String argName, String argValue) {
    // A null or blank argument name sends the plain event; otherwise the name and value go along.
    if (argName == null || argName.trim().isEmpty()) {
      Tracker.track(this.getReactApplicationContext(), name);
    } else {
      Tracker.trackEventWithArgs(this.getReactApplicationContext(), name, argName, argValue);
    }
  }

  @ReactMethod
  public void transformActivity(
      Integer pageId,
      Integer bookId,
      Integer folderId,
      String bookName,
      String imagePath,
      Callback callback) {
    Tracker.track(this.getReactApplicationContext(), "launch_transform");
    precreatePage.pageId = pageId;
    precreatePage.bookId = bookId;
    precreatePage.bookName = bookName;
    precreatePage.folderId = folderId;
    this.cameraCallback = null;
    this.transformCallback = callback;
    startTransformActivity(imagePath, false, false);
  }

  /**
   * Boxed fields stay null until a launch sets them.
   */
  class PrecreatePage {

    public Integer pageId;
    public Integer bookId;
    public Integer folderId;
    public String bookName;
  }
}
