/*
 * Event for a page the viewer has settled on. It carries the view tag and the zero-based position,
 * and dispatches topPageSelected with a map such as {position: 2}, which PageViewerManager exports
 * to JS as onPageSelected.
 */
package com.valdanix.ps2.ui.pageviewer;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

class PageSelectedEvent extends Event<PageSelectedEvent> {
    private final int position;

    protected PageSelectedEvent(int viewTag, int position) {
        super(viewTag);
        this.position = position;
    }

    @Override
    public String getEventName() {
        return "topPageSelected";
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), buildPayload());
    }

    private WritableMap buildPayload() {
        WritableMap event = Arguments.createMap();
        event.putInt("position", position);
        return event;
    }
}
