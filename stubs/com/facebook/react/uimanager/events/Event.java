// Stand-in for React Native's Event (the host can't run here): a view's event, sent to JS's emitter by dispatch.
package com.facebook.react.uimanager.events;

public abstract class Event<T extends Event> {
    private final int mViewTag;

    protected Event(int viewTag) {
        mViewTag = viewTag;
    }

    public final int getViewTag() {
        return mViewTag;
    }

    public abstract String getEventName();

    public abstract void dispatch(RCTEventEmitter rctEventEmitter);
}
