package de.brilaro.cewe.cmp;

import com.brilaro.wdg.ImageOrientation;
import com.brilaro.wdg.MetaTags;
import com.brilaro.wdg.RationalNumber;

import de.brilaro.core.json.JSONObject;
import de.brilaro.core.net.MimeTypeMap;

import org.slf4j.LoggerFactory;

/**
 * A detailed photo contains additional informations like the EXIF data and the original filename.
 */
@SuppressWarnings("WeakerAccess")
public class DetailedPhoto extends Photo{
    private final String mMimeType;
    private final String mOriginalFilename;
    private final MetaTags.IExifRead mExif;

    /**
     * Builds the photo from a server JSON object. "id", "name", "width", "height", "filesize" and
     * "tsChanged" are required; every other key falls back to a default.
     */
    DetailedPhoto(Session session, JSONObject jsonObject) {
        super(session,
                jsonObject.getString("id"),
                jsonObject.getString("name"),
                jsonObject.optString("eventId",null),
                jsonObject.optLong("timestamp", Session.MISSING_TIMESTAMP_DEFAULT),
                jsonObject.getInt("width"),
                jsonObject.getInt("height"),
                jsonObject.optString("md5Hash", ""),
                jsonObject.optInt("rotation",0),
                jsonObject.optInt("rating",0),
                jsonObject.getLong("filesize"),
                jsonObject.getLong("tsChanged"));

        // A missing mime type becomes an empty string rather than null, and
        // tryGuessOriginalFilename treats both the same way.
        mMimeType = jsonObject.optString("mimeType", "");
        mOriginalFilename = jsonObject.optString("originalFilename");

        MetaTags.Exif exif=new MetaTags.Exif();
        exif.setFocalLength(RationalNumber.optParse(jsonObject.optString("exifFocalLength",null),null));
        exif.setModel(jsonObject.optString("exifModel",null));
        exif.setExposureTime(RationalNumber.optParse(jsonObject.optString("exifExposureTime",null),null));
        exif.setSoftware(jsonObject.optString("exifSoftware",null));
        exif.setMake(jsonObject.optString("exifMake",null));
        exif.setFlash(MetaTags.Flash.parse(jsonObject.optString("exifFlash",null)));
        exif.setImageDescription(jsonObject.optString("exifImageDescription",null));
        exif.setUserComment(jsonObject.optString("exifUserComment",null));
        // ISO is optional. A missing or non-numeric value is only logged and leaves the ISO unset,
        // so one bad field does not reject the whole photo.
        try {
            exif.setIso(Integer.parseInt(jsonObject.optString("exifIso", "")));
        } catch (NumberFormatException e) {
            LoggerFactory.getLogger(getClass()).warn("not able to parse iso '{}'", jsonObject.optString("exifIso", ""));
        }
        // Strips a leading "ƒ/", so "ƒ/2.8" is handed to the parser as "2.8". Values without the
        // prefix pass through unchanged.
        String aperture=jsonObject.optString("exifAperture",null);
        if(aperture!=null && aperture.startsWith("ƒ/"))
            aperture=aperture.substring(2);
        exif.setAperture(RationalNumber.optParse(aperture,null));
        exif.setColorSpace(MetaTags.ColorSpace.parse(jsonObject.optString("exifColorspace",null)));
        exif.setLightSource(MetaTags.LightSource.parse(jsonObject.optString("exifLightsource",null)));
        // The capture time comes from the same "timestamp" key that is passed to Photo, not from a
        // separate EXIF key.
        exif.setDateTimeOriginal(jsonObject.optLong("timestamp",Session.MISSING_TIMESTAMP_DEFAULT));
        // Orientation is always TopLeftSide whatever the JSON holds. The "rotation" key goes only
        // to the Photo constructor.
        exif.setOrientation(ImageOrientation.TopLeftSide);

        mExif = exif;
    }

    /**
     * Gets the internal exif data. Keep in mind that such data may be put there automatically by
     * some mobile platforms and due to their interpretation may diverge from the meaning of the original
     * specification.
     *
     * @return
     */
    public MetaTags.IExifRead getExif() {
        return mExif;
    }

    public String getMimeType() {
        return mMimeType;
    }

    /**
     * Gets us a filename. Uses the original filename if present, otherwise builds one from the name
     * and the extension derived from the mime type.
     *
     * @return the filename or null if no name could be guessed
     */
    public String tryGuessOriginalFilename(){
        String res = mOriginalFilename;
        if (res == null || res.isEmpty()) {
            if (mMimeType != null && !mMimeType.isEmpty()) {
                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mMimeType);
                if (ext != null)
                    return getName() + "." + ext;
            }
            return null;
        }else{
            return res;
        }
    }
}
