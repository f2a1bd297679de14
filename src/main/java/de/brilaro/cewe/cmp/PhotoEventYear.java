package de.brilaro.cewe.cmp;

import java.util.Collections;
import java.util.List;

/**
 * A PhotoEventYear is grouping photo events which refer to the same year.
 */
@SuppressWarnings("WeakerAccess")
public class PhotoEventYear {

    private final Session mSession;
    private final int mYear;
    private final List<String> mRepresentativePhotoIds;
    private final int mPhotosTotal;
    private final List<PhotoEvent> mEvents;

    /**
     * Leaves every field null or zero. On such an instance getRepresentativePhotoIds and getEvents
     * return null.
     */
    protected PhotoEventYear() {
        mSession = null;
        mYear = 0;
        mRepresentativePhotoIds = null;
        mPhotosTotal = 0;
        mEvents = null;
    }

    /**
     * Both lists are wrapped, not copied, so changes to the caller's lists stay visible. A null
     * list throws NullPointerException.
     */
    PhotoEventYear(Session session, int year, List<String> representativePhotoIds, int photosTotal, List<PhotoEvent> events) {
        mSession = session;
        mYear = year;
        mRepresentativePhotoIds = Collections.unmodifiableList(representativePhotoIds);
        mPhotosTotal = photosTotal;
        mEvents = Collections.unmodifiableList(events);
    }

    /**
     * The common year.
     *
     * @return
     */
    public int getYear() {
        return mYear;
    }

    /**
     * A list of non-muteable representative photo ids.
     *
     * @return
     */
    public List<String> getRepresentativePhotoIds() {
        return mRepresentativePhotoIds;
    }

    /**
     * The total number of {@link Photo}s in this year.
     *
     * @return
     */
    public int getPhotosTotal() {
        return mPhotosTotal;
    }

    /**
     * A list of non-muteable event.
     *
     * @return
     */
    public List<PhotoEvent> getEvents() {
        return mEvents;
    }

    @Override
    public String toString() {
        return "PhotoEventYear{" +
                "mYear=" + mYear +
                ", mRepresentativePhotoIds=" + mRepresentativePhotoIds +
                ", mPhotosTotal=" + mPhotosTotal +
                ", mEvents=" + mEvents +
                '}';
    }
}
