package de.brilaro.android.core.ui.animation;

/**
 * A view that slides in and out (see {@link ASlide}).
 */
public interface ASlidable {

    void setIsChangeVisibility(boolean is);

    boolean slidingHadEnded();

    boolean open();

    boolean close();

    void openClose();

    int getSlidePosition();

    boolean isOpenOrOpening();

    boolean isCloseOrClosing();

    void setSlideListener(ASlide.SlideListener l);

    boolean isClosing();

    boolean isOpening();
}
