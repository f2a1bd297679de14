package com.garsavio.android.classextentions;

import android.view.View;

/**
 * The listener is a field of the view itself (before API 15).
 */
class RxOnTouchListenerReflectionStrategyAPILower15 extends RxReflectionStrategyAPILower15 implements RxOnTouchListenerIReflectionStrategy {
	RxOnTouchListenerReflectionStrategyAPILower15() {
		super(RxOnTouchListener.LISTENER_FIELD);
	}

	@Override
	public View.OnTouchListener GetListener(View view) {
		return (View.OnTouchListener) super.GetListener(view);
	}
}
