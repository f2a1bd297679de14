/*
 * A Runnable that hides the soft keyboard for either a whole activity window or a single EditText.
 * Each constructor sets one target and leaves the other null, and run acts on whichever target is
 * set. It does not schedule itself; SoftKeyboard.hideKeyboard runs it through runOnUiThread.
 */
package com.garsavio.android.helpers;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garsavio.android.GarsavioAndroidAutomation;

class KeyboardHideTask implements Runnable {
	Activity activity = null;
	EditText editText = null;


	public KeyboardHideTask(Activity a) {
		activity = a;
		editText = null;
	}

	public KeyboardHideTask(EditText view) {
		activity = null;
		editText = view;
	}

	@Override
	public void run() {
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
			// Also marks the window's soft input state as always hidden, on top of hiding the
			// keyboard now.
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}

		if (editText != null) {
			// Takes the input manager from the automation's current activity rather than from the
			// EditText's own context.
			InputMethodManager imm = (InputMethodManager) GarsavioAndroidAutomation.getInstance().getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

			// The original type is saved first, so switching to TYPE_NULL and back leaves the
			// field's input type unchanged afterwards.
			int myType = editText.getInputType();
			editText.setInputType(InputType.TYPE_NULL);
			editText.setInputType(myType);
		}
	}

}
