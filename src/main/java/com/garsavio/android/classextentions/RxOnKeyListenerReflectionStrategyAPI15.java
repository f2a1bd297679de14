package com.garsavio.android.classextentions;

import android.view.View;

/**
 * The listener sits in the view's ListenerInfo holder (API 15 and later).
 */
class RxOnKeyListenerReflectionStrategyAPI15 extends RxReflectionStrategyAPI15 implements RxOnKeyListenerIReflectionStrategy {
	RxOnKeyListenerReflectionStrategyAPI15() {
		super(RxOnKeyListener.LISTENER_FIELD, RxOnKeyListener.LISTENER_INFO_FIELD);
	}

	@Override
	public View.OnKeyListener GetListener(View view) {
		return (View.OnKeyListener) super.GetListener(view);
	}

	/** A view without a holder yet gets one through the public setter. */
	@Override
	protected void SetConcreteListener(View view, Object listener) {
		view.setOnKeyListener((View.OnKeyListener) listener);
	}
}
