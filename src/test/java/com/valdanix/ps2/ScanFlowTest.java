/*
 * Drives the camera and re-edit flows under Robolectric by acting as Android's activity stack. A
 * PSUtilModule call makes MainActivity start a screen for a result. open() builds that screen from
 * the recorded intent and files its starter and request code in stack, and back() passes a
 * finishing screen's result code and intent to that starter. The photos are JPEGs drawn with AWT,
 * and tilt() feeds the accelerometer sample that starts page detection. Whatever the module hands
 * to cb lands in got, which tests read as a JSON page plus a flag for whether another page
 * follows, and check against records in the PSDb singleton.
 */
package com.valdanix.ps2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.Callback;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

/** The camera and re-edit flows through the native screens, the note editor from PageSaver. */
@RunWith(RobolectricTestRunner.class)
public class ScanFlowTest {
    /**
     * The starter of every flow and the last stop of back().
     */
    private MainActivity main;
    private PSUtilModule psutil;
    /**
     * The arguments of the latest callback: a page as JSON text at 0 and, from the camera flow,
     * the another-page flag at 1; null while no callback has come.
     */
    private Object[] got;
    private final Callback cb = args -> got = args;
    /** Android's activity stack: each open activity's starter and request code */
    private final Map<Activity, Object[]> stack = new HashMap<>();

    @Before
    public void setUp() {
        // The PSDb singleton gets its root first, ahead of any activity or test step that stores
        // pages.
        PSDb.getInstance().initRoot(new File(Environment.getExternalStorageDirectory(), "valdanix/scannote").getPath());
        // AsyncTask work runs at once on the thread that starts it, so the only queued work is
        // what gets posted to the main looper, which idle() drains.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        // Without a registered accelerometer, getDefaultSensor in tilt() would find none and no
        // sample could reach the screens' listeners.
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Looked up by its registered name in the React context that exists once MainActivity is
        // set up; calls on it stand for the JS app's calls.
        psutil = (PSUtilModule) ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext().getNativeModule("psutil");
    }

    /** a 600 x 450 photo: a light page (a quadrilateral) on a dark table, or the table alone */
    private static String photo(boolean page) throws Exception {
        BufferedImage img = new BufferedImage(600, 450, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(60, 55, 50));
        g.fillRect(0, 0, 600, 450);
        if (page) {
            g.setColor(new Color(235, 232, 225));
            // Corners (125,75), (475,110), (450,400), (100,350): the edges run about 351.7 on top,
            // 291.1 on the right, 353.6 at the bottom and 276.1 on the left, the source of the 354
            // x 291 expected after the crop.
            g.fillPolygon(new int[]{125, 475, 450, 100}, new int[]{75, 110, 400, 350}, 4);
            g.setColor(Color.DARK_GRAY);
            // A dark 150 x 12 bar at (200,200) inside the page stands for a line of text, so the
            // place where it lands shows a rotation.
            g.fillRect(200, 200, 150, 12);
        }
        // A new temp file on each call, so one photo never overwrites another that a test still
        // reads.
        File f = File.createTempFile("photo", ".jpg");
        ImageIO.write(img, "jpg", f);
        return f.getPath();
    }

    private static JSONObject json(Object text) throws Exception {
        return new JSONObject((String) text);
    }

    private static BufferedImage image(Object page) throws Exception {
        return ImageIO.read(new File(json(page).getString("image")));
    }

    /** a stored page in a new book */
    private static JSONObject page() throws Exception {
        long bookId = json(PSDb.getInstance().createBook(0, "Old")).getInt("id");
        return json(PSDb.getInstance().createPage(bookId, new JSONObject().put("image", photo(true)).toString()));
    }

