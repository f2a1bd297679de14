package de.brilaro.core.app;

/**
 * Tells on which kind of platform the code runs.
 */
public class Environment {

    public enum PlatformType {
        ANDROID, JAVA_SE
    }

    private static final Environment sInstance = new Environment();
    private final Platform mPlatform;

    private Environment() {
        String vm = System.getProperty("java.vm.name", "");
        String vendor = System.getProperty("java.vendor", "");
        boolean android = vm.contains("Dalvik") || vm.contains("ART") || vendor.contains("Android");
        mPlatform = new Platform(android ? PlatformType.ANDROID : PlatformType.JAVA_SE);
    }

    public static Environment getInstance() {
        return sInstance;
    }

    public Platform getPlatform() {
        return mPlatform;
    }

    public static class Platform {
        private final PlatformType mType;

        Platform(PlatformType type) {
            mType = type;
        }

        public PlatformType getType() {
            return mType;
        }
    }
}
