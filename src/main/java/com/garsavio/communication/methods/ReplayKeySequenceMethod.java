/*
 * Replays one key, named by the second RPC argument. IME action names go to the focused EditText
 * through onEditorAction, posted to that view's queue. The home key opens the launcher through a
 * home intent. Every other known key goes to AndroidHook.generateKey. An unknown key raises an
 * exception, and any throwable leaves Call unchecked through rethrow, so Call needs no throws
 * clause.
 */
package com.garsavio.communication.methods;

import android.content.Intent;
import android.hooks.AndroidHook;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.garsavio.core.RpcMethod;
import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.ViewRegistry;
import com.garsavio.android.events2.FocusTracker;
import com.garsavio.android.helpers.ReplayLogger;
import com.garsavio.communication.ValidateableMethod;
import com.garsavio.util.KeyCodes;

import java.util.ArrayList;

public class ReplayKeySequenceMethod extends ValidateableMethod implements
		RpcMethod {

	private static final int EDITOR_ACTION_TYPE = 1;

	/**
	 * Posted with View.post so that onEditorAction runs on the thread that owns the view, not on
	 * the RPC caller's thread.
	 */
	class EditorActionTask implements Runnable {
		EditText edit;
		int action;

		public EditorActionTask(EditText edit, int action) {
			this.edit = edit;
			this.action = action;
		}

		@Override
		public void run() {
			edit.onEditorAction(action);
		}
	}

	public ReplayKeySequenceMethod(ViewRegistry viewRegisty) {
		Contract(Integer.class, String.class);
	}

	/**
	 * A failure to start the home activity is logged and swallowed, so Call still returns null.
	 */
	private void goHome() {
		try {

			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			// startActivity from a context that is not an Activity requires
			// FLAG_ACTIVITY_NEW_TASK.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			GarsavioAndroidAutomation.getInstance().getContext().startActivity(intent);
		} catch (Exception e) {
			ReplayLogger.logException(e);
		}
	}

	@Override
	public Object Call(ArrayList data) {
		try {

			// Checks the list against the Integer, String contract; only index 1, the key name, is
			// read below.
			super.Validate(data);

			String key = (String) data.get(1);
			if (KeyCodes.containsImeAction(key)) {
				int action = KeyCodes.getImeActionCode(key);
				View focusedView = FocusTracker.getFocusedView();

				// With no focused EditText the action is dropped silently and nothing is logged.
				if (!(focusedView instanceof EditText))
					return null;
				EditText edit = (EditText) focusedView;
				edit.post(new EditorActionTask(edit, action));
				ReplayLogger.logReplay(null, GetName() + " Action: " + key);
				return null;
			}

			int keyCode = KeyCodes.getKeycode(key);
			// A keycode of 0 is treated as an unknown key, and the message names the field that
			// was looked for.
			if (keyCode == 0)
				throw new Exception("MobileKeyPress: Unknown key "
						+ KeyCodes.toKeycodeFieldName(key));
			if (keyCode == KeyEvent.KEYCODE_HOME) {
				goHome();
				return null;
			}

			AndroidHook.generateKey(keyCode);
			ReplayLogger.logReplay(null, GetName() + " Key: " + key);

			return null;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// Rethrows any throwable, checked ones included, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
