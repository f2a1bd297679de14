package de.brilaro.vfs;

import de.brilaro.core.graphics.Dimension;

public interface OperationImageSize {
    /**
     * The stored pixel size, ignoring orientation.
     */
    Dimension getImageSize();

    /**
     * The size as shown, with the orientation applied.
     */
    Dimension getImageSizeRotated();
}
