/*
 * Exposes the PSDb instance to JavaScript as a React Native native module named "ps", with one
 * bridge method per PSDb operation. Most methods pass their arguments to PSDb, parse the JSON
 * string it returns into a JSONObject or JSONArray, convert that into a bridge map or array, and
 * hand it to the JS callback. Methods whose PSDb result is a plain string or boolean pass it on
 * unchanged. Operations such as emphasis, the exports, rotation, frame detection, transform, save
 * and file optimisation run inside an AsyncTask, so their results arrive from a background thread;
 * the rest run on the bridge thread that called them. Most calls also report an event to Tracker
 * with their arguments and often a duration.
 */
package com.valdanix.ps2;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.io.File;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every bridge method answers through a Callback instead of a return value, and each one invokes
 * its callback at most once, as React Native callbacks allow.
 */
public class PSModule extends ReactContextBaseJavaModule {

    /**
     * The context passed in is what getReactApplicationContext() later returns for toasts and
     * Tracker events.
     */
    public PSModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JS reaches this module as NativeModules.ps, so changing this string breaks every JS
        // caller.
        return "ps";
    }

    private static final String TAG = "ps";

    /**
     * Fetched once, when the module is constructed. Every bridge method goes through this same
     * reference, including the AsyncTask bodies running on background threads.
     */
    private final PSDb inst = PSDb.getInstance();

    /**
     * Uses the application context, so showing the toast needs no Activity.
     */
    private void _toast(String s) {
        Toast.makeText(getReactApplicationContext(), s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies a parsed JSON array into a bridge array, recursing into nested objects and arrays.
     * Integers stay ints; other numbers (org.json parses 1.5 as a Double and 3000000000 as a Long)
     * become doubles, as JS numbers are, and a JSON null stays null.
     */
    private static WritableArray convert(JSONArray array) {
        // Elements whose type matches no branch below are skipped, so the result can be shorter
        // than the input. For example, [1, 2.5, null] becomes int 1, double 2.5 and null.
        WritableArray res = Arguments.createArray();
        for (int i = 0; i < array.length(); i++) {
            // opt returns JSONObject.NULL, not Java null, for a JSON null, which is why the last
            // branch compares against that sentinel.
            Object val = array.opt(i);
            if (val instanceof JSONObject) {
                res.pushMap(convert((JSONObject) val));
            } else if (val instanceof JSONArray) {
                res.pushArray(convert((JSONArray) val));
            } else if (val instanceof String) {
                res.pushString((String) val);
            } else if (val instanceof Integer) {
                // Integer must be tested before Number, because an Integer is also a Number; with
                // the order reversed, every int would reach JS as a double.
                res.pushInt((Integer) val);
            } else if (val instanceof Number) {
                res.pushDouble(((Number) val).doubleValue());
            } else if (val instanceof Boolean) {
                res.pushBoolean((Boolean) val);
            } else if (val == JSONObject.NULL) {
                res.pushNull();
            }
        }
        return res;
    }

    /**
     * Copies a JSON object into a bridge map under the same rules as the array version.
     */
    private static WritableMap convert(JSONObject obj) {
        WritableMap map = new WritableNativeMap();
        for (Iterator<String> iterator = obj.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            // Keys whose value type matches no branch are left out of the map entirely, not set to
            // null.
            Object val = obj.opt(key);
            if (val instanceof JSONObject) {
                map.putMap(key, convert((JSONObject) val));
            } else if (val instanceof JSONArray) {
                map.putArray(key, convert((JSONArray) val));
            } else if (val instanceof String) {
                map.putString(key, (String) val);
            } else if (val instanceof Integer) {
                map.putInt(key, (Integer) val);
            } else if (val instanceof Number) {
                map.putDouble(key, ((Number) val).doubleValue());
            } else if (val instanceof Boolean) {
                map.putBoolean(key, (Boolean) val);
            } else if (val == JSONObject.NULL) {
                map.putNull(key);
            }
        }
        return map;
    }

    /**
     * Malformed text such as "abc" or an unclosed "[" yields an empty array instead of an
     * exception, so JS callers receive [] for an unparsable PSDb reply.
     */
    private static JSONArray loadArray(String s) {
        JSONArray array;
        try {
            array = new JSONArray(s);
        } catch (JSONException e) {
            array = new JSONArray();
        }
        return array;
    }

    /**
     * Same rule as loadArray: unparsable text becomes an empty object, which reaches JS as {}.
     */
    private static JSONObject loadObject(String s) {
        JSONObject obj;
        try {
            obj = new JSONObject(s);
        } catch (JSONException e) {
            obj = new JSONObject();
        }
        return obj;
    }

    @ReactMethod
    public void checkCanRating(Callback callback) {
        // Runs synchronously on the bridge thread; the boolean goes to JS as it is.
        boolean flag = inst.checkCanRating();
        if (callback != null) {
            callback.invoke(flag);
        }
    }

    @ReactMethod
    public void configGetValue(String key, Callback callback) {
        // The stored string goes to JS without any JSON parsing.
        String val = inst.configGetValue(key);
        if (callback != null) {
            callback.invoke(val);
        }
    }

    @ReactMethod
    public void configSave() {
        inst.configSave();
    }

    @ReactMethod
    public void configSetValue(String key, String val) {
        inst.configSetValue(key, val);
    }

    @ReactMethod
    public void createBook(Integer folderId, String name, Callback callback) {
        // The event is sent before PSDb is called, so it is reported even when the create does not
        // succeed.
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "createBook",
                "folderId", folderId,
                "title", name
        );

        // A callback is required here, since it is invoked without a null check. An unparsable
        // reply reaches JS as an empty map.
        WritableMap res = convert(loadObject(inst.createBook(folderId, name)));
        callback.invoke(res);
    }

    @ReactMethod
    public void createFolder(Integer topId, String name, Callback callback) {
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "createFolder",
                "parentId", topId,
                "name", name
        );
        // topId goes to PSDb as the parent of the new folder, matching the "parentId" key reported
        // just above.
        WritableMap res = convert(loadObject(inst.createFolder(topId, name)));
        callback.invoke(res);
    }

    @ReactMethod
    public void createPage(Integer bookId, String info, Callback callback) {
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "createPage",
                "bookId", bookId,
                "pageInfo", info
        );

        // info is passed through as the raw string JS sent; PSDb returns the created page as JSON.
        WritableMap res = convert(loadObject(inst.createPage(bookId, info)));
        callback.invoke(res);
    }

    @ReactMethod
    public void createTag(String name, Callback callback) {
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "createTag",
                "name", name
        );

        // Only the tag name is reported; the new tag, including anything PSDb assigns, comes back
        // in the parsed reply.
        WritableMap res = convert(loadObject(inst.createTag(name)));
        callback.invoke(res);
    }

    @ReactMethod
    public void deleteBook(Integer bookId, Callback callback) {
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "deleteBook",
                "id", bookId
        );

        inst.deleteBook(bookId);
        // Invoked with no arguments, so JS learns only that deleteBook returned.
        callback.invoke();
    }

    @ReactMethod
    public void deleteFile(String name, Callback callback) {
        // Unlike the other deletes, this sends no Tracker event.
        inst.deleteFile(name);
        if (callback != null) {
            callback.invoke();
        }
    }

    @ReactMethod
    public void deleteFolder(Integer fid, Callback callback) {
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "deleteFolder",
                "id", fid
        );

        inst.deleteFolder(fid);
        callback.invoke();
    }

    @ReactMethod
    public void deletePage(Integer pageId, Callback callback) {
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "deletePage",
                "id", pageId
        );

        inst.deletePage(pageId);
        callback.invoke();
    }

    @ReactMethod
    public void deleteTag(Integer tid, Callback callback) {
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "deleteTag",
                "id", tid
        );

        inst.deleteTag(tid);
        callback.invoke();
    }

    @ReactMethod
    public void emphasis(String algorithm, Callback callback) {
        // doInBackground runs off the bridge thread, so this method returns at once and the
        // callback fires later from the worker. With execute(), tasks from all these methods share
        // Android's serial executor and run one after another.
        new AsyncTask<Void, String, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The measured span covers both the PSDb call and callback.invoke; for example,
                // start 1000 and end 1420 is reported as a duration of 420.
                long start = System.currentTimeMillis();
                String s = inst.emphasis(algorithm);
                if (callback != null) {
                    callback.invoke(s);
                }
                long end = System.currentTimeMillis();
                // Reported only after JS already holds the result, so time spent in Tracker does
                // not delay the reply.
                Tracker.trackEventWithArgs(getReactApplicationContext(),
                        "emphasis",
                        "algo", algorithm,
                        "duration", (end - start)
                );
                return null;
            }
        }.execute();
    }

    @ReactMethod
    public void emphasisPreview(Callback callback) {
        new AsyncTask<Void, String, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                long start = System.currentTimeMillis();
                // Parsing and conversion also happen on the background thread, not on the bridge
                // thread.
                WritableMap res = convert(loadObject(inst.emphasisPreview()));
                if (callback != null) {
                    callback.invoke(res);
                }
                long end = System.currentTimeMillis();
                Tracker.trackEventWithArgs(getReactApplicationContext(),
                        "emphasisPreview",
                        "duration", (end - start)
                );
                return null;
            }
        }.execute();
    }

    @ReactMethod
    public void exportBookToDoc(Integer id, Callback callback) {
        new AsyncTask<Void, String, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                long start = System.currentTimeMillis();
                // The returned path string is both sent to JS and reported as filePath.
                String res = inst.exportBookToDoc(id);
                if (callback != null) {
                    callback.invoke(res);
                }
                long end = System.currentTimeMillis();
                Tracker.trackEventWithArgs(getReactApplicationContext(),
                        "exportBookToDoc",
                        "filePath", res,
                        "duration", (end - start)
                );
                return null;
            }
        }.execute();
    }

    @ReactMethod
    public void exportBookToImage(Integer id, Callback callback) {
        new AsyncTask<Void, String, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                long start = System.currentTimeMillis();
                // Same flow as exportBookToDoc; only the PSDb call and the event name differ.
                String res = inst.exportBookToImage(id);
                if (callback != null) {
                    callback.invoke(res);
                }
                long end = System.currentTimeMillis();
                Tracker.trackEventWithArgs(getReactApplicationContext(),
                        "exportBookToImage",
                        "filePath", res,
                        "duration", (end - start)
                );
                return null;
            }
        }.execute();
    }

    @ReactMethod
    public void exportBookToPdf(Integer id, Callback callback) {
        new AsyncTask<Void, String, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                long start = System.currentTimeMillis();
                // Same flow as the other two exports, with the PDF variant of the PSDb call.
                String res = inst.exportBookToPdf(id);
                if (callback != null) {
                    callback.invoke(res);
                }
                long end = System.currentTimeMillis();
                Tracker.trackEventWithArgs(getReactApplicationContext(),
                        "exportBookToPdf",
                        "filePath", res,
                        "duration", (end - start)
                );
                return null;
            }
        }.execute();
    }

    @ReactMethod
    public void fileExists(String file, Callback callback) {
        // The boxed Boolean from PSDb goes to JS unchanged.
        Boolean exists = inst.fileExists(file);
        if (callback != null) {
            callback.invoke(exists);
        }
    }

    @ReactMethod
    public void fileOptimize(Callback callback) {
        new AsyncTask<Void, String, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Sends no result and no Tracker event; the callback only signals that
                // optimisation has returned.
                inst.fileOptimize();
                if (callback != null) {
                    callback.invoke();
                }
                return null;
            }
        }.execute();
    }

    @ReactMethod
    public void getFile(String name, Callback callback) {
        // The file record comes back as a JSON object; an unparsable reply gives JS an empty map.
        WritableMap res = convert(loadObject(inst.getFile(name)));
        if (callback != null) {
            callback.invoke(res);
        }
    }

    @ReactMethod
    public void getFolderTree(boolean excludeBlank, Callback callback) {
        // Runs synchronously, so the timing covers the PSDb call, parsing, conversion and the
        // callback, all on the bridge thread.
        long start = System.currentTimeMillis();
        WritableMap res = convert(loadObject(inst.getFolderTree(excludeBlank)));
        if (callback != null) {
            callback.invoke(res);
        }
        long end = System.currentTimeMillis();
        // The excludeBlank argument is reported under the key "withBooks".
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "getFolderTree",
                "withBooks", excludeBlank,
                "duration", (end - start)
        );
    }

    @ReactMethod
    public void loadBook(Integer bookId, Callback callback) {
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "loadBook",
                "id", bookId
        );

        // Unlike most lookups here, the event is sent before the book is loaded, and the callback
        // has no null check.
        WritableMap res = convert(loadObject(inst.loadBook(bookId)));
        callback.invoke(res);
    }

    @ReactMethod
    public void loadBooks(Integer fid, Callback callback) {
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "loadBooks",
                "folderId", fid
        );

        // An unparsable reply becomes an empty array, so JS sees an empty book list rather than an
        // error.
        WritableArray res = convert(loadArray(inst.loadBooks(fid)));
        callback.invoke(res);
    }

    @ReactMethod
    public void loadFolder(Integer fid, Callback callback) {
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "loadFolder",
                "id", fid
        );

        WritableMap res = convert(loadObject(inst.loadFolder(fid)));
        callback.invoke(res);
    }

    @ReactMethod
    public void loadFolders(Integer fid, Callback callback) {
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "loadFolders",
                "parentId", fid
        );

        // Returns an array of the folders under fid, parsed in the same way as loadBooks.
        WritableArray res = convert(loadArray(inst.loadFolders(fid)));
        callback.invoke(res);
    }

    @ReactMethod
    public void loadPage(Integer pageId, Callback callback) {
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "loadPage",
                "id", pageId
        );

        WritableMap res = convert(loadObject(inst.loadPage(pageId)));
        callback.invoke(res);
    }

    @ReactMethod
    public void loadPages(Integer bookId, Callback callback) {
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "loadPages",
                "bookId", bookId
        );

        // The pages of bookId come back as a JSON array and go to JS as a bridge array.
        WritableArray res = convert(loadArray(inst.loadPages(bookId)));
        callback.invoke(res);
    }

    @ReactMethod
    public void loadTags(Callback callback) {
        // The reply is parsed before the event is sent so that the tag count can be reported. A
        // malformed reply counts as 0 and reaches JS as [].
        JSONArray array = loadArray(inst.loadTags());
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "loadTags",
                "count", array.length()
        );

        WritableArray res = convert(array);
        callback.invoke(res);
    }

    @ReactMethod
    public void log(String msg) {
        // Every message is written at error level under the tag "PS", whatever its actual
        // severity.
        Log.e("PS", msg);
    }

    @ReactMethod
    public void markRating() {
        inst.markRating();
    }

    @ReactMethod
    public void moveBook(Integer bookId, Integer fid, Callback callback) {
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "moveBook",
                "bookId", bookId,
                "folderId", fid
        );

        // The callback carries no data; JS must reload the book or folder to see the move.
        inst.moveBook(bookId, fid);
        callback.invoke();
    }

    @ReactMethod
    public void movePage(Integer bookId, Integer pageId, Boolean up, Callback callback) {
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "movePage",
                "bookId", bookId,
                "pageId", pageId,
                "moveUp", up
        );

        // PSDb takes the page id first, the reverse of the JS order (bookId, pageId), so swapping
        // these arguments here would move the wrong record.
        inst.movePage(pageId, bookId, up);
        callback.invoke();
    }

    @ReactMethod
    public void movePageToBookTail(Integer pageId, Integer bookId, Callback callback) {
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "movePageToBookTail",
                "pageId", pageId,
                "bookId", bookId
        );

        // Arguments go to PSDb in the same order JS supplied them.
        inst.movePageToBookTail(pageId, bookId);
        callback.invoke();
    }

    @ReactMethod
    public void rotateFile(String source, Integer orientation, String dest, Callback callback) {
        new AsyncTask<Void, String, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                long start = System.currentTimeMillis();
                // The callback receives dest, the path JS passed in, not a value from PSDb.
                inst.rotateFile(source, orientation, dest);
                if (callback != null) {
                    callback.invoke(dest);
                }
                long end = System.currentTimeMillis();
                Tracker.trackEventWithArgs(getReactApplicationContext(),
                        "rotateFile",
                        "sourceFile", source,
                        "angle", orientation,
                        "destFile", dest,
                        "duration", (end - start)
                );
                return null;
            }
        }.execute();
    }

    @ReactMethod
    public void rotatePage(Integer pageId, Integer angle, Callback callback) {
        new AsyncTask<Void, String, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                long start = System.currentTimeMillis();
                // PSDb returns the rotated page as JSON, and it is converted on the worker thread
                // before reaching JS.
                WritableMap res = convert(loadObject(inst.rotatePage(pageId, angle)));
                if (callback != null) {
                    callback.invoke(res);
                }
                long end = System.currentTimeMillis();
                Tracker.trackEventWithArgs(getReactApplicationContext(),
                        "rotatePage",
                        "id", pageId,
                        "angle", angle,
                        "duration", (end - start)
                );
                return null;
            }
        }.execute();
    }

    @ReactMethod
    public void toast(String s, Callback callback) {
        // The callback fires as soon as the toast is queued, not after it has been shown or
        // dismissed.
        _toast(s);

        if (callback != null) {
            callback.invoke();
        }
    }

    @ReactMethod
    public void transformClearLastBook() {
        // No callback is offered, so JS cannot tell when clearing has finished.
        inst.transformClearLastBook();
    }

    /**
     * This runs synchronously on the bridge thread. If the file does not exist, PSDb is not called
     * and JS receives null. A file still empty after 5 s goes to PSDb as it is, which gives "".
     */
    @ReactMethod
    public void transformCreatePage(String filePath, boolean flatten, Callback callback) {
        // exists() and length() query the filesystem on each call, so the loop below sees the size
        // change while another writer fills the file.
        File file = new File(filePath);

        long startTime = System.currentTimeMillis();
        // Stays null when the file is missing, and JS receives that null.
        String page = null;
        if (file.exists()) {

            // Wait until the image file has content, for at most 5 s
            while (file.length() == 0 && System.currentTimeMillis() - startTime < 5000) {
                // Polls every 100 ms. An interrupt ends the wait.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Catching InterruptedException clears the thread's interrupt flag; break then
                    // hands PSDb whatever is on disk at that moment.
                    break;
                }
            }

            // Reached once content appears, when the time limit expires, or after an interrupt.
            // For example, if content lands at 320 ms, the checks near 0, 100, 200 and 300 ms see
            // length 0 and the check near 400 ms ends the loop.
            page = inst.transformCreatePage(filePath, flatten);
        }

        // Measured from before the wait, so it includes up to 5 s of polling. For a missing file
        // it is close to zero.
        long duration = System.currentTimeMillis() - startTime;
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "transformCreatePage",
                "imagePath", filePath,
                "duration", duration
        );

        if (callback != null) {
            callback.invoke(page);
        }
    }

    @ReactMethod
    public void transformDetectFrame(Boolean full, Callback callback) {
        new AsyncTask<Void, String, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                long start = System.currentTimeMillis();
                // The frame result is a string that JS receives unparsed; full is also reported to
                // Tracker.
                String res = inst.transformDetectFrame(full);
                if (callback != null) {
                    callback.invoke(res);
                }
                long end = System.currentTimeMillis();
                Tracker.trackEventWithArgs(getReactApplicationContext(),
                        "transformDetectFrame",
                        "full", full,
                        "duration", (end - start)
                );
                return null;
            }
        }.execute();
    }

    @ReactMethod
    public void transformLoadPage(Integer pageId, Callback callback) {
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "transformLoadPage",
                "pageId", pageId
        );

        // Synchronous, unlike the detect, transform and save steps; the string reply goes to JS
        // unparsed.
        String s = inst.transformLoadPage(pageId);
        if (callback != null) {
            callback.invoke(s);
        }
    }

    @ReactMethod
    public void transformPrepareBook(Integer bookId, Integer fid, String name, Callback callback) {
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "transformPrepareBook",
                "bookId", bookId,
                "folderId", fid,
                "bookName", name
        );

        // The callback carries no data and fires only after PSDb returns.
        inst.transformPrepareBook(bookId, fid, name);
        if (callback != null) {
            callback.invoke();
        }
    }

    @ReactMethod
    public void transformRotatePage(int angle, Callback callback) {
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "transformRotatePage",
                "angle", angle
        );

        // The primitive int angle is passed to PSDb, and its string reply is handed back
        // unchanged.
        String s = inst.transformRotatePage(angle);
        if (callback != null) {
            callback.invoke(s);
        }
    }

    @ReactMethod
    public void transformSavePage(final Callback callback) {
        new AsyncTask<Void, String, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                long start = System.currentTimeMillis();
                // The saved page is parsed as a JSON object; any other reply becomes an empty map.
                WritableMap res = convert(loadObject(inst.transformSavePage()));
                if (callback != null) {
                    callback.invoke(res);
                }
                long end = System.currentTimeMillis();
                Tracker.trackEventWithArgs(getReactApplicationContext(),
                        "transformSavePage",
                        "duration", (end - start)
                );
                return null;
            }
        }.execute();
    }

    @ReactMethod
    public void transformTransform(String frame, Callback callback) {
        new AsyncTask<Void, String, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                long start = System.currentTimeMillis();
                // frame goes to PSDb exactly as JS sent it and is also reported to Tracker
                // verbatim.
                String res = inst.transformTransform(frame);
                if (callback != null) {
                    callback.invoke(res);
                }
                long end = System.currentTimeMillis();
                Tracker.trackEventWithArgs(getReactApplicationContext(),
                        "transformTransform",
                        "frame", frame,
                        "duration", (end - start)
                );
                return null;
            }
        }.execute();
    }

    @ReactMethod
    public void updateBook(Integer bookId, String newName, Callback callback) {
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "updateBook",
                "id", bookId,
                "title", newName
        );

        // JS receives the renamed book as PSDb returns it, not the name it sent.
        WritableMap newBook = convert(loadObject(inst.updateBook(bookId, newName)));
        callback.invoke(newBook);
    }

    @ReactMethod
    public void updateFolder(Integer fid, String newName, Callback callback) {
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "updateFolder",
                "id", fid,
                "newName", newName
        );

        // Unlike updateBook, nothing comes back from PSDb to JS; the callback only signals
        // completion.
        inst.updateFolder(fid, newName);
        callback.invoke();
    }

    @ReactMethod
    public void updatePage(Integer pageId, String pageInfo, Callback callback) {
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "updatePage",
                "id", pageId,
                "pageInfo", pageInfo
        );

        // pageInfo is passed through as a string, and the updated page returns as a converted map.
        WritableMap newPage = convert(loadObject(inst.updatePage(pageId, pageInfo)));
        callback.invoke(newPage);
    }

    @ReactMethod
    public void updatePageNote(Integer pageId, String note, Callback callback) {
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "updatePageNote",
                "id", pageId,
                "note", note
        );

        // Returns the page as PSDb reports it after the note is set, so JS gets the stored state.
        WritableMap page = convert(loadObject(inst.updatePageNote(pageId, note)));
        callback.invoke(page);
    }

    @ReactMethod
    public void updateTag(Integer tagId, String name, Callback callback) {
        Tracker.trackEventWithArgs(getReactApplicationContext(),
                "updateTag",
                "id", tagId,
                "name", name
        );

        // The callback carries no data, so JS must reload tags to see the new name.
        inst.updateTag(tagId, name);
        callback.invoke();
    }
}
