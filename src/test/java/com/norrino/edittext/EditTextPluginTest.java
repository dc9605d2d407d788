/*
 * Robolectric tests drive EditTextPlugin the way a Unity script would. setUp clears the static
 * layout, points UnityPlayer at a new activity and calls Init with a callback that records each
 * event as a string. field() finds the plug-in's CustomEditText as the first child of the last
 * view added to the activity's content, so it depends on Init having added that layout. The tests
 * then check visibility, which edits get reported, selection, styling, IME options, margins and
 * the soft keyboard.
 */
package com.norrino.edittext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditTextPluginTest {
    private Activity activity;
    private EditTextPlugin plugin;
    /** What the Unity script's callback was told, in order. */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The plug-in's layout is static, made once for the app's one activity; each test has its own.
        Field layout = EditTextPlugin.class.getDeclaredField("layout");
        layout.setAccessible(true);
        // The field is static, so set(null, null) clears it without an instance.
        layout.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        plugin = new EditTextPlugin();
        plugin.Init(new EditTextPluginCallback() {
            public void onReturn() {
                events.add("return");
            }

            public void onTextChanged(String text) {
                events.add("text " + text);
            }

            public void onFocusChanged(boolean hasFocus) {
                events.add("focus " + hasFocus);
            }
        });
    }

    private CustomEditText field() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The plug-in's layout is the most recent child of the content view.
        ViewGroup layout = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        return (CustomEditText) layout.getChildAt(0);
    }

    @Test
    public void textEntryReportsUserEditsOnly() {
        CustomEditText field = field();
        // The field starts hidden and single-line.
        assertEquals(View.GONE, field.getVisibility());
        assertEquals(1, field.getMaxLines());

        plugin.SetVisibility(true);
        assertEquals(View.VISIBLE, field.getVisibility());
        assertTrue(field.isEnabled());

        // Typing into the editable counts as a user edit and yields "text ab".
        field.getText().append("ab");
        assertTrue(field.requestFocus());
        // Five actions are fired but only four "return" events are expected, so one of these
        // actions is not reported as a return.
        for (int action : new int[]{EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_SEND,
                EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_NEXT}) {
            field.onEditorAction(action);
        }
        // Text set by the script raises no "text" event; the cursor goes to the end (5 for
        // "hello") unless a position is given.
        plugin.SetText("hello");
        assertEquals(5, plugin.GetSelectionStart());
        plugin.SetText("world", 2);
        assertEquals("world", plugin.GetText());
        assertEquals(2, plugin.GetSelectionStart());
        assertEquals(2, plugin.GetSelectionEnd());
        // Losing focus ends the list with "focus false".
        field.clearFocus();
        assertEquals(List.of("text ab", "focus true", "return", "return", "return", "return",
                "focus false"), events);

        // Hiding the field also disables it.
        plugin.SetVisibility(false);
        assertEquals(View.GONE, field.getVisibility());
        assertFalse(field.isEnabled());
        // Destroy detaches the field from its parent, and GetText then returns null.
        plugin.Destroy();
        assertNull(field.getParent());
        assertNull(plugin.GetText());
    }

    @Test
    public void lookFollowsTheScript() {
        CustomEditText field = field();
        // Colour components are floats from 0 to 1, scaled by 255 and truncated, so 0.5 gives 127,
        // not 128.
        plugin.SetColor(1f, 0.5f, 0f, 1f);
        assertEquals(Color.argb(255, 255, 127, 0), field.getCurrentTextColor());

        // SetFont with true yields the bold serif face; SetBold switches the style on the current
        // face and gets back the same bold serif typeface.
        plugin.SetFont("serif", true);
        assertEquals(Typeface.create("serif", Typeface.BOLD), field.getTypeface());
        plugin.SetBold(false);
        assertEquals(Typeface.NORMAL, field.getTypeface().getStyle());
        plugin.SetBold(true);
        assertEquals(Typeface.BOLD, field.getTypeface().getStyle());
        assertEquals(Typeface.create("serif", Typeface.BOLD), field.getTypeface());

        // The size is in scaled pixels, so it is compared after conversion with the display
        // metrics.
        plugin.SetTextSize(20);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                activity.getResources().getDisplayMetrics()), field.getTextSize(), 0.01f);

        // Numeric switches the input type between the number class and the plain text class.
        plugin.SetNumeric(true);
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
        plugin.SetNumeric(false);
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType());

        int[] actions = {EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_SEND,
                EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_GO};
        // Return key types 0 to 3 map in order to SEARCH, SEND, DONE and GO, each combined with
        // the no-extract-UI flag.
        for (int type = 0; type < actions.length; type++) {
            plugin.SetReturnKeyType(type);
            assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI | actions[type], field.getImeOptions());
        }

        // Margins go in the order left, top, right, bottom.
        plugin.SetMargins(1, 2, 3, 4);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) field.getLayoutParams();
        assertEquals(List.of(1, 2, 3, 4), List.of(margins.leftMargin, margins.topMargin,
                margins.rightMargin, margins.bottomMargin));
    }

    @Test
    public void keyboardOpensOnTheFieldAndCloses() {
        plugin.SetVisibility(true);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Turning the keyboard on also moves focus to the field.
        plugin.TurnKeyboard(true);
        assertTrue(field().hasFocus());
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // Turning it off hides the keyboard but leaves the field visible.
        plugin.TurnKeyboard(false);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals(View.VISIBLE, field().getVisibility());
    }
}
