package de.brilaro.core.concurrent;

/**
 * A {@link PostFutureCallback} in the style of an AsyncTask: {@link #onPreExecute()} when registered,
 * {@link #onProgressUpdated} for each progress and {@link #onPostExecute} with the result, all on the main thread.
 */
public abstract class PostFutureProgressCallback<P, V> extends PostFutureCallback<V> implements FutureProgressCallback<P, V> {

    private boolean mPreExecuted;

    @Override
    public void onProgressUpdate(final P progress) {
        HandlerFactory.runOnMain(() -> {
            preExecuteOnce();
            onProgressUpdated(progress);
        });
    }

    @Override
    protected void onCompleted(V result) {
        preExecuteOnce();
        onPostExecute(result);
    }

    private void preExecuteOnce() {
        if (!mPreExecuted) {
            mPreExecuted = true;
            onPreExecute();
        }
    }

    protected void onPreExecute() {
    }

    protected void onProgressUpdated(P progress) {
    }

    protected void onPostExecute(V result) {
    }
}
