/*
 * Exercises the module's photo session and book exports. A photo registered with
 * transformCreatePage becomes the session source; a frame is detected, transformTransform crops
 * and straightens it, emphasis enhances that crop, and transformSavePage stores the latest image
 * as a page in the book chosen by transformPrepareBook or in a new one. These calls share session
 * state, so their order matters: emphasis works from the crop, and undo goes back to the source.
 * Test photos are drawn with AWT as a dark background with a light quadrilateral at QUAD and a
 * dark bar standing for text. Exports write PDF, a single stacked image and RTF under the root's
 * export directory.
 */
package com.valdanix.ps2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The crop/enhance pipeline and the book exports of the "ps" module over pslib. */
@RunWith(RobolectricTestRunner.class)
public class PSSessionTest {
    /** the page's corners in photo(): leftTop, rightTop, rightBottom, leftBottom */
    private static final int[] QUAD = {125, 75, 475, 110, 450, 400, 100, 350};
    /**
     * Frame JSON keys in the same order as QUAD's pairs, so corner i matches QUAD[2i] and
     * QUAD[2i+1].
     */
    private static final String[] CORNERS = {"leftTop", "rightTop", "rightBottom", "leftBottom"};
    private PSModule ps;
    private File root;
    private Object got;
    /**
     * Stores the first callback argument; these tests read "" as a failed step.
     */
    private final Callback cb = args -> got = args.length > 0 ? args[0] : null;

    @Before
    public void setUp() {
        root = new File(Environment.getExternalStorageDirectory(), "valdanix/scannote");
        PSDb.getInstance().initRoot(root.getAbsolutePath());
        // Makes AsyncTask bodies run inline, so only main-looper posts need idling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ReactInstanceManager manager = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
        manager.createReactContext();
        ps = (PSModule) manager.getCurrentReactContext().getNativeModule("ps");
    }

