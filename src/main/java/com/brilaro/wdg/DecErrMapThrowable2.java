package com.brilaro.wdg;

import de.brilaro.core.lang.OutOfMemoryRuntimeException;


import std.Function;

// Binds a throwable to DecErr.fromOutOfMemoryRuntimeException
final class DecErrMapThrowable2 implements Function {
	/**
	 * Captured at creation and handed unchanged to DecErr on every apply call.
	 */
	private final Throwable throwable;

	private DecErrMapThrowable2(Throwable throwable) {
		this.throwable = throwable;
	}

	private static Function lambda(Throwable throwable) {
		return new DecErrMapThrowable2(throwable);
	}

	public static Function create(Throwable throwable) {
		return new DecErrMapThrowable2(throwable);
	}

	@Override
	public Object apply(Object value) {
		// The value must be an OutOfMemoryRuntimeException or null; any other type fails here with
		// ClassCastException.
		return DecErr.fromOutOfMemoryRuntimeException(this.throwable, (OutOfMemoryRuntimeException) value);
	}
}
