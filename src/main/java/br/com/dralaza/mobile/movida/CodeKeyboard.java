/*
 * Connects a KeyboardView to EditTexts of one activity. The constructor loads the key layout into
 * the view and listens for keys. registerEditText marks a box and keeps the system keyboard from
 * opening for it. Each key press then edits whichever registered box holds the focus.
 */
package br.com.dralaza.mobile.movida;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import java.util.HashSet;
import java.util.Set;

/**
 * The on-screen keypad: each key is typed into the registered box that has the focus, and the
 * registered boxes never open the system keyboard.
 */
public class CodeKeyboard {

	private final Activity activity;
	private final Set<Integer> registered = new HashSet<Integer>();

	public CodeKeyboard(Activity activity, int keyboardViewId, int keyboardXmlId) {
		this.activity = activity;
		KeyboardView keyboardView = (KeyboardView) activity.findViewById(keyboardViewId);
		keyboardView.setKeyboard(new Keyboard(activity, keyboardXmlId));
		keyboardView.setPreviewEnabled(false);
		keyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
			@Override
			public void onKey(int primaryCode, int[] keyCodes) {
				View focus = CodeKeyboard.this.activity.getWindow().getCurrentFocus();
				// Keys pressed while the focus is on another view, or on none, are dropped.
				if (focus == null || !registered.contains(focus.getId())) {
					return;
				}
				EditText input = (EditText) focus;
				Editable text = input.getText();
				// getSelectionStart gives -1 when there is no cursor; clamping makes such a key
				// insert at the start.
				int start = Math.max(input.getSelectionStart(), 0);
				if (primaryCode == Keyboard.KEYCODE_DELETE) {
					// Delete removes the character before the cursor and does nothing at position
					// 0.
					if (start > 0) {
						text.delete(start - 1, start);
					}
				} else {
					// The key code is the character itself, so code 49 types 1. A selection is not
					// replaced; the character goes in at its start.
					text.insert(start, Character.toString((char) primaryCode));
				}
			}

			@Override public void onPress(int primaryCode) {}
			@Override public void onRelease(int primaryCode) {}
			@Override public void onText(CharSequence text) {}
			@Override public void swipeLeft() {}
			@Override public void swipeRight() {}
			@Override public void swipeDown() {}
			@Override public void swipeUp() {}
		});
	}

	public void registerEditText(int resId) {
		EditText input = (EditText) activity.findViewById(resId);
		input.setShowSoftInputOnFocus(false);
		registered.add(resId);
	}
}
