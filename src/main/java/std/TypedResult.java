/*
 * Wraps one Result and forwards each instance call to it unchanged, adding no state or checks of
 * its own. The static factories likewise pass straight to Result's factories, with ok(Result)
 * going to Result.castOk.
 */
package std;

import org.jetbrains.annotations.NotNull;

public class TypedResult<Value, Err> {
	private final Result<Value, Err> mResult;

	public TypedResult(Result<Value, Err> result) {
		mResult = result;
	}

	/**
	 * Returns the wrapped Result itself rather than this wrapper, so chained calls continue on
	 * Result.
	 */
	public Result<Value, Err> assertOk() throws Panic {
		return mResult.assertOk();
	}

	public boolean isOk() {
		return mResult.isOk();
	}

	public <OtherRes> Result<OtherRes, Err> ifOk(
			@NotNull Function<Result<OtherRes, Err>, Value> mapper) {
		return mResult.ifOk(mapper);
	}

	public <OtherErr> Result<Value, OtherErr> ifErr(
			@NotNull Function<Result<Value, OtherErr>, Err> mapper) {
		return mResult.ifErr(mapper);
	}

	public boolean hasErr() {
		return mResult.hasErr();
	}

	@NotNull
	public Err getErr() throws Panic {
		return mResult.getErr();
	}

	@NotNull
	public Value get(@NotNull Value defValue) {
		return mResult.get(defValue);
	}

	@NotNull
	public Value get() throws Panic {
		return mResult.get();
	}

	/**
	 * Re-types an error result under a new value type; like Result.err(Result), it declares Panic.
	 */
	public static <Value, Err> Result<Value, Err> err(
			Result<?, Err> res) throws Panic {
		return Result.err(res);
	}

	public static <Value, Err> Result<Value, Err> err(Err e) {
		return Result.err(e);
	}

	public static <Value> Result<Value, None> noError() {
		return Result.noError();
	}

	public static <Err> Result<None, Err> none() {
		return Result.none();
	}

	/**
	 * Re-types an ok result under a new error type through Result.castOk, which can raise Panic.
	 */
	public static <Value, Err> Result<Value, Err> ok(Result<Value, ?> res)
			throws Panic {
		return Result.castOk(res);
	}

	@NotNull
	public static <Value, Err> Result<Value, Err> ok(@NotNull Value v) {
		return Result.ok(v);
	}
}
