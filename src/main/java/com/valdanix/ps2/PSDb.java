/*
 * Java front end to the native library "pslib", which holds the app's data and image processing.
 * That includes config, folders, books, pages and tags, page transforms, export and emphasis
 * filters. Every operation is a native method; many return strings that callers here parse as JSON
 * or use as file paths. Callers reach it through getInstance, which sets the native storage root
 * on external storage before handing out the instance.
 */
package com.valdanix.ps2;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class PSDb {

    static {
        // Runs once, when the class is first initialized; if the library cannot be loaded the JVM
        // throws UnsatisfiedLinkError and the class is unusable.
        System.loadLibrary("pslib");
    }

    /**
     * Gives native code its storage root; initStorage calls it as part of getInstance.
     */
    public native void initRoot(String path);
    public native void initFont();
    /**
     * Path where the native side expects its font file; MainActivity copies the asset there before
     * calling initFont.
     */
    public native String getFontPath();
    public native String configGetValue(String key);
    public native void configSetValue(String key, String value);
    public native void configSave();
    public native void log(String message);
    public native String loadFolder(long folderId);
    public native String loadFolders(long parentId);
    public native String loadPages(long bookId);
    public native String loadBook(long bookId);
    public native String loadPage(long pageId);
    public native boolean fileExists(String path);
    public native String getFile(String path);
    public native void deleteFile(String path);
    public native String rotateFile(String path, int degree, String dest);
    /**
     * The transform methods keep an edit session in native state. For example, transformSavePage
     * takes no page argument and returns the current page as JSON, which EmphasisActivity parses.
     */
    public native String transformTransform(String frame);
    public native String transformSavePage();
    public native String transformCreatePage(String imagePath, boolean flatten);
    public native void transformPrepareBook(long bookId, long folderId, String bookName);
    public native String transformDetectFrame(boolean full);
    public native void transformClearLastBook();
    public native void transformUndo();
    public native String transformRotatePage(int degree);
    public native String transformLoadPage(long pageId);
    public native String rotatePage(long pageId, int degree);
    public native String updatePageNote(long pageId, String note);
    public native String updatePage(long pageId, String attrs);
    public native void deletePage(long pageId);
    public native String createPage(long bookId, String attrs);
    public native String createFolder(long parentId, String name);
    public native String updateFolder(long folderId, String name);
    public native void deleteFolder(long folderId);
    public native String updateBook(long bookId, String title);
    public native void deleteBook(long bookId);
    public native String createBook(long folderId, String title);
    public native void moveBook(long bookId, long folderId);
    public native String loadBooks(long folderId);
    public native String getFolderTree(boolean excludeBlank);
    public native String exportBookToDoc(long bookId);
    public native String exportBookToPdf(long bookId);
    public native String exportBookToImage(long bookId);
    public native void updateTag(long tagId, String title);
    public native String createTag(String title);
    public native String loadTags();
    public native void deleteTag(long tagId);
    public native void fileOptimize();
    public native void markRating();
    public native boolean checkCanRating();
    public native void movePage(long pageId, long bookId, boolean up);
    /**
     * Takes an EmphasisAlgorithm constant name and returns the path of the filtered image. It is
     * called off the UI thread.
     */
    public native String emphasis(String algorithm);
    /**
     * Returns a JSON object keyed by algorithm name, each value a thumbnail file path.
     */
    public native String emphasisPreview();
    public native void movePageToBookTail(long pageId, long bookId);

    /**
     * Written only inside the synchronized getInstance.
     */
    private static PSDb instance = null;

    /**
     * Lazily created singleton. initStorage runs before the instance is returned, so the native
     * root is always set before any other native call made through it. Synchronized, so threads
     * that ask at once share one instance.
     */
    public static synchronized PSDb getInstance() {
        if (instance == null) {
            instance = new PSDb();
            instance.initStorage();
        }
        return instance;
    }

    /**
     * Root is <external storage>/valdanix/scannote, created if absent. mkdirs' result is not
     * checked, and initRoot is called even if creation failed; the log line reports whether the
     * folder exists afterwards.
     */
    private void initStorage() {
        // The root is built under the shared external storage directory, so it needs storage
        // access to be created.
        File sdRoot = Environment.getExternalStorageDirectory();
        Log.i("psdb", String.format("Found sdcard %s", sdRoot.getAbsolutePath()));
        File apexRoot = new File(sdRoot, "valdanix");
        File noteRoot = new File(apexRoot, "scannote");
        if (!noteRoot.exists()) {
            noteRoot.mkdirs();
        }
        // Called after the mkdirs attempt, so when creation succeeds native code gets an existing
        // directory.
        initRoot(noteRoot.getAbsolutePath());
        Log.i("psdb", String.format("initRoot in %s %s", noteRoot.getAbsolutePath(), noteRoot.exists() ? "success" : "fail"));
    }
}
