/*
 * Tests how MainActivity behaves around its three-permission request under Robolectric. It covers
 * loading the React Native context when permissions are held or granted, finishing on a refusal
 * that may be asked again, and guiding to the app's settings after a refusal for good. Each test
 * builds the activity with setup and reads the context from MainApplication's host, which is null
 * while nothing has loaded. Permission answers are given by calling onRequestPermissionsResult
 * directly and idling the main looper.
 */
package com.valdanix.ps2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.facebook.react.bridge.ReactContext;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The app starts from MainApplication and MainActivity, behind the permission check. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.INTERNET};
    private File root;

    @Before
    public void setUp() {
        // The app's data root on shadow external storage, given to the PSDb singleton before each
        // test; loading writes font.ttf there.
        root = new File(Environment.getExternalStorageDirectory(), "valdanix/scannote");
        root.mkdirs();
        PSDb.getInstance().initRoot(root.getAbsolutePath());
    }

    private ReactContext reactContext() {
        return ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
    }

    /** Answers the activity's permission request as the user would, granting or refusing all. */
    private void answer(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A new int array is all zeros, which is PERMISSION_GRANTED, so granting only needs the
        // app-wide grant; refusing fills PERMISSION_DENIED.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Runs the work the answer posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedPermissionsLoadTheApp() throws Exception {
        // Granted before the activity is built, so no request is made at all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // where the exported pictures' folder goes stands a file, which can't be listed
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "com.valdanix.ps2");
        pictures.getParentFile().mkdirs();
        assertTrue(pictures.createNewFile());
        // The load must still succeed with that file in the way.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ReactContext context = reactContext();
        assertTrue(context.getNativeModule("ps") instanceof PSModule);
        assertTrue(context.getNativeModule("psutil") instanceof PSUtilModule);
        assertEquals(activity, context.getCurrentActivity());
        // Loading has copied a non-empty font file into the data root.
        assertTrue(new File(root, "font.ttf").length() > 0);
    }

    @Test
    public void permissionsGrantedAtThePromptLoadTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One request for all three permissions; nothing loads while it is open.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        assertNull(reactContext());
        // an interrupted request answers with empty arrays: still nothing loads
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertNull(reactContext());
        answer(activity, true);
        assertTrue(reactContext().getNativeModule("ps") instanceof PSModule);
    }

    @Test
    public void refusalThatMayBeAskedAgainFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A rationale for every permission marks a refusal that may be asked again.
        for (String permission : PERMISSIONS) {
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        answer(activity, false);
        assertTrue(activity.isFinishing());
        assertNull(reactContext());
    }

    @Test
    public void refusalForGoodLeadsThroughSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no rationale set, the refusal counts as for good: the activity stays and a guide
        // dialog shows.
        answer(activity, false);
        assertFalse(activity.isFinishing());
        AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        guide.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The guide's positive button opens this app's details in the system settings for a
        // result.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.intent.getAction());
        // back from the settings with the permissions still missing: the guide comes again
        activity.onActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // With the permissions now held, the same result closes the guide and loads the app.
        activity.onActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        assertFalse(again.isShowing());
        assertTrue(reactContext().getNativeModule("psutil") instanceof PSUtilModule);
        // The guide's negative button then finishes the activity.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
