/*
 * Registers the page viewer with React Native as PageViewer on top of the stock view pager
 * manager. The images array is copied into Strings and handed to the view, and startIndex is
 * forwarded. The viewer's page-selected and photo-tap events are exported to JS as onPageSelected
 * and onPhotoTap.
 */
package com.valdanix.ps2.ui.pageviewer;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.viewpager.ReactViewPager;
import com.facebook.react.views.viewpager.ReactViewPagerManager;

import java.util.Map;

public class PageViewerManager extends ReactViewPagerManager {
    /**
     * JS sends commands by name; getCommandsMap turns removePage and reloadImage into these ids,
     * which receiveCommand switches on.
     */
    public static final int COMMAND_REMOVE_PAGE = 0x1001;
    public static final int COMMAND_RELOAD_IMAGE = 0x1002;

    /**
     * Direct events go only to the JS element of the view that sent them, with no bubbling.
     */
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        return MapBuilder.of(
                "topPageSelected",
                MapBuilder.of("registrationName", "onPageSelected"),
                "topPhotoTap",
                MapBuilder.of("registrationName", "onPhotoTap"));
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of("removePage",
                COMMAND_REMOVE_PAGE,
                "reloadImage",
                COMMAND_RELOAD_IMAGE);
    }

    @Override
    public String getName() {
        return "PageViewer";
    }

    @Override
    protected PageViewer createViewInstance(ThemedReactContext reactContext) {
        return new PageViewer(reactContext);
    }

    @ReactProp(name = "images")
    public void setImages(PageViewer viewPager, ReadableArray value) {
        // Each element is read as a string, and array order becomes page order.
        String[] paths = new String[value.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = value.getString(i);
        }
        // The manager passes itself so the view can add and remove its pages through addView and
        // removeViewAt.
        viewPager.setImagePaths(this, paths);
    }

    @ReactProp(name = "startIndex")
    public void setStartIndex(PageViewer viewPager, int value) {
        viewPager.setStartIndex(value);
    }

    /**
     * Only the reload id has a case here; args are unused, and any other id ends in default and
     * does nothing.
     */
    @Override
    public void receiveCommand(ReactViewPager root, int commandId, ReadableArray args) {
        switch (commandId) {
            case COMMAND_RELOAD_IMAGE:
                ((PageViewer)root).reloadCurrentImage();
                break;

            default:
                break;
        }
    }
}
