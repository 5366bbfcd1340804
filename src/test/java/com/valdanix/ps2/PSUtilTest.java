/*
 * Tests the "psutil" module after MainActivity has started under Robolectric with storage, camera
 * and internet permissions granted. It covers view and share intents for files, a small key/value
 * cache, a progress dialog, toasts, feedback and event tracking, values from the manifest, a
 * delayed callback, and the store rating intent. Each callback invocation's arguments are appended
 * to `got`, so tests can count calls, and last() returns the first argument of the latest one.
 */
package com.valdanix.ps2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** psutil as the started app joins it, rating included. */
@RunWith(RobolectricTestRunner.class)
public class PSUtilTest {
    private PSUtilModule psutil;
    private ShadowApplication app;
    private final List<Object[]> got = new ArrayList<>();
    /**
     * Keeps the whole argument array of every invocation.
     */
    private final Callback callback = args -> got.add(args);

    @Before
    public void setUp() {
        File root = new File(Environment.getExternalStorageDirectory(), "valdanix/scannote");
        root.mkdirs();
        PSDb.getInstance().initRoot(root.getAbsolutePath());
        app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.INTERNET);
        // A full activity setup creates the React context from which the psutil module is taken.
        Robolectric.buildActivity(MainActivity.class).setup();
        ReactContext context = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
        psutil = (PSUtilModule) context.getNativeModule("psutil");
        // Emptied so that the exact list comparisons below see only this test's entries.
        com.e.a.b.a_2.a().events.clear();
    }

    private Object last() {
        // Throws if no callback has fired yet.
        return got.get(got.size() - 1)[0];
    }

    @Test
    public void openFileViewsItWithItsType() {
        // The MIME type follows the extension; a path without one is sent as application/pdf, and
        // each call fires the callback once.
        psutil.openFile("/sdcard/a.png", callback);
        Intent view = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/a.png")), view.getData());
        assertEquals("image/png", view.getType());
        psutil.openFile("/sdcard/notes", callback);
        assertEquals("application/pdf", app.getNextStartedActivity().getType());
        assertEquals(2, got.size());
    }

    @Test
    public void sendFileSendsItWithSubjectAndText() {
        psutil.sendFile("/sdcard/March.pdf", "March", "the book", callback);
        Intent send = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals(Uri.fromFile(new File("/sdcard/March.pdf")), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("March", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("the book", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1, got.size());
    }

    @Test
    public void cacheHandsATakenValueOutOnce() {
        // take returns the value and removes it, so a second take gives null; setting null also
        // leaves nothing to get.
        psutil.setCacheValue("k", "v");
        psutil.getCacheValue("k", callback);
        assertEquals("v", last());
        psutil.takeCacheValue("k", callback);
        assertEquals("v", last());
        psutil.takeCacheValue("k", callback);
        assertEquals(null, last());
        psutil.setCacheValue("k", "w");
        psutil.setCacheValue("k", null);
        psutil.getCacheValue("k", callback);
        assertEquals(null, last());
    }

    @Test
    public void progressHudShowsOneDialogThatHideDismisses() {
        psutil.showProgressHud(callback);
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());
        int shown = ShadowDialog.getShownDialogs().size();
        // A second show adds no dialog, though both calls fire the callback.
        psutil.showProgressHud(callback);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(2, got.size());
        psutil.hideProgressHud();
        assertFalse(hud.isShowing());
    }

    @Test
    public void toastShowsForTheGivenDuration() {
        psutil.toast("saved", Toast.LENGTH_LONG);
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void feedbackAndReportBugOpenTheFeedbackScreen() {
        psutil.feedback();
        psutil.reportBug();
        // feedback and reportBug each log once under "FeedbackAPI".
        assertEquals(2, ShadowLog.getLogsForTag("FeedbackAPI").size());
        assertEquals(Arrays.asList("feedback", "reportBug"), com.e.a.b.a_2.a().events);
    }

    @Test
    public void trackEventSendsItsArgumentUnlessTheNameIsBlank() {
        // The argument is sent as a one-key JSON object; a blank or null name sends the event name
        // alone.
        psutil.trackEvent("opened", "screen", "home");
        psutil.trackEvent("closed", " ", "home");
        psutil.trackEvent("bare", null, null);
        assertEquals(Arrays.asList("opened {\"screen\":\"home\"}", "closed", "bare"), com.e.a.b.a_2.a().events);
    }

    @Test
    public void appInfoComesFromTheManifest() throws Exception {
        // getAppVersion is not public, so the test reaches it by reflection.
        java.lang.reflect.Method version = PSUtilModule.class.getDeclaredMethod("getAppVersion", Callback.class);
        version.setAccessible(true);
        version.invoke(psutil, callback);
        assertEquals("1.0", last());
        psutil.getApplicationMeta("ZHUGE_APPKEY", callback);
        assertEquals("YOUR_APP_KEY", last());
        // A key absent from the manifest meta-data gives null.
        psutil.getApplicationMeta("NO_SUCH_KEY", callback);
        assertEquals(null, last());
        psutil.isDevMode(callback);
        assertEquals(true, last());
    }

    @Test
    public void sleepAndExecCallsBackAfterTheDelay() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        long start = System.nanoTime();
        psutil.sleepAndExec(200, args -> done.countDown());
        // Waits up to 5 s for the callback, then requires at least the 200 ms delay to have
        // passed.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(200));
    }

    @Test
    public void ratingOpensTheStorePage() {
        psutil.rating();
        Intent store = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page is addressed by the app's package name.
        assertEquals("market://details?id=com.valdanix.ps2", store.getDataString());
    }
}
