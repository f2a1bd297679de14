package com.brilaro.wdg;


import std.Function;

// Binds a throwable to DecErr.fromOutOfMemoryError
final class DecErrMapThrowable1 implements Function {
	/**
	 * Captured at creation and handed unchanged to DecErr on every apply call.
	 */
	private final Throwable throwable;

	private DecErrMapThrowable1(Throwable throwable) {
		this.throwable = throwable;
	}

	private static Function lambda(Throwable throwable) {
		return new DecErrMapThrowable1(throwable);
	}

	public static Function create(Throwable throwable) {
		return new DecErrMapThrowable1(throwable);
	}

	@Override
	public Object apply(Object value) {
		// The value must be an OutOfMemoryError or null; any other type fails here with
		// ClassCastException.
		return DecErr.fromOutOfMemoryError(this.throwable, (OutOfMemoryError) value);
	}
}