    private static void idle() {
        // Runs every task posted to the main looper so far, such as AsyncTask results and the work
        // posted by clicks and started screens.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the device held upright: one accelerometer sample (the main looper left to the caller) */
    private static void tilt(Activity activity) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // 9.8 on the y axis alone is gravity along the device's long side, i.e. held upright; the
        // sample goes straight to the registered listeners, and whatever they post waits for
        // idle().
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0f, 9.8f, 0f}).build());
    }

    /** the activity that from started for a result is created and shown */
    private <T extends Activity> T open(Activity from, Class<T> cls) {
        // Takes the next start recorded on from and removes it from the shadow's queue, so a
        // second call sees the start after it, or null.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // Built from the very intent that was started, so its extras reach the new screen; setup()
        // takes it through create, start and resume.
        T activity = Robolectric.buildActivity(cls, started.intent).setup().get();
        // Kept so that back() knows whom to answer and with which request code.
        stack.put(activity, new Object[]{from, started.requestCode});
        idle();
        return activity;
    }

    /** the finished activity's result goes back to its starter */
    private Activity back(Activity done) {
        // A screen that has not called finish has no final result to pass back.
        assertTrue(done.isFinishing());
        Object[] s = stack.get(done);
        int code = (Integer) s[1], result = shadowOf(done).getResultCode();
        // Only two kinds of starter occur here: main, or the TransformActivity that opened the
        // enhancement screen; any other starter fails the cast.
        if (s[0] == main) main.onActivityResult(code, result, shadowOf(done).getResultIntent());
        else ((TransformActivity) s[0]).onActivityResult(code, result, shadowOf(done).getResultIntent());
        idle();
        // Returning the starter lets back(back(emphasis)) walk the chain and be checked against
        // main.
        return (Activity) s[0];
    }

    private static void tap(Activity activity, int id) {
        // performClick runs the listener at once; the idle() that follows lets posted work, such
        // as a dialog or a started screen, settle.
        activity.findViewById(id).performClick();
        idle();
    }

    /** the page's corners found on the first orientation sample, behind the HUD */
    private TransformActivity transform(Activity from) {
        TransformActivity transform = open(from, TransformActivity.class);
        // The checks pin the order: not busy before the sample, busy with the HUD dialog up after
        // it but before the looper runs, and neither once idle() has delivered the detection.
        assertFalse(ProgressHudHelper.isBusy());
        tilt(transform);
        assertTrue(ProgressHudHelper.isBusy() && ShadowDialog.getLatestDialog().isShowing());
        idle();
        assertFalse(ProgressHudHelper.isBusy() || ShadowDialog.getLatestDialog().isShowing());
        return transform;
    }

    /** crop, then the enhancement screen with one named thumbnail per algorithm */
    private EmphasisActivity crop(TransformActivity transform) {
        tap(transform, R.id.do_transform);
        EmphasisActivity emphasis = open(transform, EmphasisActivity.class);
        // Like the crop screen, this one gets an orientation sample before its thumbnails are
        // checked.
        tilt(emphasis);
        idle();
        ViewGroup thumbs = emphasis.findViewById(R.id.thumbContainer);
        // Each thumbnail is a group whose child 0 is the image clicked to choose it and whose
        // child 1 is its label.
        assertEquals(5, thumbs.getChildCount());
        assertEquals("Gray", ((TextView) ((ViewGroup) thumbs.getChildAt(3)).getChildAt(1)).getText().toString());
        return emphasis;
    }

    /** the camera flow up to the saved page and the question whether another follows; a note first, if given */
    private Object[] scan(int bookId, boolean next, String note) throws Exception {
        // Cleared so that a result left from an earlier scan cannot pass for this one.
        got = null;
        // The first test passes 0 and then finds a new book titled Scans; the second scan passes
        // that book's id.
        psutil.cameraActivity(bookId, 0, "Scans", cb);
        // Plays the camera's answer: RESULT_OK and the photo path under the camera's extra key,
        // with the request code that main used.
        main.onActivityResult(shadowOf(main).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK,
                new Intent().putExtra("com.sandrios.sandriosCamera.camera_video_file_path", photo(true)));
        EmphasisActivity emphasis = crop(transform(main));
        tap(emphasis, R.id.btnSave);
        // Saving does not finish the screen; it leaves the dialog asking whether another page
        // follows.
        assertFalse(emphasis.isFinishing());
        AlertDialog saver = (AlertDialog) ShadowDialog.getLatestDialog();
        if (note != null) { // the note editor opens over the question, which stays up
            // The neutral button opens the note editor, which is then found by its tag.
            saver.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            idle();
            DialogFragment editor = (DialogFragment) emphasis.getFragmentManager().findFragmentByTag("NoteEditorDialog");
            TextView text = editor.getDialog().findViewById(R.id.edtNote);
            assertEquals("", text.getText().toString());
            text.setText(note);
            editor.getDialog().findViewById(R.id.btnSave).performClick();
            idle();
            // After saving, the editor's dialog may be gone (null) or just hidden; either passes.
            assertFalse(editor.getDialog() != null && editor.getDialog().isShowing());
            assertTrue(saver.isShowing());
        }
        // Positive means another page follows, negative that the flow ends; got[1] reports which.
        saver.getButton(next ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Two hops: the enhancement screen answers the crop screen, which answers main, whose
        // result reaches cb.
        assertEquals(main, back(back(emphasis)));
        return got;
    }

    @Test
    public void cameraFlowSavesPagesIntoOneBookAndTellsWhetherAnotherFollows() throws Exception {
        Object[] first = scan(0, true, null);
        assertEquals(true, first[1]);
        // the JS app scans the next page into the book that the first one made
        int bookId = json(first[0]).getInt("bookId");
        Object[] last = scan(bookId, false, null);
        assertEquals(false, last[1]);
        assertEquals(bookId, json(last[0]).getInt("bookId"));
        // The second page of the book, counting from 0.
        assertEquals(1, json(last[0]).getInt("index"));
        assertEquals("Scans", json(PSDb.getInstance().loadBook(bookId)).getString("title"));
        // The expected sizes are the drawn page's bottom edge (about 353.6) and right edge (about
        // 291.1), each the longer of its opposite pair, within 8 pixels.
        assertEquals(354, image(last[0]).getWidth(), 8); // the detected page, straightened
        assertEquals(291, image(last[0]).getHeight(), 8);
    }

    @Test
    public void cancelledCameraStartsNothing() {
        psutil.cameraActivity(0, 0, "Scans", cb);
        // A cancelled camera comes back with no intent.
        main.onActivityResult(shadowOf(main).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertNull(got);
    }

    @Test
    public void reEditOfAPageRotatesTakesTheWholeImageAndEnhances() throws Exception {
        JSONObject page = page();
        // An existing page is re-edited: its id and book id are passed, with null where the
        // new-image test passes a photo path.
        psutil.transformActivity(page.getInt("id"), page.getInt("bookId"), 0, "Old", null, cb);
        TransformActivity transform = transform(main);
        tap(transform, R.id.btnRotateRight);
        tap(transform, R.id.btnDetectFull);
        EmphasisActivity emphasis = crop(transform);
        ((ViewGroup) ((ViewGroup) emphasis.findViewById(R.id.thumbContainer)).getChildAt(3)).getChildAt(0).performClick();
        idle();
        tap(emphasis, R.id.btnSave);
        // Unlike a camera scan, this save finishes the screen at once, with no question dialog.
        assertEquals(main, back(back(emphasis)));
        assertEquals(page.getInt("id"), json(got[0]).getInt("id"));
        BufferedImage img = image(got[0]);
        assertEquals(450, img.getWidth()); // the whole photo, turned
        // Turning right maps an original (x, y) to (449 - y, x): (243, 275) comes from (275, 206),
        // inside the bar's rows 200 to 211, and (150, 300) comes from (300, 299), on the light
        // page.
        Color c = new Color(img.getRGB(150, 300)), bar = new Color(img.getRGB(243, 275));
        // Equal red, green and blue: the Gray enhancement was applied.
        assertTrue(c.getRed() == c.getGreen() && c.getGreen() == c.getBlue());
        // turned right: the page's line of text now stands upright, left of the middle
        assertTrue(bar.getRed() < 120 && c.getRed() > 180);
    }

    @Test
    public void reEditWithANewImageKeepsADraggedCorner() throws Exception {
        // A new photo with page and book ids 0; the page lands in a new book titled New.
        psutil.transformActivity(0, 0, 0, "New", photo(true), cb);
        TransformActivity transform = transform(main);
        tap(transform, R.id.btnRotateLeft);
        View viewer = transform.findViewById(R.id.imageFrameViewer);
        // Down near the left top corner, moved 50 view pixels up and left, then lifted; event
        // times stay 0, as only positions matter here.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 60, 80}, {MotionEvent.ACTION_MOVE, 10, 30}, {MotionEvent.ACTION_UP, 10, 30}})
            viewer.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], e[2], 0));
        EmphasisActivity emphasis = crop(transform);
        tap(emphasis, R.id.btnSave);
        assertEquals(main, back(back(emphasis)));
        assertEquals("New", json(PSDb.getInstance().loadBook(json(got[0]).getInt("bookId"))).getString("title"));
        // turned left, the page is 291 wide at its top edge; its left top corner dragged out widens it
        assertTrue(image(got[0]).getWidth() > 320);
    }

    @Test
    public void backFromTheEnhancementsUndoesTheCropAndBackFromTheCropReturnsNothing() throws Exception {
        psutil.transformActivity(0, 0, 0, "Undo", photo(true), cb);
        TransformActivity transform = transform(main);
        EmphasisActivity emphasis = crop(transform);
        // Back from the enhancements finishes that screen and answers the crop screen, which stays
        // open.
        tap(emphasis, R.id.btnBack);
        assertEquals(transform, back(emphasis));
        assertFalse(transform.isFinishing());
        tap(transform, R.id.btnBack);
        // Back from the crop answers main without any call to cb.
        assertEquals(main, back(transform));
        assertNull(got);
        // the crop was dropped: the session's page is the whole photo again
        assertEquals(600, image(PSDb.getInstance().transformSavePage()).getWidth());
    }

    @Test
    public void aPhotoWithoutAPageOrAFileThatIsNoImageShowsTheFailure() throws Exception {
        // A photo of the table alone: no page is found, and a toast says so.
        psutil.transformActivity(0, 0, 0, "None", photo(false), cb);
        transform(main);
        assertEquals(main.getString(R.string.transform_detect_frame_failed), ShadowToast.getTextOfLatestToast());
        // a file that is no image: nothing to frame
        ShadowToast.reset();
        // Three bytes under a .jpg name.
        psutil.transformActivity(0, 0, 0, "None", java.nio.file.Files.write(File.createTempFile("photo", ".jpg").toPath(), new byte[]{1, 2, 3}).toString(), cb);
        transform(main);
        assertEquals(main.getString(R.string.transform_detect_frame_failed), ShadowToast.getTextOfLatestToast());
        // the crop tapped before the page has loaded goes on without a frame
        psutil.transformActivity(0, 0, 0, "None", photo(true), cb);
        // open() idles, but no orientation sample is sent, so no detection has run when the crop
        // is tapped.
        tap(open(main, TransformActivity.class), R.id.do_transform);
        assertEquals(EmphasisActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void noteFromTheSavedPagesQuestionIsStoredAndTheFlowEnds() throws Exception {
        Object[] done = scan(0, false, "signed 3 May");
        assertEquals(false, done[1]);
        // The note is read back from the stored page, not from the callback.
        assertEquals("signed 3 May", json(PSDb.getInstance().loadPage(json(done[0]).getInt("id"))).getString("note"));
    }

    @Test
    public void theNoteEditorKeepsItsPageWhenTheSystemMakesItsScreenAgain() throws Exception {
        // put changes only this local JSON, which is what the editor receives.
        JSONObject page = page().put("note", "first");
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        NoteEditorFragment.show(screen.get(), page);
        idle();
        // recreate destroys the activity and builds a new one; the editor must come back through
        // the fragment manager with its page and text.
        screen.recreate();
        idle();
        DialogFragment editor = (DialogFragment) screen.get().getFragmentManager().findFragmentByTag("NoteEditorDialog");
        TextView text = editor.getDialog().findViewById(R.id.edtNote);
        assertEquals("first", text.getText().toString());
        text.setText("second");
        editor.getDialog().findViewById(R.id.btnSave).performClick();
        // No idle() comes before this check, so the note must be stored by the time the click
        // returns; AsyncTask work counts, as it runs inline.
        assertEquals("second", json(PSDb.getInstance().loadPage(page.getInt("id"))).getString("note"));
    }
}
