package de.brilaro.core.lang;

/**
 * Splits one progress into parts: a step reporting 0..1 moves its parent from {@code from} to {@code to}.
 */
public class ComposedProgress implements ProgressCallback<Float> {

    private final ProgressCallback<Float> mParent;
    private final float mFrom;
    private final float mTo;

    private ComposedProgress(ProgressCallback<Float> parent, float from, float to) {
        mParent = parent;
        mFrom = from;
        mTo = to;
    }

    /**
     * @param parent may be null, then progress goes nowhere and the step is never interrupted
     */
    public static ProgressCallback<Float> interval(ProgressCallback<Float> parent, float from, float to) {
        return new ComposedProgress(parent, from, to);
    }

    @Override
    public void notifyProgress(Float progress) {
        if (mParent != null) {
            mParent.notifyProgress(mFrom + progress * (mTo - mFrom));
        }
    }

    @Override
    public void interrupt() {
        if (mParent != null) {
            mParent.interrupt();
        }
    }

    @Override
    public boolean isInterrupted() {
        return mParent != null && mParent.isInterrupted();
    }
}
