/*
 * Event for a tap on one of the page viewer's photos. It carries only the view tag and dispatches
 * topPhotoTap with an empty map, which PageViewerManager exposes to JS as onPhotoTap.
 */
package com.valdanix.ps2.ui.pageviewer;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

class PhotoTapEvent extends Event<PhotoTapEvent> {
    protected PhotoTapEvent(int viewTag) {
        super(viewTag);
    }

    @Override
    public String getEventName() {
        return "topPhotoTap";
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), buildPayload());
    }

    /**
     * The event name and target tag are the whole message.
     */
    private WritableMap buildPayload() {
        return Arguments.createMap();
    }
}
