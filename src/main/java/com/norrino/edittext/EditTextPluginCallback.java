package com.norrino.edittext;

/**
 * Implemented by the Unity script that drives EditTextPlugin; receives the field's events.
 */
public interface EditTextPluginCallback {

    void onReturn();

    void onTextChanged(String text);

    void onFocusChanged(boolean hasFocus);
}
