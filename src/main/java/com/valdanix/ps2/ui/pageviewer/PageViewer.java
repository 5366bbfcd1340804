/*
 * Pages through image files as zoomable PhotoViews in a React view pager. The images prop builds
 * one hidden view per path while the pager is empty, and later calls remove at most one page whose
 * path is gone; startIndex picks the page to open. showPage and swipes both call
 * updateVisiblePages, which frees shown pages beyond the current one and its neighbours. It
 * decodes the current page on the UI thread and the neighbours on a background task that shares
 * the bitmap cache.
 */
package com.valdanix.ps2.ui.pageviewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.views.viewpager.ReactViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PageViewer extends ReactViewPager {
    private final static String TAG = "pageviewer";
    private final EventDispatcher eventDispatcher;
    /**
     * Index i of imagePaths and of imageViews is one page, and it is also child i of the pager, so
     * an insertion or removal must touch all three at the same index.
     */
    private final List<String> imagePaths = new ArrayList<>();
    private final List<PhotoView> imageViews = new ArrayList<>();
    /**
     * The background task writes entries and the UI thread evicts them, hence the concurrent map;
     * evictBitmap recycles each bitmap it removes.
     */
    private final Map<String, Bitmap> bitmapCache = new ConcurrentHashMap<>();
    /**
     * One listener is shared by every page view; a tap reports only the pager's id, not which page
     * was tapped.
     */
    private final PhotoViewAttacher.OnViewTapListener tapListener = new PhotoViewAttacher.OnViewTapListener() {
        @Override
        public void onViewTap(View photoView, float x, float y) {
            PageViewer.this.eventDispatcher.dispatchEvent(new PhotoTapEvent(PageViewer.this.getId()));
        }
    };
    private AsyncTask<Void, Void, Void> loadTask;
    private int startIndex = 0;

    public PageViewer(ReactContext context) {
        super(context);
        UIManagerModule uiManagerModule = context.getNativeModule(UIManagerModule.class);
        eventDispatcher = uiManagerModule.getEventDispatcher();

        addOnPageChangeListener(new PageChangeListener());
    }

    /**
     * Reads no instance field, so the background task can call it with the shared map. RGB_565
     * uses two bytes per pixel and no alpha: a 1000 x 1500 page takes 3,000,000 bytes instead of
     * 6,000,000 in ARGB_8888.
     */
    private static Bitmap getOrDecodeBitmap(Map<String, Bitmap> cache, String path) {
        Bitmap bitmap = cache.get(path);
        if (bitmap == null) {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inPreferredConfig = Bitmap.Config.RGB_565;

            bitmap = BitmapFactory.decodeFile(path, option);

            // A file that can't be decoded gives null, which is not cached.
            if (bitmap != null) cache.put(path, bitmap);
        }

        return bitmap;
    }

    /**
     * Runs on the background thread; post hands the view change to the view's UI thread, where
     * views must be touched.
     */
    private static void showBitmap(final PhotoView photoView, final Bitmap bitmap) {
        photoView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // An eviction may recycle the bitmap between decoding and this run, and a
                        // recycled bitmap cannot be drawn. A file that can't be decoded shows nothing.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            photoView.setImageBitmap(bitmap);
                            photoView.setVisibility(VISIBLE);
                        }
                    }
                });
    }

    private Bitmap loadCachedBitmap(String path) {
        return getOrDecodeBitmap(bitmapCache, path);
    }

    /**
     * Neighbours wrap around: with 5 pages, current 0 gives prev 4 and next 1, and current 4 gives
     * prev 3 and next 0. With 1 page both are 0; with 2 pages both are the other page. current
     * must index imagePaths.
     */
    private void updateVisiblePages(int current) {
        boolean removed = false;
        int prev = current > 0 ? current - 1 : imagePaths.size() - 1;
        int next = current == imagePaths.size() - 1 ? 0 : current + 1;

        for (int i = 0; i < imagePaths.size(); i++) {
            String path = imagePaths.get(i);
            PhotoView photoView = imageViews.get(i);

            // Only pages still shown are cleared, and the view drops its bitmap before evictBitmap
            // recycles it.
            if (i != current && i != prev && i != next && photoView.getVisibility() == VISIBLE) {
                photoView.setImageBitmap(null);
                photoView.setVisibility(INVISIBLE);

                evictBitmap(path);
                removed = true;
            }
        }
        if (removed) {
            System.gc();
        }

        PhotoView photoView = imageViews.get(current);
        Log.e(TAG, "showImage: " + photoView.getVisibility());
        // The current page is decoded synchronously so it appears at once; a page already shown,
        // such as a neighbour an earlier task filled, is left as is.
        if (photoView.getVisibility() != VISIBLE) {
            photoView.setImageBitmap(loadCachedBitmap(imagePaths.get(current)));
            photoView.setVisibility(VISIBLE);
        }

        // Each task gets its own state and paths, read here on the UI thread, and a task that has
        // not started yet is cancelled: its pages may no longer be neighbours.
        final PageState pageState = new PageState();
        final String nextPath = imagePaths.get(next), prevPath = imagePaths.get(prev);
        if (loadTask != null) loadTask.cancel(false);
        pageState.nextIndex = next;
        pageState.prevIndex = prev;

        pageState.nextView = imageViews.get(pageState.nextIndex);
        pageState.prevView = imageViews.get(pageState.prevIndex);

        // A neighbour that is the current page, as with a single page, is visible by now and
        // skipped. With 2 pages both flags refer to one view, and the second lookup finds the
        // first one's bitmap in the cache if decoding succeeded.
        pageState.nextNeedsLoad = pageState.nextView.getVisibility() != VISIBLE;
        pageState.prevNeedsLoad = pageState.prevView.getVisibility() != VISIBLE;
        // Decode the neighbouring pages in the background
        loadTask =
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        if (pageState.nextNeedsLoad) {
                            Bitmap bitmap = getOrDecodeBitmap(bitmapCache, nextPath);
                            showBitmap(pageState.nextView, bitmap);
                        }

                        if (pageState.prevNeedsLoad) {
                            Bitmap bitmap = getOrDecodeBitmap(bitmapCache, prevPath);
                            showBitmap(pageState.prevView, bitmap);
                        }

                        return null;
                    }
                };
        // AsyncTask.execute runs tasks one at a time on a shared background thread, so a new task
        // waits for one still running.
        loadTask.execute();
    }

    /**
     * Only the upper end is clamped: with 3 pages, position 7 shows page 2. Both callers pass
     * startIndex only when it is at least 0.
     */
    private void showPage(int position) {
        if (imageViews.isEmpty()) {
            return;
        }
        final int validIndex = position >= imageViews.size() ? imageViews.size() - 1 : position;

        updateVisiblePages(validIndex);
        setCurrentItem(validIndex);
        eventDispatcher.dispatchEvent(new PageSelectedEvent(getId(), validIndex));
    }

    /**
     * Removes the first page whose path is absent from paths, dropping it from the cache, both
     * lists and the pager's children. Pages [a, b, c] with paths [a, c] remove b at index 1; if b
     * and c were both gone, only b goes in this call.
     */
    private void removeStalePage(PageViewerManager manager, String[] paths) {
        Set<String> doneSet = new HashSet<>(Arrays.asList(paths));
        int toRemove = -1;
        for (int i = 0; i < imagePaths.size(); i++) {
            String item = imagePaths.get(i);
            if (!doneSet.contains(item)) {
                toRemove = i;
                break;
            }
        }
        if (toRemove >= 0) {
            String item = imagePaths.get(toRemove);

            evictBitmap(item);

            imagePaths.remove(toRemove);
            imageViews.remove(toRemove);
            manager.removeViewAt(this, toRemove);
        }
    }

    /**
     * Taking the bitmap out of the cache before recycling keeps later lookups from returning a
     * recycled bitmap; a view still holding it must be cleared separately.
     */
    private void evictBitmap(String path) {
        Bitmap bitmap = bitmapCache.remove(path);
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Drops the cached bitmap and decodes the file again, so new content on disk is shown; the
     * bounds check covers a pager with no pages.
     */
    public void reloadCurrentImage() {
        int current = getCurrentItem();
        if (current < 0 || current >= imagePaths.size()) {
            return;
        }
        String path = imagePaths.get(current);
        evictBitmap(path);
        PhotoView imageView = imageViews.get(current);

        imageView.setImageBitmap(loadCachedBitmap(path));
    }

    /**
     * A call while the pager is empty builds one hidden PhotoView per path as child i; an empty
     * list builds nothing, so the next call builds instead.
     */
    public void setImagePaths(PageViewerManager manager, String[] paths) {
        if (imagePaths.isEmpty()) {
            imagePaths.addAll(Arrays.asList(paths));

            for(int i = 0; i < imagePaths.size(); i++) {
                PhotoView photoView = new PhotoView(getContext());
                photoView.setOnViewTapListener(tapListener);
                photoView.setVisibility(INVISIBLE);        // we will decide what to show later

                manager.addView(this, photoView, i);
                imageViews.add(photoView);
            }
        } else {
            removeStalePage(manager, paths);
        }

        // Runs on every call, so the start page is reopened and a page-selected event is sent
        // again even when a page was only removed.
        if (startIndex >= 0) {
            showPage(startIndex);
        }
    }

    public void setStartIndex(int value) {
        startIndex = value;
        // Before images arrive there are no views; setImagePaths applies the stored index later.
        // A negative index shows no page, as there.
        if (!imagePaths.isEmpty() && startIndex >= 0) {
            showPage(startIndex);
        }
    }

    /**
     * Neighbour indices, views and load flags of one background task.
     */
    private class PageState {
        int prevIndex;
        int nextIndex;
        PhotoView prevView;
        PhotoView nextView;
        boolean prevNeedsLoad;
        boolean nextNeedsLoad;
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(
                int position,
                float positionOffset,
                int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // While setImagePaths is adding pages, imagePaths already holds every path but
            // imageViews does not, so an update then would index past imageViews.
            if (PageViewer.this.getChildCount() != imageViews.size()) {
                return;
            }

            updateVisiblePages(position);

            eventDispatcher.dispatchEvent(new PageSelectedEvent(getId(), position));
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
