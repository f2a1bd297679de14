package de.brilaro.core.net;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps file extensions to MIME types and back.
 */
public class MimeTypeMap {

    private static final MimeTypeMap sSingleton = new MimeTypeMap();

    private final Map<String, String> mExtToMime = new HashMap<>();
    private final Map<String, String> mMimeToExt = new HashMap<>();

    private MimeTypeMap() {
        // the first extension of a type is the one given for it
        add("image/jpeg", "jpg", "jpeg", "jpe");
        add("image/png", "png");
        add("image/gif", "gif");
        add("image/bmp", "bmp");
        add("image/webp", "webp");
        add("image/heic", "heic");
        add("image/heif", "heif");
        add("image/tiff", "tiff", "tif");
        add("image/svg+xml", "svg");
        add("video/mp4", "mp4", "m4v");
        add("video/quicktime", "mov");
        add("video/3gpp", "3gp");
        add("video/x-msvideo", "avi");
        add("audio/mpeg", "mp3");
        add("application/pdf", "pdf");
        add("application/zip", "zip");
        add("application/json", "json");
        add("application/xml", "xml");
        add("text/xml", "xml");
        add("text/plain", "txt");
        add("text/html", "html", "htm");
    }

    private void add(String mime, String... exts) {
        mMimeToExt.putIfAbsent(mime, exts[0]);
        for (String e : exts) {
            mExtToMime.putIfAbsent(e, mime);
        }
    }

    public static MimeTypeMap getSingleton() {
        return sSingleton;
    }

    /**
     * @return the extension of the URL's file name (lower case, without the dot), or "" if there is none
     */
    public static String getFileExtensionFromUrl(String url) {
        if (url == null) {
            return "";
        }
        String u = url;
        int cut = u.indexOf('#');
        if (cut >= 0) {
            u = u.substring(0, cut);
        }
        cut = u.indexOf('?');
        if (cut >= 0) {
            u = u.substring(0, cut);
        }
        String name = u.substring(u.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * @return the MIME type, or null if the extension is unknown
     */
    public String getMimeTypeFromExtension(String extension) {
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        String ext = extension.toLowerCase(Locale.ROOT);
        String mime = mExtToMime.get(ext);
        return mime != null ? mime : URLConnection.guessContentTypeFromName("f." + ext);
    }

    /**
     * @return the usual extension, or null if the type is unknown
     */
    public String getExtensionFromMimeType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        return mMimeToExt.get(mimeType.toLowerCase(Locale.ROOT));
    }
}
