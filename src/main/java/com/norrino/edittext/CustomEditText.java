package com.norrino.edittext;

import android.content.Context;
import android.widget.EditText;

/**
 * The text field that EditTextPlugin places over the Unity view.
 */
public class CustomEditText extends EditText {

    public CustomEditText(Context context) {
        super(context);
    }
}
