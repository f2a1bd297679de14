package de.torviria.xsvg;

import java.io.File;
import java.util.List;

/**
 * A video placed in a document: frame images, a QR code image and the click id of its element.
 */
public interface Video {
    List<SVGImage> getVideoFrames();

    String getClickId();

    SVGImage getQrCode();

    boolean isQrCodeEnabled();

    void setQrCodeEnabled(boolean enabled);

    File getVideoFile();

    void setVideoFile(File videoFile);
}
