/*
 * Runs a query again and again until it succeeds, fails with an error type not in the retry list,
 * the back-off policy gives up, or a sleep is interrupted. In each stopping case the caller gets
 * the last result.
 */
package std.datasource.backoff;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Callable;
import std.Lang;
import std.Result;
import std.datasource.DSErr;

public class RetryExecutor {

	public <T> Result<T, DSErr> retry(BackOff pBackOff, Callable<Result<T, DSErr>> pQuery, DSErr.DSErrType... pExceptionsToRetry) {
		while (true) {
			Result<T, DSErr> valueResult = pQuery.call();

			if (valueResult.isOk()) {
				return valueResult;
			} else {
				// With no retry types given, shouldRetry stays false and the first error is
				// returned unchanged.
				boolean shouldRetry = false;
				for (DSErr.DSErrType errType : pExceptionsToRetry) {
					shouldRetry |= valueResult.isErr(errType);
				}
				if (shouldRetry) {
					// extra wait requested by a throttling data source, in milliseconds
					long throttledMs = Lang.matchTrace(valueResult.getErr(),
																	Lang.unmatched(e -> -1L),
																	Lang.is(DSErr.DSDownErr.class, DSErr.DSDownErrType.Throttle, e -> TimeUnit.MILLISECONDS.convert(e.getRetryIn(), e.getRetryTimeUnit())),
																	Lang.is(DSErr.class, DSErr.DSErrType.ServiceUnavailable, e -> -1L));
					// Only a positive value triggers this extra sleep. The -1 fallbacks skip it,
					// and the normal back-off delay still follows.
					if (throttledMs > 0) {
						try {
							Thread.sleep(throttledMs);
						} catch (InterruptedException pE) {
							return valueResult;
						}
					}
					long delayMS = pBackOff.nextBackOffMillis();
					// Long.MAX_VALUE is read as the policy's signal to stop, so the last error is
					// returned instead of sleeping.
					if (delayMS == Long.MAX_VALUE) {
						return valueResult;
					} else {
						try {
							Thread.sleep(delayMS);
							Logger logger = LoggerFactory.getLogger(getClass());
							logger.warn("performing {} -> {}ms", pBackOff, delayMS);
						} catch (InterruptedException pE) {
							return valueResult;
						}
					}
				} else {
					return valueResult;
				}
			}
		}
	}
}
