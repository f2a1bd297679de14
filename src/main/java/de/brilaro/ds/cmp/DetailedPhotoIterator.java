/*
 * Turns photos from the remote service into DTOs for the data-source layer. The iterator hands its
 * loader to CMPBaseIterator and supplies only the per-item conversion. photoAsDTO is public and
 * static and also accepts a plain Photo, which then always gets the Image MIME type.
 */
package de.brilaro.ds.cmp;

import de.brilaro.cewe.cmp.DetailedPhoto;
import de.brilaro.cewe.cmp.Photo;
import de.brilaro.cewe.cmp.PhotoEvent;

import java.util.List;
import java.util.TimeZone;

import std.Callable;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTHashMD5;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Id;

public class DetailedPhotoIterator extends CMPBaseIterator<DetailedPhoto> {

    public DetailedPhotoIterator(Callable<Result<List<DetailedPhoto>, DSErr>> loader) {
        super(loader);
    }

    @Override
    protected Result<DTO, DSErr> asDTO(DetailedPhoto d) {
        return photoAsDTO(d);
    }

    public static Result<DTO, DSErr> photoAsDTO(Photo d) {
        final DTOBuilder dtoBuilder = DTO.define("cwcloud");
        // Ids use the cwcloud namespace and the class's simple name as type, so a photo with id 42
        // becomes an Id built from cwcloud, Photo and 42.
        dtoBuilder.put(DTId.class, new DTId(Id.create("cwcloud", Photo.class.getSimpleName(), String.valueOf(d.getId()))));
        dtoBuilder.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Regular));
        // Both timestamps are converted with the device's default time zone.
        dtoBuilder.put(DTLastMod.class, new DTLastMod(d.getLastMod().getMilliseconds(TimeZone.getDefault())));
        dtoBuilder.put(DTTakenAt.class, new DTTakenAt(d.getTime().getMilliseconds(TimeZone.getDefault())));
        dtoBuilder.put(DTDisplayName.class, new DTDisplayName(d.getName()));
        dtoBuilder.put(DTHashMD5.class, new DTHashMD5(d.getMD5Hash()));
        dtoBuilder.put(DTBlobSize.class, new DTBlobSize(d.getFilesize()));
        // A photo whose event id is null or empty is filed under ORPHANED_PHOTOS_ID, so every DTO
        // gets a parent.
        if (d.getEventId() != null && d.getEventId().length() > 0) {
            dtoBuilder.put(DTParentId.class, new DTParentId(Id.create("cwcloud", PhotoEvent.class.getSimpleName(), String.valueOf(d.getEventId()))));
        } else {
            dtoBuilder.put(DTParentId.class, new DTParentId(DataSourceCeweMyPhotos.ORPHANED_PHOTOS_ID));
        }
        // The revision is the last-modified time in milliseconds as a decimal string, so any
        // change to that time counts as a new revision.
        dtoBuilder.put(DTRevision.class, new DTRevision(String.valueOf(d.getLastMod().getMilliseconds(TimeZone.getDefault()))));
        // Only a DetailedPhoto carries a MIME type. A type starting with video maps to Video;
        // anything else, including a plain Photo, maps to Image.
        if (d instanceof DetailedPhoto) {
            if (((DetailedPhoto) d).getMimeType().startsWith("video")) {
                dtoBuilder.put(DTMimeType.class, new DTMimeType(DTMimeType.MimeType.Video));
            } else {
                dtoBuilder.put(DTMimeType.class, new DTMimeType(DTMimeType.MimeType.Image));
            }
        } else {
            dtoBuilder.put(DTMimeType.class, new DTMimeType(DTMimeType.MimeType.Image));
        }
        dtoBuilder.put(DTPixelRotatedDimension.class, new DTPixelRotatedDimension(new DTPixelRotatedDimension.Dimension(d.getWidth(), d.getHeight())));

        return Result.ok(dtoBuilder.create());
    }

}
