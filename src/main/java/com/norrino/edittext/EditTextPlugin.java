/*
 * Wraps a single-line Android edit field laid over the Unity player's activity, so game code can
 * create it, style and place it, read and set its text, and show or hide the soft keyboard. Init
 * must run first: on the UI thread it builds the field, wires its editor-action, text-change and
 * focus listeners to the given callback, and adds it to a full-screen FrameLayout that is created
 * on first use. Each public setter posts its change to the UI thread with runOnUiThread, so the
 * change lands later, while the getters read the field at once on the caller's thread. Destroy
 * removes the field but keeps the shared layout for the next Init.
 */
package com.norrino.edittext;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

/**
 * One instance owns one edit field, but every instance shares the static layout.
 */
public class EditTextPlugin {

    /**
     * Null until Init's posted work runs, and null again after Destroy; the setters use it without
     * a null check, so they assume Init has run and Destroy has not.
     */
    private CustomEditText mEditText;
    /**
     * Static, so it is created by the first Init and kept across Destroy; later instances add
     * their fields to this same container.
     */
    private static FrameLayout layout;
    /**
     * Kept in a field so the SetText methods can detach it and attach it again.
     */
    private TextWatcher textWatcher;

    /**
     * SetReturnKeyType picks a value by ordinal, so this order is the contract with callers: 0
     * Search, 1 Send, 2 Done, 3 Go.
     */
    private enum ReturnButtonType {
        Search,
        Send,
        Done,
        Go
    }