    private String str() {
        // Idles the main looper so the posted result is delivered, then reads it as a path or JSON
        // string.
        shadowOf(Looper.getMainLooper()).idle();
        return (String) got;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> map() {
        shadowOf(Looper.getMainLooper()).idle();
        return (Map<String, Object>) got;
    }

    private static BufferedImage read(String path) throws Exception {
        return ImageIO.read(new File(path));
    }

    private static int luma(int rgb) {
        Color c = new Color(rgb);
        // Plain mean of the channels on a 0..255 scale: the page colour (235, 232, 225) gives 230,
        // the background (60, 55, 50) gives 55.
        return (c.getRed() + c.getGreen() + c.getBlue()) / 3;
    }

    private static byte[] jpeg(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG is lossy, so the tests compare colours by thresholds rather than exact values.
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static String file(byte[] bytes) throws Exception {
        return Files.write(File.createTempFile("photo", ".jpg").toPath(), bytes).toString();
    }

    /** w x h in one colour, or (page) a dark photo of a light page at QUAD with a line of text */
    private static BufferedImage image(int w, int h, Color color, boolean page) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // When page is true, color is ignored and callers pass null.
        g.setColor(page ? new Color(60, 55, 50) : color);
        g.fillRect(0, 0, w, h);
        if (page) {
            g.setColor(new Color(235, 232, 225));
            g.fillPolygon(new int[]{QUAD[0], QUAD[2], QUAD[4], QUAD[6]}, new int[]{QUAD[1], QUAD[3], QUAD[5], QUAD[7]}, 4);
            g.setColor(Color.DARK_GRAY);
            // A 150 x 12 dark bar inside the page quadrilateral serves as a line of text.
            g.fillRect(200, 200, 150, 12);
        }
        return img;
    }

    private String source(BufferedImage img) throws Exception {
        // Passing false makes the module ignore EXIF orientation; the result is the session's
        // source image path.
        ps.transformCreatePage(file(jpeg(img)), false, cb);
        return str();
    }

    private String crop(String frame) {
        ps.transformTransform(frame, cb);
        return str();
    }

    private Map<String, Object> save() {
        ps.transformSavePage(cb);
        return map();
    }

    @Test
    public void cropFindsStraightensEnhancesAndSavesThePage() throws Exception {
        // Saves in this test should land in a book titled "Scans", which is checked after the
        // save.
        ps.transformPrepareBook(0, 0, "Scans", cb);
        assertTrue(new File(source(image(600, 450, null, true))).exists());
        // With false, the detected corners come back as a JSON object keyed by CORNERS, each
        // within 6 px of QUAD.
        ps.transformDetectFrame(false, cb);
        String frame = str();
        JSONObject corners = new JSONObject(frame);
        for (int i = 0; i < 4; i++) {
            assertEquals(QUAD[2 * i], corners.getJSONObject(CORNERS[i]).getDouble("x"), 6);
            assertEquals(QUAD[2 * i + 1], corners.getJSONObject(CORNERS[i]).getDouble("y"), 6);
        }
        BufferedImage crop = read(crop(frame));
        // the longer of each pair of edges: 354 x 291, the page to its corners, no background left
        assertEquals(354, crop.getWidth(), 6);
        // Bottom edge (100,350) to (450,400) is about 353.6 long and beats the top's 351.7; right
        // edge (475,110) to (450,400) is about 291.1 and beats the left's 276.1.
        assertEquals(291, crop.getHeight(), 6);
        // Samples 3 px in from each corner; a bright pixel there means no dark background was
        // kept.
        int w = crop.getWidth() - 4, h = crop.getHeight() - 4;
        for (int[] p : new int[][]{{3, 3}, {w, 3}, {3, h}, {w, h}}) assertTrue(luma(crop.getRGB(p[0], p[1])) > 180);

        ps.emphasisPreview(cb);
        Map<String, Object> thumbs = map();
        // One thumbnail path per algorithm, keyed by the enum constant's name.
        assertEquals(5, thumbs.size());
        for (EmphasisActivity.EmphasisAlgorithm a : EmphasisActivity.EmphasisAlgorithm.values())
            assertTrue(new File((String) thumbs.get(a.name())).exists());
        ps.emphasis("gray", cb);
        // Drains the posted emphasis result so the save below stores the gray image.
        str();
        Map<String, Object> page = save();
        assertEquals(0, page.get("index"));
        ps.loadBook((Integer) page.get("bookId"), cb);
        assertEquals("Scans", map().get("title"));
        BufferedImage saved = read((String) page.get("image"));
        assertEquals(crop.getWidth(), saved.getWidth());
        Color c = new Color(saved.getRGB(60, 60));
        // Equal channels at (60, 60) show that the saved page is the gray enhancement.
        assertTrue(c.getRed() == c.getGreen() && c.getGreen() == c.getBlue());
    }

    @Test
    public void framesInBothFormsAndAFailedDetection() throws Exception {
        source(image(300, 200, Color.GRAY, false));
        ps.transformDetectFrame(false, cb);
        // The uniform image has no page edges, so detection fails with every coordinate 0.
        assertFalse(str().matches(".*[1-9].*")); // every corner 0
        // With true, the frame is the full image, so rightBottom equals the image size of 300 x
        // 200.
        ps.transformDetectFrame(true, cb);
        JSONObject full = new JSONObject(str());
        assertEquals(300, full.getJSONObject("rightBottom").getInt("x"));
        assertEquals(200, full.getJSONObject("rightBottom").getInt("y"));
        BufferedImage whole = read(crop(full.toString()));
        assertEquals(300, whole.getWidth());
        assertEquals(200, whole.getHeight());
        // A frame may also be a JSON array of four points in corner order; x from 10 to 110.5
        // gives a width of about 101, and y from 20 to 70 gives 50.
        BufferedImage part = read(crop("[{\"x\":10,\"y\":20},{\"x\":110.5,\"y\":20},{\"x\":110.5,\"y\":70},{\"x\":10,\"y\":70}]"));
        assertEquals(101, part.getWidth(), 1);
        assertEquals(50, part.getHeight());
        // A frame that cannot be parsed makes the crop fail with "".
        assertEquals("", crop("not a frame"));
    }

    @Test
    public void enhancementsComeFromTheCropAndUndoGoesBackToTheSource() throws Exception {
        source(image(600, 450, null, true));
        // An axis-aligned 270 x 200 frame lying inside the page and around the text bar.
        String crop = crop("[{\"x\":150,\"y\":130},{\"x\":420,\"y\":130},{\"x\":420,\"y\":330},{\"x\":150,\"y\":330}]");
        BufferedImage plain = read(crop);
        ps.emphasis("none", cb);
        // "none" returns the crop's own path unchanged.
        assertEquals(crop, str());
        ps.emphasis("blackwhite", cb);
        BufferedImage bw = read(str());
        int black = 0, white = 0;
        for (int y = 0; y < bw.getHeight(); y++)
            for (int x = 0; x < bw.getWidth(); x++) {
                int v = luma(bw.getRGB(x, y));
                // Black and white leaves every pixel near one extreme, and both kinds must be
                // common.
                assertTrue(v < 40 || v > 215);
                black += v < 40 ? 1 : 0;
                white += v > 215 ? 1 : 0;
            }
        assertTrue(black > 1000 && white > 1000);
        ps.emphasis("gray", cb); // from the crop, not from black and white: the text stays dark gray
        // Crop pixel (100, 76) is photo pixel (250, 206), inside the bar that spans 200..350 by
        // 200..212, so it must be a mid gray, not black.
        Color text = new Color(read(str()).getRGB(100, 76));
        assertTrue(text.getRed() == text.getBlue() && luma(text.getRGB()) > 40 && luma(text.getRGB()) < 120);
        ps.emphasis("sharpen", cb);
        BufferedImage sharp = read(str());
        int most = 0;
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 270; x++) most = Math.max(most, Math.abs(luma(sharp.getRGB(x, y)) - luma(plain.getRGB(x, y))));
        assertTrue(most > 30);
        ps.emphasis("highlight", cb);
        // Highlight must brighten the page area at (20, 20) by more than 10.
        assertTrue(luma(read(str()).getRGB(20, 20)) > luma(plain.getRGB(20, 20)) + 10);

        PSDb.getInstance().transformUndo();
        // After undo the session image is the 600 px source photo again, not the crop.
        assertEquals(600, read((String) save().get("image")).getWidth());
    }

