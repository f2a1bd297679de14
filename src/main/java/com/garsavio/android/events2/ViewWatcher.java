/*
 * Contract EventPoller drives: captureState on focus changes, checkChanges on other polls.
 */
package com.garsavio.android.events2;

import android.view.View;

public interface ViewWatcher
{
	public void captureState(View view);
	public void checkChanges(View view);
}
