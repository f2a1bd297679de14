package de.torviria.xsvg;

public interface Dimension {
    float getWidth();

    float getHeight();

    int getRoundedWidth();

    int getRoundedHeight();

    de.brilaro.core.graphics.Dimension getRoundedDimension();
}
