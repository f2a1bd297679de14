package de.brilaro.history;

/**
 * Names one version in a {@link History}.
 */
public class HistoryDescriptor {
    private final int mId;
    private final String mAnnotation;
    private final long mTime;
    private final int mPosition;

    /**
     * @param id         unique in its history
     * @param annotation what the version is about, may be null
     * @param time       when it was made, ms since 1970
     * @param position   the number of the version in the order they were made
     */
    public HistoryDescriptor(int id, String annotation, long time, int position) {
        mId = id;
        mAnnotation = annotation;
        mTime = time;
        mPosition = position;
    }

    public int getId() {
        return mId;
    }

    public String getAnnotation() {
        return mAnnotation;
    }

    public long getTime() {
        return mTime;
    }

    public int getPosition() {
        return mPosition;
    }

    @Override
    public String toString() {
        return "#" + mId + (mAnnotation == null ? "" : " " + mAnnotation);
    }
}
