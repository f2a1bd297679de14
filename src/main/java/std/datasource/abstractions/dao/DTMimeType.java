package std.datasource.abstractions.dao;

import java.util.Locale;

/**
 * The kind of an entry's content.
 */
public class DTMimeType extends ImmutableDataTransfer<DTMimeType.MimeType> {

    public enum MimeType {
        Image,
        Video,
        Other;

        /**
         * @return the kind a file name's extension tells, null if it tells none
         */
        public static MimeType guess(String name) {
            if (name == null) {
                return null;
            }
            int dot = name.lastIndexOf('.');
            if (dot < 0) {
                return null;
            }
            switch (name.substring(dot + 1).toLowerCase(Locale.ROOT)) {
                case "jpg":
                case "jpeg":
                case "png":
                case "gif":
                case "bmp":
                case "webp":
                case "heic":
                case "heif":
                    return Image;
                case "mp4":
                case "mov":
                case "3gp":
                case "mkv":
                case "webm":
                case "avi":
                    return Video;
                default:
                    return Other;
            }
        }

        /**
         * Accepts some kinds.
         */
        @FunctionalInterface
        public interface Filter {
            boolean apply(MimeType mimeType);

            /**
             * @return a filter accepting what both accept
             */
            default Filter and(Filter other) {
                return m -> apply(m) && other.apply(m);
            }

            /**
             * @return a filter accepting the given kinds
             */
            static Filter is(MimeType... types) {
                return m -> {
                    for (MimeType t : types) {
                        if (t == m) {
                            return true;
                        }
                    }
                    return false;
                };
            }
        }
    }

    public DTMimeType(MimeType value) {
        super(value);
    }

    @Override
    public DTMimeType setValue(MimeType value) {
        return new DTMimeType(value);
    }
}
