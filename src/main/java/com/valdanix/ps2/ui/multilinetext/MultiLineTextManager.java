/*
 * Exposes the top-anchored editor to React Native as MultiLineText. The text prop sets the
 * editor's content. Each edit that inserts or replaces at least one character sends a topChange
 * event carrying the whole current text, addressed by the view's id.
 */
package com.valdanix.ps2.ui.multilinetext;

import android.text.Editable;
import android.text.TextWatcher;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class MultiLineTextManager extends SimpleViewManager<MultiLineEditText> {
    @Override
    public String getName() {
        return "MultiLineText";
    }

    @Override
    protected MultiLineEditText createViewInstance(ThemedReactContext reactContext) {
        return new MultiLineEditText(reactContext);
    }

    /**
     * React Native calls this once per created editor. The watcher captures that editor and
     * context, so each view reports edits under its own id.
     */
    @Override
    protected void addEventEmitters(
            final ThemedReactContext reactContext,
            final MultiLineEditText editText) {
        editText.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(
                            CharSequence s,
                            int start,
                            int count,
                            int after) {
                    }

                    @Override
                    public void onTextChanged(
                            CharSequence s,
                            int start,
                            int before,
                            int count) {
                        WritableMap event = Arguments.createMap();

                        // When both before and count are zero, nothing was replaced and nothing
                        // inserted, for example setText("") on an empty field. Typing one
                        // character gives before 0 and count 1, and deleting one gives before 1
                        // and count 0; both are sent.
                        if (count == 0 && before == 0) {
                            return;
                        }
                        // The full text is sent, not the changed range, so JS can take the payload
                        // as the field's new value.
                        event.putString("text", s.toString());

                        reactContext
                                .getJSModule(RCTEventEmitter.class)
                                .receiveEvent(editText.getId(), "topChange", event);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
    }

    @ReactMethod
    public String getText(MultiLineEditText editText) {
        return editText.getText().toString();
    }

    @ReactProp(name = "text")
    public void setText(MultiLineEditText editText, String message) {
        // setText fires the TextWatcher above, so setting the prop also sends topChange back to
        // JS. Focus then moves into this field on every prop update.
        editText.setText(message);
        editText.requestFocus();
    }
}
