package com.garsavio.android.events2;

import android.view.MotionEvent;
import android.view.View;

/**
 * Sees every touch on the hooked views.
 */
public interface TouchListener
{
	void onTouch(MotionEvent event, View view);
}
