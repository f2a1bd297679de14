package de.torviria.xsvg;

public interface Rectangle {
    Point getOrigin();

    Dimension getDimension();
}