    @Test
    public void savesGoToOneNewBookUntilClearedAndALoadedPageIsReplaced() throws Exception {
        ps.createFolder(0, "Inbox", cb);
        int folder = (Integer) map().get("id");
        // Begins without a remembered book, so the first save creates "Batch" inside Inbox.
        ps.transformClearLastBook();
        ps.transformPrepareBook(0, folder, "Batch", cb);
        source(image(40, 20, Color.RED, false));
        Map<String, Object> first = save();
        ps.transformPrepareBook(0, folder, "Batch", cb);
        source(image(40, 20, Color.BLUE, false));
        Map<String, Object> second = save();
        // A repeated prepare with the same arguments reuses that book, appending at index 1, and
        // the folder still holds one book.
        assertEquals(first.get("bookId"), second.get("bookId"));
        assertEquals(1, second.get("index"));
        ps.loadBooks(folder, cb);
        assertEquals(1, ((List<?>) got).size());
        ps.transformClearLastBook();
        source(image(40, 20, Color.RED, false));
        // Once cleared, the next save goes to a different book.
        assertNotEquals(first.get("bookId"), save().get("bookId"));

        int id = (Integer) first.get("id");
        ps.transformLoadPage(id, cb);
        // Loading an existing page puts a working copy under a "work" directory into the session.
        assertTrue(str().contains("/work/"));
        ps.transformRotatePage(90, cb);
        str();
        Map<String, Object> replaced = save();
        // Saving a loaded page replaces it in place, keeping its id and index and deleting its old
        // image file; the 90 degree turn makes 40 x 20 into 20 high... here 40 high.
        assertEquals(id, replaced.get("id"));
        assertEquals(0, replaced.get("index"));
        assertFalse(new File((String) first.get("image")).exists());
        assertEquals(40, read((String) replaced.get("image")).getHeight());
    }

