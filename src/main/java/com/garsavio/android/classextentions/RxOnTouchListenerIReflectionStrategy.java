package com.garsavio.android.classextentions;

import android.view.View;

/**
 * Reads and replaces the OnTouchListener a view holds.
 */
interface RxOnTouchListenerIReflectionStrategy {
	View.OnTouchListener GetListener(View view);

	void SetListener(View view, Object listener);
}
