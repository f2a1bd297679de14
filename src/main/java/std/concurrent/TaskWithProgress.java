/*
 * Extends Task with progress reporting. The running function gets a TaskContext whose
 * publishProgress first calls an optional synchronous callback on the publishing thread. It then
 * hands the value to each listener through that listener's own Executor. Listeners are added by
 * withProgress into a list guarded by its own monitor, and publishing iterates over a copy. When
 * the future completes, futureIsDone drops all listeners and the callback, and isInterrupted
 * reports whether the future was cancelled.
 */
package std.concurrent;

import java.util.ArrayList;
import java.util.List;

import std.Callable;
import std.Err;
import std.None;
import std.RefObject;
import std.Result;

public class TaskWithProgress<V, P /* Progress */> extends Task<V> {

	public interface ProgressConsumer<P> {
		void onProgress(Interruptible i, P progress);
	}

	private static class ProgressListener<P> {
		final Executor executor;
		final ProgressConsumer<P> consumer;

		public ProgressListener(Executor e, ProgressConsumer<P> c) {
			executor = e;
			consumer = c;
		}
	}

	public interface ProgressFunctionWithResult<R, V, P> {
		R apply(TaskContext<P> context, V res);
	}

	public interface ProgressFunction<R, P> {
		R apply(TaskContext<P> context);
	}

	final List<ProgressListener<P>> mListener = new ArrayList<>();
	ProgressConsumer<P> mSynchronousCallback;

	private final TaskContext<P> mContext;

	public static final class SettableTaskWithProgress<Value, Progress>
			extends
			TaskWithProgress<Value, Progress> {
		SettableTaskWithProgress() {
			// Nothing is submitted here; the result arrives only through set, which writes it into
			// the inherited future.
			super(() -> null, null);
		}

		public static <V, P> SettableTaskWithProgress<V, P> create() {
			return new SettableTaskWithProgress<V, P>();
		}

		public void set(Result<Value, AsyncErr> result) {
			this.mFuture.set(result);
		}

	}

	public static <NewRes, T> TaskWithProgress<NewRes, T> create(
			Executor executor,
			Class<T> progressClass,
			ProgressFunction<Result<NewRes, ? extends Err<?>>, T> futureFn) {
		return create(executor, progressClass, futureFn, null);
	}

	public static <NewRes, T> TaskWithProgress<NewRes, T> create(
			Executor executor,
			Class<T> progressClass,
			ProgressFunction<Result<NewRes, ? extends Err<?>>, T> futureFn,
			ProgressConsumer<T> synchronousCallback) {
		// The function needs the task's context, but the task exists only after its constructor
		// returns. So the lambda reads the task through this holder, which is filled before
		// submission.
		RefObject<TaskWithProgress<NewRes, T>> self = new RefObject<>();
		TaskWithProgress<NewRes, T> task = new TaskWithProgress<NewRes, T>(() -> {
			return futureFn.apply(self.get().getContext());
		}, synchronousCallback);
		self.set(task);

		// If the executor refuses the future, the error is stored on it as an exception, so the
		// task still completes with that failure.
		Result<None, AsyncErr> result = executor.submit(task.getFuture());
		if (result.hasErr())
			task.getFuture().setException(result.getErr().asException());

		return task;
	}

	@Override
	protected void futureIsDone() {
		super.futureIsDone();
		synchronized(mListener) {
			mListener.clear();
		}
		mSynchronousCallback = null;
	}

	TaskWithProgress(Callable<Result<V, ? extends Err<?>>> futureFn, ProgressConsumer<P> synchronousCallback) {
		super(futureFn);

		mSynchronousCallback = synchronousCallback;
		mContext = new TaskContext<P>() {
			@Override
			public void publishProgress(P progress) {
				if (mSynchronousCallback != null)
					mSynchronousCallback.onProgress(TaskWithProgress.this, progress);
				List<ProgressListener<P>> listener;
				synchronized(mListener) {
					listener = new ArrayList<>(mListener);
				}
				for (ProgressListener<P> l : listener)
					l.executor.submit(() -> l.consumer.onProgress(TaskWithProgress.this, progress));
			}

			@Override
			public boolean isInterrupted() {
				return getFuture().isCancelled();
			}
		};
	}

	TaskContext<P> getContext() {
		return mContext;
	}

	/**
	 * Returns the same task so a listener can be chained onto create.
	 */
	public TaskWithProgress<V, P> withProgress(Executor executor, ProgressConsumer<P> consumer) {
		synchronized(mListener) {
			mListener.add(new ProgressListener<>(executor, consumer));
		}
		return this;
	}
}
