package de.brilaro.cewe.applib.core.utils;

/**
 * Switches of the face detection (set from the developer console).
 */
public final class UtilFaceDetection {

    /** Detect faces with Android's face detector instead of the graphics library's. */
    public static volatile boolean USE_ANDROID_FACE_DETECTION = false;

    private UtilFaceDetection() {
    }
}
