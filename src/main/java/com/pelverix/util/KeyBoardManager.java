/*
 * Wraps InputMethodManager to show the soft keyboard for an EditText and to hide it by window
 * token. Both calls do nothing for a null argument or a missing service.
 */
package com.pelverix.util;

import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Shows and hides the soft keyboard.
 */
public class KeyBoardManager {

    private final InputMethodManager inputMethodManager;

    private KeyBoardManager(Context context) {
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static KeyBoardManager getInstance(Context context) {
        // Each call builds a new instance and nothing is cached; the context is used only to fetch
        // the service.
        return new KeyBoardManager(context);
    }

    /**
     * Focuses the field and shows the keyboard for it.
     */
    public void showSoftInput(EditText editText) {
        if (editText == null || inputMethodManager == null) {
            return;
        }
        // Focus comes first so the field is the view the keyboard attaches to. SHOW_IMPLICIT is a
        // request the system may decline.
        editText.requestFocus();
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hides the keyboard of the window that holds the token.
     */
    public void hideSoftInputFromWindow(IBinder windowToken) {
        if (windowToken == null || inputMethodManager == null) {
            return;
        }
        // Flags 0 hide the keyboard however it was shown.
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
    }
}
