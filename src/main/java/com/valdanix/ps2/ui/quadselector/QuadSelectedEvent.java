/*
 * Event that reports a frame string from a quad selector view. It dispatches topQuadSelected with
 * a payload such as {frame: ...}, which QuadSelectorManager exports to JS as onQuadSelected. The
 * string is passed through as given.
 */
package com.valdanix.ps2.ui.quadselector;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

class QuadSelectedEvent extends Event<QuadSelectedEvent> {
    private final String frame;
    protected QuadSelectedEvent(int viewTag, String frame) {
        super(viewTag);
        this.frame = frame;
    }

    @Override
    public String getEventName() {
        return "topQuadSelected";
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), buildPayload());
    }

    private WritableMap buildPayload() {
        WritableMap event = Arguments.createMap();
        event.putString("frame", frame);
        return event;
    }
}
