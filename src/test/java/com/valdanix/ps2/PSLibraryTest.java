/*
 * Drives the "ps" React Native module under Robolectric against a storage root, checking how
 * folders, books, pages, tags, config, files and rating behave. Every module call reports through
 * the shared Callback, which stores its first argument in `got`; helpers then cast `got` to a map
 * or a list, and map() first idles the main looper so that posted results arrive. setUp points the
 * PSDb singleton at the root, makes AsyncTask bodies run inline, and fetches the module from a
 * newly created React context. Each result is therefore ready by the assertion that follows the
 * call. Helpers write PNG files, create pages from JSON, and render a book's pages as an
 * index-and-note string so that page order can be checked with a single string comparison.
 */
package com.valdanix.ps2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The library jobs of the "ps" module (folders, books, pages, tags, config, files, rating) over pslib. */
@RunWith(RobolectricTestRunner.class)
public class PSLibraryTest {
    private PSModule ps;
    private File root;
    /**
     * Holds the argument from the latest callback, or null when the callback got no arguments;
     * every call overwrites it, so each read must follow the call it checks.
     */
    private Object got;
    private final Callback cb = args -> got = args.length > 0 ? args[0] : null;

    @Before
    public void setUp() {
        // Later tests call initRoot again with this same path to reload PSDb as if the app had
        // restarted.
        root = new File(Environment.getExternalStorageDirectory(), "valdanix/scannote");
        PSDb.getInstance().initRoot(root.getAbsolutePath());
        // Runs AsyncTask work on the calling thread, so module jobs finish before the call returns
        // and only their main-looper posts still need idling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ReactInstanceManager manager = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
        manager.createReactContext();
        // The module is looked up by its registered name "ps".
        ps = (PSModule) manager.getCurrentReactContext().getNativeModule("ps");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> map() {
        // Idling delivers any callback posted to the main looper before `got` is read; list() does
        // not idle, so it sees whatever the last delivered callback left.
        shadowOf(Looper.getMainLooper()).idle();
        return (Map<String, Object>) got;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list() {
        return (List<Map<String, Object>>) got;
    }

    private int id() {
        // The unboxing throws a NullPointerException if the result map has no "id", as with an
        // empty not-found result.
        return (Integer) map().get("id");
    }

    private String image(int w, int h) throws Exception {
        // Writes an all-black w x h PNG to a temp file; page() uses 40 x 20, so a rotation shows
        // up as swapped width and height.
        File f = File.createTempFile("img", ".png");
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
        return f.getPath();
    }

    private int page(int book, String note) throws Exception {
        // The note is spliced into the JSON unescaped, so it must not contain quotes or
        // backslashes.
        ps.createPage(book, "{\"image\":\"" + image(40, 20) + "\",\"note\":\"" + note + "\"}", cb);
        return id();
    }

    private String notes(int book) {
        ps.loadPages(book, cb);
        StringBuilder s = new StringBuilder();
        // Pages a, b, c at indices 0, 1, 2 yield "0a1b2c".
        for (Map<String, Object> p : list()) s.append(p.get("index")).append(p.get("note"));
        return s.toString();
    }

    private int[] size(String path) throws Exception {
        BufferedImage img = ImageIO.read(new File(path));
        // Returns {width, height} of the image at the path.
        return new int[]{img.getWidth(), img.getHeight()};
    }

    @Test
    public void foldersNestAndTreeSkipsBlankOnes() {
        // The emoji is a surrogate pair, which checks that non-BMP characters survive a store and
        // load.
        ps.createFolder(0, "Work \uD83D\uDCC1", cb);
        int work = id();
        assertEquals(0, map().get("parentId"));
        ps.createFolder(work, "Deep", cb);
        int deep = id();
        ps.createFolder(0, "Empty", cb);
        ps.updateFolder(work, "Office \uD83D\uDCC1", cb);
        ps.loadFolder(work, cb);
        assertEquals("Office \uD83D\uDCC1", map().get("name"));
        // Top-level folders come back in creation order: the renamed Office, then Empty, while
        // Deep stays nested under it.
        ps.loadFolders(0, cb);
        assertEquals(2, list().size());
        assertEquals("Empty", list().get(1).get("name"));
        ps.createBook(deep, "Deep book", cb);

        // With false the tree holds both top folders; with true, folders with no book anywhere
        // beneath them are dropped, which leaves Office because Deep holds a book.
        ps.getFolderTree(false, cb);
        assertEquals(2, ((List<?>) map().get("folders")).size());
        ps.getFolderTree(true, cb);
        List<Map<String, Object>> top = (List<Map<String, Object>>) map().get("folders");
        assertEquals(1, top.size());
        Map<String, Object> nested = ((List<Map<String, Object>>) top.get(0).get("folders")).get(0);
        assertEquals("Deep book", ((List<Map<String, Object>>) nested.get("books")).get(0).get("title"));
    }

    @Test
    public void deleteFolderTakesEverythingBeneath() throws Exception {
        ps.createFolder(0, "A", cb);
        int a = id();
        ps.createFolder(a, "B", cb);
        int b = id();
        ps.createBook(b, "In B", cb);
        int book = id();
        int page = page(book, "x");
        ps.loadPage(page, cb);
        File file = new File((String) map().get("image"));
        ps.createBook(0, "Top", cb);
        int top = id();
        assertTrue(file.exists());

        // Deleting A also removes B, the book in B, its page and the page's image file, while a
        // book at the top level survives; an empty map is the not-found result.
        ps.deleteFolder(a, cb);
        ps.loadFolder(b, cb);
        assertTrue(map().isEmpty());
        ps.loadBook(book, cb);
        assertTrue(map().isEmpty());
        ps.loadPage(page, cb);
        assertTrue(map().isEmpty());
        assertFalse(file.exists());
        ps.loadBook(top, cb);
        assertEquals("Top", map().get("title"));
    }

    @Test
    public void booksCountPagesAndMove() throws Exception {
        ps.createFolder(0, "F", cb);
        int folder = id();
        ps.createBook(folder, "One", cb);
        int one = id();
        ps.createBook(folder, "Two", cb);
        int two = id();
        int page = page(one, "");
        ps.loadPage(page, cb);
        String image = (String) map().get("image");
        ps.updateBook(one, "First", cb);
        // updateBook returns the book with its page count and its cover, which here is the image
        // path of its only page.
        assertEquals(1, map().get("pageCount"));
        assertEquals(image, map().get("cover"));
        assertEquals("First", map().get("title"));

        // Folder id 0 stands for the top level, so the book leaves F.
        ps.moveBook(two, 0, cb);
        ps.loadBooks(folder, cb);
        assertEquals(1, list().size());
        ps.loadBooks(0, cb);
        assertEquals(two, list().get(0).get("id"));
        ps.deleteBook(one, cb);
        ps.loadBooks(folder, cb);
        assertTrue(list().isEmpty());
        // Deleting a book also deletes its pages' image files.
        assertFalse(new File(image).exists());
    }

    @Test
    public void pagesKeepDenseIndices() throws Exception {
        ps.createBook(0, "B", cb);
        int book = id();
        ps.createBook(0, "Other", cb);
        int other = id();
        int p1 = page(book, "a");
        int p2 = page(book, "b");
        int p3 = page(book, "c");
        assertEquals("0a1b2c", notes(book));

        // true swaps the page with the one before it, false with the one after: "0a1b2c" becomes
        // "0a1c2b" when c moves up, then "0c1a2b" when a moves down.
        ps.movePage(book, p3, true, cb);
        assertEquals("0a1c2b", notes(book));
        ps.movePage(book, p1, false, cb);
        assertEquals("0c1a2b", notes(book));
        // The page goes to the end of the other book, index 0 there because it was empty, and the
        // source book closes the gap to "0c1b".
        ps.movePageToBookTail(p1, other, cb);
        assertEquals("0c1b", notes(book));
        assertEquals("0a", notes(other));
        ps.updatePageNote(p2, "B", cb);
        assertEquals("B", map().get("note"));
        // A new image in the update replaces the page's image, shown by the 8 px width.
        ps.updatePage(p2, "{\"note\":\"bb\",\"image\":\"" + image(8, 6) + "\"}", cb);
        assertEquals("bb", map().get("note"));
        assertEquals(8, size((String) map().get("image"))[0]);
        // Removing c at index 0 moves the remaining page down to index 0.
        ps.deletePage(p3, cb);
        assertEquals("0bb", notes(book));
    }

    @Test
    public void movePageDoesNothingAtTheEnds() throws Exception {
        ps.createBook(0, "B", cb);
        int book = id();
        int first = page(book, "a");
        int last = page(book, "b");
        // Moving the first page up or the last page down leaves the order as it was.
        ps.movePage(book, first, true, cb);
        ps.movePage(book, last, false, cb);
        assertEquals("0a1b", notes(book));
    }

    @Test
    public void rotatePageTurnsItsImage() throws Exception {
        ps.createBook(0, "B", cb);
        int page = page(id(), "");
        // A -90 turn of the 40 x 20 image yields 20 x 40, and the result is the same page.
        ps.rotatePage(page, -90, cb);
        assertEquals(page, map().get("id"));
        assertTrue(Arrays.equals(new int[]{20, 40}, size((String) map().get("image"))));
    }

    @Test
    public void tags() {
        ps.createTag("red", cb);
        int red = id();
        ps.createTag("blue", cb);
        int blue = id();
        ps.updateTag(red, "green", cb);
        ps.deleteTag(blue, cb);
        ps.loadTags(cb);
        assertEquals(1, list().size());
        assertEquals("green", list().get(0).get("title"));
    }

    @Test
    public void configSurvivesRestartOnlyWhenSaved() {
        // Only values present at configSave survive the reload below; an unsaved key then reads
        // back as "" rather than null.
        ps.configSetValue("lang", "zh \uD83D\uDE00");
        ps.configSave();
        ps.configSetValue("unsaved", "1");
        ps.configGetValue("unsaved", cb);
        assertEquals("1", got);
        PSDb.getInstance().initRoot(root.getAbsolutePath());
        ps.configGetValue("lang", cb);
        assertEquals("zh \uD83D\uDE00", got);
        ps.configGetValue("unsaved", cb);
        assertEquals("", got);
    }

    @Test
    public void files() throws Exception {
        String src = image(40, 20);
        // rotateFile writes to a path relative to the root and reports that relative path; a 90
        // degree turn makes 40 x 20 into 20 x 40.
        ps.rotateFile(src, 90, "work/turned.jpg", cb);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("work/turned.jpg", got);
        ps.fileExists("work/turned.jpg", cb);
        assertEquals(true, got);
        ps.getFile("work/turned.jpg", cb);
        String path = (String) map().get("path");
        assertEquals("turned.jpg", map().get("name"));
        // The reported size is the file length in bytes, as an int.
        assertEquals((int) new File(path).length(), map().get("size"));
        assertTrue(Arrays.equals(new int[]{20, 40}, size(path)));
        ps.deleteFile(path, cb);
        ps.fileExists(path, cb);
        assertEquals(false, got);

        ps.createBook(0, "B", cb);
        ps.loadPage(page(id(), ""), cb);
        File kept = new File((String) map().get("image"));
        // The stray file sits in the pages directory but belongs to no page, so fileOptimize
        // removes it and keeps the page's image.
        File stray = new File(root, "pages/stray.jpg");
        assertTrue(stray.createNewFile());
        ps.fileOptimize(cb);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(stray.exists());
        assertTrue(kept.exists());
    }

    @Test
    public void ratingIsAskedUntilMarked() {
        // Rating is offered until markRating, and the mark persists across a reload of PSDb.
        ps.checkCanRating(cb);
        assertEquals(true, got);
        ps.markRating();
        PSDb.getInstance().initRoot(root.getAbsolutePath());
        ps.checkCanRating(cb);
        assertEquals(false, got);
    }

    @Test
    public void toastAndLog() {
        ps.toast("hello", cb);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        ps.log("a line");
        // log writes its message under the tag "PS".
        assertEquals("a line", ShadowLog.getLogsForTag("PS").get(0).msg);
    }

    @Test
    public void unknownIdsGiveEmptyAndChangeNothing() throws Exception {
        // One book with one page, so the checks at the end can show that no call on id 99 changed
        // anything.
        ps.createBook(0, "B", cb);
        int book = id();
        page(book, "a");
        ps.loadFolder(99, cb);
        assertTrue(map().isEmpty());
        ps.loadBook(99, cb);
        assertTrue(map().isEmpty());
        ps.updateBook(99, "x", cb);
        assertTrue(map().isEmpty());
        ps.createFolder(99, "x", cb);
        assertTrue(map().isEmpty());
        ps.createPage(99, "{\"image\":\"" + image(4, 4) + "\"}", cb);
        assertTrue(map().isEmpty());
        ps.loadPages(99, cb);
        assertTrue(list().isEmpty());
        // These calls on missing pages, a missing folder, or a move into a missing folder leave
        // the book's page list and the top-level book count unchanged.
        ps.movePageToBookTail(99, book, cb);
        ps.deletePage(99, cb);
        ps.deleteFolder(99, cb);
        ps.moveBook(book, 99, cb);
        assertEquals("0a", notes(book));
        ps.loadBooks(0, cb);
        assertEquals(1, list().size());
    }
}
