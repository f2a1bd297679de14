package com.garsavio.android.classextentions;

import android.view.View;

/**
 * The listener sits in the view's ListenerInfo holder (API 15 and later).
 */
class RxOnTouchListenerReflectionStrategyAPI15 extends RxReflectionStrategyAPI15 implements RxOnTouchListenerIReflectionStrategy {
	RxOnTouchListenerReflectionStrategyAPI15() {
		super(RxOnTouchListener.LISTENER_FIELD, RxOnTouchListener.LISTENER_INFO_FIELD);
	}

	@Override
	public View.OnTouchListener GetListener(View view) {
		return (View.OnTouchListener) super.GetListener(view);
	}

	/** A view without a holder yet gets one through the public setter. */
	@Override
	protected void SetConcreteListener(View view, Object listener) {
		view.setOnTouchListener((View.OnTouchListener) listener);
	}
}
