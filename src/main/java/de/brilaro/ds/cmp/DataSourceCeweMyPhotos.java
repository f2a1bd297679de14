package de.brilaro.ds.cmp;

import de.brilaro.cewe.cmp.Photo;
import de.brilaro.cewe.cmp.PhotoEventYear;

import std.datasource.abstractions.dao.Id;

/**
 * The cloud photo data source "cwcloud". For now only the fixed ids of its tree (root, the folder
 * of photos without an event, the parent of all photo ids); the data source itself is not written
 * yet (storage part).
 */
public class DataSourceCeweMyPhotos {
    public static final Id ROOT_ID = Id.createEmpty("cwcloud");
    public static final Id PHOTO_ID = Id.create("cwcloud", Photo.class.getSimpleName());
    public static final Id ORPHANED_PHOTOS_ID = Id.create("cwcloud", PhotoEventYear.class.getSimpleName(), "orphaned");
}
