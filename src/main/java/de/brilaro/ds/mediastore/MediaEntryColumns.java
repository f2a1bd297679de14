/*
 * String names of Android media-store columns, kept in one place so that queries and cursor reads
 * use the same spelling.
 */
package de.brilaro.ds.mediastore;

public class MediaEntryColumns {
	public static final String ID = "_id";
	/**
	 * In Android's media store this column holds the file's path on disk.
	 */
	public static final String DATA = "_data";
	public static final String BUCKET_NAME = "bucket_display_name";
	public static final String BUCKET_ID = "bucket_id";
	public static final String MEDIA_TYPE = "media_type";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String ORIENTATION = "orientation";
	public static final String SIZE = "_size";
	public static final String TAKEN_AT = "datetaken";
	public static final String MODIFIED = "date_modified";
	public static final String DISPLAY_NAME = "_display_name";

}