    /**
     * Runs on the UI thread, called from TurnKeyboard. It does nothing unless the field has focus.
     */
    void CloseKeyboard(Activity activity) {
        if (mEditText.hasFocus()) {
            InputMethodManager imm =
                    (InputMethodManager)
                            activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
            // Hiding a focused view makes Android clear its focus, so this GONE then VISIBLE pair
            // drops focus from the field, firing onFocusChanged(false), while leaving it on
            // screen.
            mEditText.setVisibility(View.GONE);
            mEditText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removal is posted to the UI thread, so the field may still exist for a moment after this
     * returns.
     */
    public void Destroy() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mEditText != null) {
                    layout.removeView(mEditText);
                    mEditText = null;
                }
            }
        });
    }

    public int GetSelectionEnd() {

        // Like GetText, this reads the field once and returns -1 when there is none.
        CustomEditText editText = mEditText;
        return editText == null ? -1 : editText.getSelectionEnd();

    }

    /**
     * Reads the field once, as GetSelectionEnd does; when nothing is selected, start and end both
     * give the cursor position.
     */
    public int GetSelectionStart() {

        CustomEditText editText = mEditText;
        return editText == null ? -1 : editText.getSelectionStart();

    }

    public String GetText() {

        // Returns null before Init has created the field or after Destroy. The field is read once,
        // as Destroy may clear it on the UI thread meanwhile.
        CustomEditText editText = mEditText;
        if (editText == null) {
            return null;
        }

        // Shows only what the UI thread has already applied, so text from a SetText call that was
        // just posted may not be visible yet.
        return editText.getText().toString();

    }

    /**
     * Returns before the field exists, because all the setup is posted; the callback's methods are
     * later called on the UI thread.
     */
    public void Init(final EditTextPluginCallback callback) {

        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        mEditText = new CustomEditText(activity);
                        mEditText.setBackgroundColor(Color.TRANSPARENT);
                        mEditText.setTextColor(Color.BLACK);
                        // Starts hidden, and stays hidden until SetVisibility(true).
                        mEditText.setVisibility(View.GONE);
                        mEditText.setFocusable(true);
                        mEditText.setFocusableInTouchMode(true);
                        mEditText.setPadding(1, 0, 1, 0);
                        mEditText.setSingleLine();
                        mEditText.setGravity(Gravity.CENTER_VERTICAL);
                        // The default action is Search, which matches index 0 of ReturnButtonType.
                        // NO_EXTRACT_UI stops the keyboard from opening its own full-screen editor
                        // in landscape.
                        mEditText.setImeOptions(
                                EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH
                        );

                        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                // Any of the four actions calls onReturn, whichever one is
                                // configured. Returning true consumes the action; any other action
                                // ID returns false and is left to the default handling.
                                if (actionId == EditorInfo.IME_ACTION_SEARCH
                                        || actionId == EditorInfo.IME_ACTION_SEND
                                        || actionId == EditorInfo.IME_ACTION_DONE
                                        || actionId == EditorInfo.IME_ACTION_GO) {
                                    callback.onReturn();
                                    return true;
                                }
                                return false;
                            }
                        });

                        textWatcher = new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Called on every edit with the whole current text, not only the
                                // changed range, but not for SetText, which detaches this watcher
                                // first.
                                callback.onTextChanged(s.toString());
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        };
                        mEditText.addTextChangedListener(textWatcher);

                        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                // Also fires when CloseKeyboard toggles visibility, and the value
                                // passed is then false.
                                callback.onFocusChanged(hasFocus);
                            }
                        });

                        // Built only once per process, because the field is static.
                        if (layout == null) {
                            layout = new FrameLayout(activity);
                            activity.addContentView(layout,
                                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT));
                            layout.setFocusable(true);
                            layout.setFocusableInTouchMode(true);
                        }

                        // The field fills the whole layout until SetMargins replaces these params
                        // to inset it.
                        layout.addView(mEditText,
                                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
                    }
                }
        );

    }

    /**
     * Runs on the UI thread. It requests focus first so that showSoftInput has a focused view to
     * attach to; SHOW_IMPLICIT lets the input method decline to open.
     */
    void OpenKeyboard(Activity activity) {
        mEditText.requestFocus();
        InputMethodManager imm =
                (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
    }


    /**
     * Builds from the current typeface, so the font family stays the same and only the style
     * changes.
     */
    public void SetBold(final boolean bold) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Typeface typeface = mEditText.getTypeface();
                mEditText.setTypeface(Typeface.create(typeface, bold ? Typeface.BOLD : Typeface.NORMAL));
            }
        });
    }

    /**
     * Expects components from 0 to 1; each is multiplied by 255 and truncated, so 0.5 gives (int)
     * 127.5 = 127.
     */
    public void SetColor(final float red, final float green, final float blue, final float alpha) {

        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {

                        mEditText.setTextColor(
                                Color.argb(
                                        (int) (alpha * 255), (int) (red * 255), (int) (green * 255), (int) (blue * 255)
                                )
                        );

                    }
                }
        );
    }

    /**
     * Creates the typeface from a family name and the style flag, and replaces the whole current
     * typeface.
     */
    public void SetFont(final String name, final boolean bold) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Typeface typeface = Typeface.create(name, bold ? Typeface.BOLD : Typeface.NORMAL);
                mEditText.setTypeface(typeface);
            }
        });

    }

    /**
     * The params are built on the caller's thread and applied on the UI thread; margins are in
     * pixels inside the full-screen layout, so left 20 and top 100 move the field's top-left
     * corner to (20, 100).
     */
    public void SetMargins(int left, int top, int right, int bottom) {

        final FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY
                );

        params.setMargins(left, top, right, bottom);

        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        mEditText.setLayoutParams(params);
                    }
                }
        );
    }

    public void SetNumeric(final boolean on) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sets a bare class with no variation flags, which replaces whatever input type
                // was set before.
                mEditText.setInputType(on ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
            }
        });

    }

    /**
     * rawType must be 0 to 3; for example 2 maps to Done and then to IME_ACTION_DONE.
     */
    public void SetReturnKeyType(final int rawType) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReturnButtonType type = ReturnButtonType.values()[rawType];
                int imeOption = 0;
                switch (type) {
                    case Search:
                        imeOption = EditorInfo.IME_ACTION_SEARCH;
                        break;
                    case Send:
                        imeOption = EditorInfo.IME_ACTION_SEND;
                        break;
                    case Done:
                        imeOption = EditorInfo.IME_ACTION_DONE;
                        break;
                    case Go:
                        imeOption = EditorInfo.IME_ACTION_GO;
                        break;
                }

                // Keeps the NO_EXTRACT_UI flag from Init and replaces the previous action.
                int options = EditorInfo.IME_FLAG_NO_EXTRACT_UI | imeOption;
                mEditText.setImeOptions(options);
            }
        });
    }

    public void SetText(final String text) {

        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Detached so that text set by code does not come back to the caller
                        // through onTextChanged.
                        mEditText.removeTextChangedListener(textWatcher);
                        mEditText.setText(text);
                        // Puts the cursor at the end; for example "abc" puts it at 3.
                        mEditText.setSelection(text.length());
                        mEditText.addTextChangedListener(textWatcher);
                    }
                }
        );
    }

    public void SetText(final String text, final int selectionIndex) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEditText.removeTextChangedListener(textWatcher);
                mEditText.setText(text);
                // selectionIndex must lie between 0 and text.length().
                mEditText.setSelection(selectionIndex);
                mEditText.addTextChangedListener(textWatcher);
            }
        });

    }

    public void SetTextSize(final float size) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The single-argument setTextSize takes the size in scaled pixels (sp).
                mEditText.setTextSize(size);
            }
        });

    }

    public void SetVisibility(final boolean visibility) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The field and the shared layout are enabled or disabled together with the
                // field's visibility.
                if (visibility) {
                    mEditText.setEnabled(true);
                    layout.setEnabled(true);
                    mEditText.setVisibility(View.VISIBLE);
                } else {
                    mEditText.setEnabled(false);
                    layout.setEnabled(false);
                    mEditText.setVisibility(View.GONE);
                }

            }
        });
    }

    /**
     * Both helpers touch views and the input method, so they are called from inside this posted
     * runnable on the UI thread.
     */
    public void TurnKeyboard(final boolean on) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (on) {
                            OpenKeyboard(activity);
                        } else {
                            CloseKeyboard(activity);
                        }
                    }
                }
        );
    }

}
