/*
 * Extends EditText so its IME connection is wrapped. When composing finishes, the field's whole
 * current text is passed to native code before the normal finish runs.
 */
package com.prirotor.lib;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class CustomEditText extends EditText {

	private final String TAB = "CustomEditText";
	private String inputStr = "";

	public CustomEditText(Context context) {
		super(context);
		inputStr = "";
	}

	// IME 입력 핸들러.
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// Wraps the connection from the superclass as non-mutable; every call this wrapper does
		// not override goes straight to it.
		return new CustomInputConnection(
				super.onCreateInputConnection(outAttrs), false, this);
	}

	// 입력.
	class CustomInputConnection extends InputConnectionWrapper {

		private final String TAB = "CustomInputConnection";
		public CustomEditText cet = null;

		public CustomInputConnection(InputConnection target, boolean mutable,
				CustomEditText cet) {
			super(target, mutable);
			this.cet = cet;

		}

		// 종료판별
		@Override
		public boolean finishComposingText() {
			// Takes the entire field text, not just the composed part, and stores it in the outer
			// view's inputStr before the native call.
			inputStr = this.cet.getText().toString();
			Natives.NativeSetInputString(inputStr);

			return super.finishComposingText();
		}

		@Override
		public boolean commitText(CharSequence text, int newCursorPosition) {
			return super.commitText(text, newCursorPosition);
		}

		@Override
		public boolean sendKeyEvent(KeyEvent event) {
			return super.sendKeyEvent(event);
		}

	}

}
