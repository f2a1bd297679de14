package com.garsavio.android.events2;

import android.view.KeyEvent;

/**
 * Sees every key event on the hooked views.
 */
public interface KeyEventListener
{
	void onKeyEvent(KeyEvent event);
}
