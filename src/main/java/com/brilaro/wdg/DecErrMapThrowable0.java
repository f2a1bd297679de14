package com.brilaro.wdg;


import std.Function;

// Binds a throwable to DecErr.nullForUnmatched
final class DecErrMapThrowable0 implements Function {
	/**
	 * Captured at creation and handed unchanged to DecErr on every apply call.
	 */
	private final Throwable throwable;

	private DecErrMapThrowable0(Throwable throwable) {
		this.throwable = throwable;
	}

	private static Function lambda(Throwable throwable) {
		return new DecErrMapThrowable0(throwable);
	}

	public static Function create(Throwable throwable) {
		return new DecErrMapThrowable0(throwable);
	}

	@Override
	public Object apply(Object value) {
		// The value is passed through uncast, so an argument of any type reaches DecErr.
		return DecErr.nullForUnmatched(this.throwable, value);
	}
}