    @Test
    public void flattenTurnsThePhotoUprightByItsExifOrientation() throws Exception {
        BufferedImage img = image(40, 20, Color.WHITE, false);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, 20, 20);
        byte[] j = jpeg(img), exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0}; // Orientation 6: turn 90 degrees clockwise
        byte[] photo = new byte[j.length + exif.length];
        // The APP1 segment is inserted right after the JPEG's first two bytes, and the rest of the
        // JPEG follows it.
        System.arraycopy(j, 0, photo, 0, 2);
        System.arraycopy(exif, 0, photo, 2, exif.length);
        System.arraycopy(j, 2, photo, 2 + exif.length, j.length - 2);
        String path = file(photo);
        // With true, orientation is applied: the 40 x 20 photo becomes 20 wide and its black left
        // half ends up on top.
        ps.transformCreatePage(path, true, cb);
        BufferedImage upright = read(str());
        assertEquals(20, upright.getWidth());
        assertTrue(luma(upright.getRGB(10, 5)) < luma(upright.getRGB(10, 35))); // the dark half on top
        // With false, orientation is ignored and the width stays 40.
        ps.transformCreatePage(path, false, cb);
        assertEquals(40, read(str()).getWidth());
        // Bytes that do not decode as an image give "".
        ps.transformCreatePage(file(new byte[]{1, 2, 3}), true, cb);
        assertEquals("", str());
        // a photo file that stays empty: the wait ends
        ps.transformCreatePage(file(new byte[0]), true, cb);
        assertEquals("", str());
    }

    @Test
    public void exportsHoldTheTitleAndEveryPageInOrder() throws Exception {
        // The font has to be in place at PSDb's font path before initFont; Files.copy without
        // options fails if the target already exists.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("font.ttf")) {
            Files.copy(in, new File(PSDb.getInstance().getFontPath()).toPath());
        }
        PSDb.getInstance().initFont();
        ps.createBook(0, "Trip ü", cb);
        int book = (Integer) map().get("id");
        for (Color c : new Color[]{Color.RED, Color.BLUE}) {
            // Notes become "n255" for the red page and "n0" for the blue one, from getRed.
            ps.createPage(book, "{\"image\":\"" + file(jpeg(image(300, 200, c, false))) + "\",\"note\":\"n" + c.getRed() + "\"}", cb);
            map();
        }
        ps.exportBookToPdf(book, cb);
        File pdfFile = new File(root, "export/Trip ü.pdf");
        // The PDF is named after the book title inside the root's export directory, and its path
        // is returned.
        assertEquals(pdfFile.getPath(), str());
        String pdf = new String(Files.readAllBytes(pdfFile.toPath()), "ISO-8859-1");
        assertTrue(pdf.startsWith("%PDF") && pdf.trim().endsWith("%%EOF") && pdf.contains("/Count 2"));
        // Splitting on the filter name counts one JPEG stream per page.
        assertEquals(2, pdf.split("/DCTDecode").length - 1);

        ps.exportBookToImage(book, cb);
        BufferedImage all = read(str());
        // Each page is 300 x 200, so the stacked image is pages under a title band of height -
        // 400; red at band + 100 and blue at band + 300 confirm page order.
        int band = all.getHeight() - 400, dark = 0;
        assertTrue(band > 0 && all.getWidth() == 300);
        for (int y = 0; y < band; y++) for (int x = 0; x < 300; x++) if (luma(all.getRGB(x, y)) < 100) dark++;
        assertTrue(dark > 50); // the title
        assertTrue(new Color(all.getRGB(150, band + 100)).getRed() > 200);
        assertTrue(new Color(all.getRGB(150, band + 300)).getBlue() > 200);

        ps.exportBookToDoc(book, cb);
        String doc = new String(Files.readAllBytes(new File(str()).toPath()), "ISO-8859-1");
        assertTrue(doc.startsWith("{\\rtf1") && doc.contains("Trip {\\u252?}") && doc.contains("n255") && doc.contains("n0"));
        assertEquals(2, doc.split("\\\\jpegblip").length - 1);
    }

    @Test
    public void anUnknownOrEmptyBookExportsNothing() {
        ps.createBook(0, "Empty", cb);
        int empty = (Integer) map().get("id");
        for (int book : new int[]{empty, 999}) {
            ps.exportBookToPdf(book, cb);
            assertEquals("", str());
            ps.exportBookToImage(book, cb);
            assertEquals("", str());
            ps.exportBookToDoc(book, cb);
            assertEquals("", str());
        }
        // Neither the empty book nor the unknown id 999 leaves a file in the export directory.
        assertEquals(0, new File(root, "export").list().length);
    }
}
