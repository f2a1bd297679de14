/*
 * Tracks and controls the soft keyboard for the automation's current activity through shared
 * static state. installLayoutListener attaches a KeyboardLayoutListener to the first child of the
 * activity's content view, and that listener keeps keyboardVisible up to date.
 * awaitKeyboardSettled reads the flag and sends a back key when it is set. hideKeyboard queues a
 * KeyboardHideTask on the UI thread for every EditText in the view tree.
 */
package com.garsavio.android.helpers;

import android.app.Activity;
import android.hooks.AndroidHook;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.util.ErrorLog;

import java.util.List;

/*
 * Helper class to handle the soft keyboard.
 * 
 */

public class SoftKeyboard {

	/**
	 * Written by KeyboardLayoutListener and reset to false by installLayoutListener.
	 */
	static boolean keyboardVisible;
	static ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	/**
	 * The view that currently carries layoutListener, kept so the listener can be removed before
	 * moving to another child.
	 */
	static View contentChild;


	public static boolean isKeyboardVisible() {
		return keyboardVisible;
	}

	/**
	 * Sends the back key to dismiss the soft keyboard if it is shown, then waits briefly.
	 */
	public static void awaitKeyboardSettled() {

		try {
			if (!isKeyboardVisible()) return;

			AndroidHook.generateKey(4);
			// The 200 ms pause gives the keyboard time to close before the caller goes on.
			// keyboardVisible is not checked again afterwards.
			Thread.sleep(200);
		} catch (Exception e) {
			ErrorLog.log(e);
		}
	}

	public static void installLayoutListener() {
		try {
			// The flag is reset first, so it reads false until the new listener's first layout
			// pass, even when the method returns early below.
			keyboardVisible = false;

			ViewGroup content = (ViewGroup) GarsavioAndroidAutomation.getInstance().getCurrentActivity().findViewById(android.R.id.content);

			View child = content.getChildAt(0);
			// Nothing is done when there is no child, or when this same child already carries the
			// listener.
			if (child == null || child == contentChild) return;

			// The previous listener is detached so it stops writing keyboardVisible for a view
			// that is no longer current.
			if (contentChild != null)
				contentChild.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);

			layoutListener = new KeyboardLayoutListener(child);
			contentChild = child;
			child.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		} catch (Exception e) {
			ErrorLog.log(e);
		}
	}

	public static void toggleKeyboard() {
		Activity activity = GarsavioAndroidAutomation.getInstance().getCurrentActivity();
		// Nothing happens when there is no current activity.
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
		}
	}


	public static void hideKeyboard(Activity activity) {
		try {
			List views = GarsavioAndroidAutomation.getViewTree().getEditTexts();
			for(EditText v : (List<EditText>)views) {
				// Each task is only queued, so the keyboard may still be shown when this method
				// returns. activity serves only for runOnUiThread, while the tasks use the
				// automation's current activity.
				activity.runOnUiThread(new KeyboardHideTask(v));
			}
		} catch (Exception e) {
			ErrorLog.log(e);
		}

	}
}
