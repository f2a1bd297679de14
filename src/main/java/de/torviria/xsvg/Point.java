package de.torviria.xsvg;

public interface Point {
    float getX();

    float getY();

    int getRoundedX();

    int getRoundedY();
}
