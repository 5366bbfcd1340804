/*
 * Exposes QuadSelectorView to React Native as QuadSelector and drives it through commands rather
 * than props. JS sends setFrame, setImagePath or setShowFrame by name, getCommandsMap turns each
 * name into an id, and receiveCommand passes the first argument, read as a string, to the matching
 * view setter. Selections come back through the onQuadSelected direct event.
 */
package com.valdanix.ps2.ui.quadselector;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

import java.util.Map;

public class QuadSelectorManager extends SimpleViewManager<QuadSelectorView> {
    /**
     * Command ids only have to be distinct within one manager; PageViewerManager reuses 0x1001 and
     * 0x1002, because commands reach the manager of the view they target.
     */
    public static final int COMMAND_SET_FRAME = 0x1001;
    public static final int COMMAND_SET_IMAGEPATH = 0x1002;
    public static final int COMMAND_SET_SHOWFRAME = 0x1003;

    @Override
    public String getName() {
        return "QuadSelector";
    }

    @Override
    protected QuadSelectorView createViewInstance(ThemedReactContext reactContext) {
        return new QuadSelectorView(reactContext);
    }

    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        return MapBuilder.of(
                "topQuadSelected",
                MapBuilder.of("registrationName", "onQuadSelected")
        );
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                "setFrame",
                COMMAND_SET_FRAME,
                "setImagePath",
                COMMAND_SET_IMAGEPATH,
                "setShowFrame",
                COMMAND_SET_SHOWFRAME
        );
    }

    @Override
    public void receiveCommand(final QuadSelectorView root, int commandId, final ReadableArray args) {
        switch (commandId) {
            case COMMAND_SET_FRAME:
                root.setFrame(args.getString(0));
                break;

            case COMMAND_SET_IMAGEPATH:
                root.setImagePath(args.getString(0));
                break;

            case COMMAND_SET_SHOWFRAME:
                // Boolean.valueOf gives true only for the string "true" in any letter case; "yes",
                // "1" or null all give false.
                root.setShowFrame(Boolean.valueOf(args.getString(0)));
                break;

            default:
                // ignore unrecognized command
                break;
        }
    }
}
