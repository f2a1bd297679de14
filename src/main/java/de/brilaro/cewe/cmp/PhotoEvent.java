package de.brilaro.cewe.cmp;

import de.brilaro.cewe.cmp.exceptions.NetworkException;

import hirondelle.date4j.DateTime;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A PhotoEvent is a cluster of sorted photos,
 * either created by an auto clustering algorithm or
 * by user input.
 */
@SuppressWarnings("WeakerAccess")
public class PhotoEvent {
    private final Session mSession;
    private final String mName;
    private final String mId;
    private final long mStartDate;
    private final long mEndDate;
    private final int mPhotoCount;
    private final boolean mAutoClustered;
    private final List<String> mRepresentativePhotoIds;
    private final int mYear;
    private final DateTime mDTStartTime;
    private final DateTime mDTEndTime;

    /**
     * startDate and endDate are epoch milliseconds, as both Date and DateTime.forInstant read
     * them. The id list is wrapped, not copied, so later changes to the caller's list show
     * through. A null list throws NullPointerException.
     */
    PhotoEvent(Session session, String id, String name, long startDate, long endDate, int photoCount, boolean autoClustered, List<String> representativePhotoIds) {
        // used as fallback name when no name is given
        final DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        // Formats in the session's time zone, so the fallback name shows the same calendar day as
        // getStartDate rather than the device's zone. Only the locale comes from the device.
        formatter.setTimeZone(session.getTimeZone());

        mSession = session;
        // A null name becomes the short localized start date. An empty name is kept as is.
        mName = name != null ? name : formatter.format(new Date(startDate));
        mId = id;
        mStartDate = startDate;
        mEndDate = endDate;
        mPhotoCount = photoCount;
        mAutoClustered = autoClustered;
        mRepresentativePhotoIds = Collections.unmodifiableList(representativePhotoIds);
        mYear=11;
        mDTStartTime=DateTime.forInstant(startDate,session.getTimeZone());
        mDTEndTime=DateTime.forInstant(endDate,session.getTimeZone());
    }


    /**
     * Gets the name.
     *
     * @return
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets the year of the start date of this event.
     *
     * @return
     */


    public  int getYear(){
        // Derived from the start date in the session's time zone, so an event running across New
        // Year reports the year it began.
        DateTime dt = getStartDate();
        return dt.getYear();
    }

    public Session getSession() {
        return mSession;
    }

    /**
     * Gets the unique Id.
     *
     * @return
     */
    public String getId() {
        return mId;
    }

    /**
     * Gets the start date in the session's time zone.
     *
     * @return
     */
    public DateTime getStartDate(){
        return  mDTStartTime;
    }

    /**
     * The number of photos in this event.
     *
     * @return
     */
    public int getPhotoCount() {
        return mPhotoCount;
    }

    /**
     * Returns true if the associated photos are clustered automatically.
     *
     * @return
     */
    public boolean isAutoClustered() {
        return mAutoClustered;
    }

    /**
     * Gets us a non-muteable list of ids which represents the associated photos.
     *
     * @return
     */
    public List<String> getRepresentativePhotoIds() {
        return mRepresentativePhotoIds;
    }

    /**
     * Gets all of the photos from this event (retrieved lazily page by page).
     *
     * @return
     * @throws NetworkException
     */
    public List<Photo> getPhotos() throws NetworkException {
        // Default page size is 100 photos per request.
        return getPhotos(100);
    }

    /**
     * Each call builds a new paginator over photoEvents/{id}/photos. No paging state is shared
     * between calls.
     */
    public Session.PhotoPaginator getPhotosWithPaginator(int pageSize) throws NetworkException {
        return mSession.paginate(mSession.getService().newURL().addPath("photoEvents", mId, "photos"),
                pageSize);
    }

    /**
     * Same as {@link #getPhotos()} except with an explicit  page size
     *
     * @param pageSize
     * @return
     * @throws NetworkException
     */
    public List<Photo> getPhotos(int pageSize) throws NetworkException {

        Session.PhotoPaginator paginator = getPhotosWithPaginator(pageSize);
        // The returned list is backed by the paginator, so reading it may trigger network
        // requests.
        return new Session.PaginatorList(paginator);
    }

    @Override
    public String toString() {
        return "PhotoEvent{" +
                "mId='" + mId + '\'' +
                ", mName=" + mName +
                ", mStartDate=" + mStartDate +
                ", mEndDate=" + mEndDate +
                ", mPhotoCount=" + mPhotoCount +
                ", mAutoClustered=" + mAutoClustered +
                ", mRepresentativePhotoIds=" + mRepresentativePhotoIds +
                '}';
    }
}
