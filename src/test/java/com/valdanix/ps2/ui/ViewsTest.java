/*
 * Builds each React Native view through the view manager that the UIManagerModule of
 * MainActivity's React context holds under the view's name, and checks what the view shows and
 * which events it sends. setUp swaps the context's jsEventEmitter for a lambda that records each
 * event as its name, a space and its payload, so last() gives the newest and the assertions
 * compare exact text. Views are laid out at 300 x 400 in the activity. The test images are solid
 * 200 x 100 PNGs in the cache dir, so one pixel shows which file a view holds. The pager tests
 * share paths, which pager() extends and tests edit and send again.
 */
package com.valdanix.ps2.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.valdanix.ps2.MainActivity;
import com.valdanix.ps2.MainApplication;
import com.valdanix.ps2.PSDb;
import com.valdanix.ps2.ui.multilinetext.MultiLineEditText;
import com.valdanix.ps2.ui.multilinetext.MultiLineTextManager;
import com.valdanix.ps2.ui.pageviewer.PageViewer;
import com.valdanix.ps2.ui.pageviewer.PageViewerManager;
import com.valdanix.ps2.ui.quadselector.QuadSelectorManager;
import com.valdanix.ps2.ui.quadselector.QuadSelectorView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The RN views, each made by the manager its package registers, their events reaching JS. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Page i is drawn in COLORS[i], so pager() can make at most five pages.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN};
    private final List<String> events = new ArrayList<>();
    private MainActivity activity;
    private ReactApplicationContext context;
    private PageViewerManager pagerManager;
    /**
     * Entries added before pager() come first; removing one and calling setImages again models a
     * page whose path went away.
     */
    private final WritableNativeArray paths = new WritableNativeArray();

    @Before
    public void setUp() {
        File root = new File(Environment.getExternalStorageDirectory(), "valdanix/scannote");
        root.mkdirs();
        PSDb.getInstance().initRoot(root.getAbsolutePath());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        context = (ReactApplicationContext) ((MainApplication) activity.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
        // The view tag is dropped; each event is kept as its name and its text form.
        context.jsEventEmitter = (tag, name, event) -> events.add(name + " " + event);
        pagerManager = (PageViewerManager) manager("PageViewer");
    }

    private ViewManager manager(String name) {
        return context.getNativeModule(UIManagerModule.class).getViewManager(name);
    }

    /** A view made by its manager, shown in the activity at 300x400 and laid out. */
    private View view(String name) {
        // A ThemedReactContext over the activity, as a manager gets when React creates a view.
        View view = manager(name).createView(new ThemedReactContext(context, activity));
        view.setId(7);
        activity.setContentView(view, new ViewGroup.LayoutParams(300, 400));
        // Lets the layout pass run, so the view has its 300 x 400 size before any touch.
        idle();
        return view;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last() {
        return events.get(events.size() - 1);
    }

    private static WritableNativeArray array(Object... values) {
        WritableNativeArray array = new WritableNativeArray();
        for (Object value : values) array.add(value);
        return array;
    }

    private String image(String name, int color) throws Exception {
        // One colour over 200 x 100: any pixel, such as (5, 5), tells which file was decoded.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The same name gives the same file, so writing again replaces the image, as the reload
        // test does with p2.png.
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    private PageViewer pager(int pages, int startIndex) throws Exception {
        PageViewer pager = (PageViewer) view("PageViewer");
        for (int i = 0; i < pages; i++) paths.add(image("p" + i + ".png", COLORS[i]));
        pagerManager.setStartIndex(pager, startIndex);
        pagerManager.setImages(pager, paths);
        idle();
        return pager;
    }

    private static Bitmap bitmap(PageViewer pager, int index) {
        // Reads the page's ImageView through the adapter; a null drawable counts as not decoded.
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) pager.getAdapter().instantiateItem(pager, index)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    /** 1 for each page that holds a decoded bitmap, else 0. */
    private static String decoded(PageViewer pager) {
        StringBuilder pages = new StringBuilder();
        // One digit a page in index order, e.g. "10011" for five pages shown at index 4: that
        // page, page 3 before it and page 0 after it by wrapping.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) pages.append(bitmap(pager, i) != null ? 1 : 0);
        return pages.toString();
    }

    /** A finger down at (x1, y1), moved to (x2, y2) if elsewhere, and lifted. */
    private static void finger(View view, float x1, float y1, float x2, float y2) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // A tap sends no move, so the view sees DOWN then UP at one point; a drag's move comes 50
        // ms in and its lift 100 ms in.
        if (x1 != x2 || y1 != y2) view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    @Test
    public void multiLineTextSendsTheWholeTextAsTyped() {
        MultiLineEditText text = (MultiLineEditText) view("MultiLineText");
        ((MultiLineTextManager) manager("MultiLineText")).setText(text, "Dear");
        // setText alone sends the change, before any typing.
        assertEquals("topChange {\"text\":\"Dear\"}", last());
        // Appending to the Editable counts as typing; the event carries the whole text, not the
        // part added.
        text.getText().append(" sir");
        assertEquals("topChange {\"text\":\"Dear sir\"}", last());
    }

    @Test
    public void pageViewerShowsPagesAndSendsSelectionsAndTaps() throws Exception {
        PageViewer pager = pager(3, 1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("topPageSelected {\"position\":1}", last());
        assertEquals(COLORS[1], bitmap(pager, 1).getPixel(5, 5));
        // a swipe ends in the pager's selection
        pager.setCurrentItem(2);
        assertEquals("topPageSelected {\"position\":2}", last());
        finger((View) pager.getAdapter().instantiateItem(pager, 2), 10, 10, 10, 10);
        // the photo view tells of a tap once no second tap can follow
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
        // Sent only once the double-tap timeout has passed on the looper's clock.
        assertEquals("topPhotoTap {}", last());
        image("p2.png", Color.MAGENTA);
        // reloadImage with no arguments; the current page 2 then shows the overwritten file.
        pagerManager.receiveCommand(pager, pagerManager.getCommandsMap().get("reloadImage"), array());
        assertEquals(Color.MAGENTA, bitmap(pager, 2).getPixel(5, 5));
    }

    @Test
    public void onlyTheCurrentPageAndItsNeighboursStayDecodedWrappingAtTheEnds() throws Exception {
        // Start index 9 with five pages.
        PageViewer pager = pager(5, 9);
        // past the end: the last page
        assertEquals(4, pager.getCurrentItem());
        assertEquals("10011", decoded(pager));
        pagerManager.setStartIndex(pager, 0);
        idle();
        // Index 0: pages 4 (wrapped), 0 and 1.
        assertEquals("11001", decoded(pager));
        pager.setCurrentItem(2);
        idle();
        // Index 2: pages 1, 2 and 3; pages 4 and 0 are released.
        assertEquals("01110", decoded(pager));
        // a negative start index shows nothing new
        pagerManager.setStartIndex(pager, -1);
        idle();
        assertEquals("01110", decoded(pager));
    }

    @Test
    public void imagesWithoutAPathRemoveItsPage() throws Exception {
        PageViewer pager = pager(3, 2);
        // Drops p1 from the shared list, so the list sent again is p0, p2.
        paths.remove(1);
        pagerManager.setImages(pager, paths);
        idle();
        assertEquals(2, pager.getChildCount());
        // The pager stays on p2, which moves from index 2 to index 1.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(COLORS[2], bitmap(pager, 1).getPixel(5, 5));
    }

    @Test
    public void aPageWhoseFileIsMissingStaysEmpty() throws Exception {
        // Added before pager() runs, so the missing file is page 0, followed by p0 and p1.
        paths.add(new File(activity.getCacheDir(), "missing.png").getAbsolutePath());
        PageViewer pager = pager(2, 0);
        // With three pages, every page is a neighbour of index 0; only the missing file stays
        // empty.
        assertEquals("011", decoded(pager));
    }

    private void command(QuadSelectorView quad, String name, String arg) {
        QuadSelectorManager manager = (QuadSelectorManager) manager("QuadSelector");
        // Each command takes a single string argument, sent as a one-element array.
        manager.receiveCommand(quad, manager.getCommandsMap().get(name), array(arg));
        idle();
    }

    private void assertFrame(float... expected) throws Exception {
        // The payload follows the first space of the newest event; its frame field is itself JSON
        // text, an array of four points.
        JSONArray frame = new JSONArray(new JSONObject(last().substring(last().indexOf(' '))).getString("frame"));
        // Expected values run x, y for each corner in order; i / 2 picks the point and i % 2 the
        // axis, within 0.01.
        for (int i = 0; i < 8; i++) assertEquals(expected[i], frame.getJSONObject(i / 2).getDouble(i % 2 == 0 ? "x" : "y"), 0.01);
    }

    @Test
    public void quadSelectorFramesTheImageAndSendsASetFrameBackUnchangedUntilACornerMoves() throws Exception {
        QuadSelectorView quad = (QuadSelectorView) view("QuadSelector");
        // 200x100 in 300x400 with the frame's margin of 30: 1.2 view pixels a pixel, its corner at (30, 140)
        command(quad, "setImagePath", image("q.png", Color.BLUE));
        command(quad, "setShowFrame", "true");
        // A tap above the image with no frame set yet sends the default frame, the whole image.
        finger(quad, 150, 5, 150, 5);
        assertFrame(0, 0, 200, 0, 200, 100, 0, 100);
        String frame = "[{\"x\":20,\"y\":10},{\"x\":180,\"y\":20},{\"x\":170,\"y\":90},{\"x\":30,\"y\":80}]";
        command(quad, "setFrame", frame);
        // The set frame comes back as the very same text, quoted as a JSON string.
        String sent = "topQuadSelected {\"frame\":" + JSONObject.quote(frame) + "}";
        assertEquals(sent, last());
        // (170, 90) is at (234, 248) in the view
        finger(quad, 234, 248, 234, 248);
        // A tap on a corner that does not move it sends the same text again.
        assertEquals(sent, last());
        // the corner moves 1/2.5 of the finger's way: 75 view pixels move it 30, 25 image pixels
        finger(quad, 234, 248, 159, 173);
        // 234 - 159 = 75 view pixels, / 2.5 = 30, / 1.2 = 25 image pixels on each axis, so (170,
        // 90) becomes (145, 65); the other corners keep the set values.
        assertFrame(20, 10, 180, 20, 145, 65, 30, 80);
    }

    @Test
    public void quadSelectorKeepsItsImageAndQuadForAFileItCannotDecodeOrAFrameOfThreePoints() throws Exception {
        QuadSelectorView quad = (QuadSelectorView) view("QuadSelector");
        command(quad, "setImagePath", image("q.png", Color.BLUE));
        command(quad, "setShowFrame", "true");
        File broken = new File(activity.getCacheDir(), "broken.png");
        java.nio.file.Files.write(broken.toPath(), new byte[]{1, 2, 3});
        // Three bytes under a .png name; the view keeps the blue image and its default quad.
        command(quad, "setImagePath", broken.getAbsolutePath());
        // Only three points, so the frame is not taken.
        command(quad, "setFrame", "[{\"x\":20,\"y\":10},{\"x\":180,\"y\":20},{\"x\":170,\"y\":90}]");
        // the default quad's corner at (30, 140) moves 30 view pixels, 25 image pixels
        finger(quad, 30, 140, 105, 140);
        // (30, 140) is the default quad's corner (0, 0), and 75 view pixels to the right becomes
        // 25 image pixels, so it lands at (25, 0).
        assertFrame(25, 0, 200, 0, 200, 100, 0, 100);
    }
}
