package com.brilaro.wdg;

import java.io.IOException;

import std.Function;

// Binds a throwable to DecErr.fromIOException
final class DecErrMapThrowable3 implements Function {
	/**
	 * Captured at creation and handed unchanged to DecErr on every apply call.
	 */
	private final Throwable throwable;

	private DecErrMapThrowable3(Throwable throwable) {
		this.throwable = throwable;
	}

	private static Function lambda(Throwable throwable) {
		return new DecErrMapThrowable3(throwable);
	}

	public static Function create(Throwable throwable) {
		return new DecErrMapThrowable3(throwable);
	}

	@Override
	public Object apply(Object value) {
		// The value must be an IOException or null; any other type fails here with
		// ClassCastException.
		return DecErr.fromIOException(this.throwable, (IOException) value);
	}
}
