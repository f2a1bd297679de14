package de.brilaro.cewe.cmp;

import de.brilaro.cewe.cmp.exceptions.NetworkException;
import de.brilaro.cewe.cmp.exceptions.PermissionDeniedException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPResponse;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DSErr;

/**
 * A photo stored in the cloud. The binary is read from photos/&lt;id&gt;/content?size=&lt;PhotoSize value&gt;.
 */
public class Photo {
    private final Session mSession;
    private final String mId;
    private final String mName;
    private final String mEventId;
    private final long mTimestamp;
    private final int mWidth;
    private final int mHeight;
    private final String mMD5Hash;
    private final int mRotation;
    private final int mRating;
    private final long mFilesize;
    private final long mTsChanged;

    Photo(Session session, String id, String name, String eventId, long timestamp, int width, int height,
          String md5Hash, int rotation, int rating, long filesize, long tsChanged) {
        mSession = session;
        mId = id;
        mName = name;
        mEventId = eventId;
        mTimestamp = timestamp;
        mWidth = width;
        mHeight = height;
        mMD5Hash = md5Hash;
        mRotation = rotation;
        mRating = rating;
        mFilesize = filesize;
        mTsChanged = tsChanged;
    }

    /**
     * Builds the photo from a server JSON object; only "id" is required.
     */
    Photo(Session session, JSONObject json) {
        this(session,
                json.getString("id"),
                json.optString("name", ""),
                json.optString("eventId", null),
                json.optLong("timestamp", Session.MISSING_TIMESTAMP_DEFAULT),
                json.optInt("width", 0),
                json.optInt("height", 0),
                json.optString("md5Hash", ""),
                json.optInt("rotation", 0),
                json.optInt("rating", 0),
                json.optLong("filesize", -1),
                json.optLong("tsChanged", Session.MISSING_TIMESTAMP_DEFAULT));
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getEventId() {
        return mEventId;
    }

    /** the time the photo was taken, in the session's time zone */
    public DateTime getTime() {
        return DateTime.forInstant(mTimestamp, mSession.getTimeZone());
    }

    /** the time the photo was last changed on the server, in the session's time zone */
    public DateTime getLastMod() {
        return DateTime.forInstant(mTsChanged, mSession.getTimeZone());
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getMD5Hash() {
        return mMD5Hash;
    }

    public int getRotation() {
        return mRotation;
    }

    public int getRating() {
        return mRating;
    }

    public long getFilesize() {
        return mFilesize;
    }

    /**
     * Downloads the photo in the given size into out.
     */
    public void get(PhotoSize size, OutputStream out) throws NetworkException, PermissionDeniedException {
        Result<Long, CMPErr> res = get(mSession, mId, size, in -> Result.ok(in.transferTo(out)));
        if (res.hasErr()) {
            switch (res.getErr().getType()) {
                case PermissionDenied:
                case Forbidden:
                    throw new PermissionDeniedException(res.getErr().asException());
                default:
                    throw new NetworkException(res.getErr().asException());
            }
        }
    }

    /**
     * Downloads the photo with the given id in the given size and hands its stream to consumer.
     */
    @SuppressWarnings("unchecked")
    public static <Res> Result<Res, CMPErr> get(Session session, String photoId, PhotoSize size,
                                                ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
        Result res = session.createBuilder().putHeader("Accept", "*/*")
                .setURL(session.getService().newURL().addPath("photos", photoId, "content").removeSeparator()
                        .addQuery("size", size.getValue()))
                .setMethod("GET").prepare().execute((r, is) -> {
                    switch (r.getCode()) {
                        case 200:
                            Result<Res, DSErr> res1 = consumer.apply(is);
                            if (res1.isOk()) {
                                return Result.ok(res1.get());
                            }
                            return Result.err(new CMPErr(CMPErrType.Network, res1.getErr()));
                        case 401:
                            return Result.err(new CMPErr(CMPErrType.PermissionDenied));
                        case 403:
                            return Result.err(new CMPErr(CMPErrType.Forbidden));
                        case 404:
                            return Result.err(new CMPErr(CMPErrType.ObjectNotFound));
                        default:
                            throw new IOException("unsupported response: " + r.getCode());
                    }
                });
        if (res.isOk()) {
            return (Result<Res, CMPErr>) ((HTTPResponse) res.get()).getResponseContent().get();
        } else {
            return Service.handleIOErr((HTTPErr) res.getErr());
        }
    }
}
