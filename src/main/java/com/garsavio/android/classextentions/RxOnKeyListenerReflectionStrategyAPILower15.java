package com.garsavio.android.classextentions;

import android.view.View;

/**
 * The listener is a field of the view itself (before API 15).
 */
class RxOnKeyListenerReflectionStrategyAPILower15 extends RxReflectionStrategyAPILower15 implements RxOnKeyListenerIReflectionStrategy {
	RxOnKeyListenerReflectionStrategyAPILower15() {
		super(RxOnKeyListener.LISTENER_FIELD);
	}

	@Override
	public View.OnKeyListener GetListener(View view) {
		return (View.OnKeyListener) super.GetListener(view);
	}
}
