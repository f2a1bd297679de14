package com.garsavio.android.classextentions;

import android.view.View;

/**
 * Reads and replaces the OnKeyListener a view holds.
 */
interface RxOnKeyListenerIReflectionStrategy {
	View.OnKeyListener GetListener(View view);

	void SetListener(View view, Object listener);
}
