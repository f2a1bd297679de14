/*
 * A global layout listener that judges soft keyboard visibility from how much shorter the watched
 * view is than its root. It writes the result into SoftKeyboard.keyboardVisible on every layout
 * pass.
 */
package com.garsavio.android.helpers;

import android.view.View;
import android.view.ViewTreeObserver;

import com.garsavio.util.ErrorLog;

public class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	View watchedView;

	public KeyboardLayoutListener(View watchedView) {
		this.watchedView = watchedView;
	}

	public void onGlobalLayout() {
		updateKeyboardVisibility();
	}

	public void updateKeyboardVisibility() {
		try {
			int heightDiff = watchedView.getRootView().getHeight() - watchedView.getHeight();
			// A gap above 120 pixels counts as the keyboard being shown. For example, a root of
			// 1920 and a view of 1200 leave 720, so it is visible.
			if (heightDiff > 120)
				SoftKeyboard.keyboardVisible = true;
			else
				SoftKeyboard.keyboardVisible = false;
		} catch (Exception e) {
			ErrorLog.log(e);
		}
	}
}
