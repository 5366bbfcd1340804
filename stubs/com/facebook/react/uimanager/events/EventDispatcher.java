// Stand-in for React Native's EventDispatcher (the host can't run here): hands each event to the JS side's emitter at once.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.ReactApplicationContext;

public class EventDispatcher {
    private final ReactApplicationContext mReactContext;

    public EventDispatcher(ReactApplicationContext reactContext) {
        mReactContext = reactContext;
    }

    public void dispatchEvent(Event event) {
        event.dispatch(mReactContext.getJSModule(RCTEventEmitter.class));
    }
}
