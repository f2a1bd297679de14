package de.torviria.xsvg;

import java.io.File;

/**
 * An image element of a document.
 */
public interface SVGImage {
    enum ImageType {
        /**
         * the user may replace the image
         */
        USER,
        /**
         * the application sets the image (QR codes, video frames)
         */
        APPLICATION_CONTROLLED
    }

    String getContentId();

    ImageType getImageType();

    void setImageType(ImageType type);

    File getVideoFile();

    void setVideoFile(File videoFile);
}
