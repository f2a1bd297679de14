package com.brilaro.wdg;


import std.Function;

// Binds a throwable to DecErr.fromDecodingException
final class DecErrMapThrowable4 implements Function {
	/**
	 * Captured at creation and handed unchanged to DecErr on every apply call.
	 */
	private final Throwable throwable;

	private DecErrMapThrowable4(Throwable throwable) {
		this.throwable = throwable;
	}

	private static Function lambda(Throwable throwable) {
		return new DecErrMapThrowable4(throwable);
	}

	public static Function create(Throwable throwable) {
		return new DecErrMapThrowable4(throwable);
	}

	@Override
	public Object apply(Object value) {
		// The value must be a DecodingException or null; any other type fails here with
		// ClassCastException.
		return DecErr.fromDecodingException(this.throwable, (DecodingException) value);
	}
}
