package std;

/**
 * Tells which Java platform the program runs on.
 */
public final class Environment {
    private Environment() {
    }

    public enum JavaPlatform {
        Android,
        SE
    }

    public enum JDK {
        /**
         * Android's runtime (Dalvik/ART, with a Harmony-based class library).
         */
        HARMONY,
        OPENJDK,
        ORACLE,
        OTHER
    }

    /**
     * Android when the Android framework is present (android.os.Build with a SDK level), also
     * under a host that simulates it.
     */
    public static JavaPlatform getJavaPlatform() {
        try {
            Class<?> version = Class.forName("android.os.Build$VERSION");
            if (version.getField("SDK_INT").getInt(null) > 0) {
                return JavaPlatform.Android;
            }
        } catch (Throwable e) {
            // no Android framework
        }
        return JavaPlatform.SE;
    }

    public static JDK getJavaDevelopmentKit() {
        String vm = String.valueOf(System.getProperty("java.vm.name")).toLowerCase();
        String vendor = String.valueOf(System.getProperty("java.vendor")).toLowerCase();
        if (vm.contains("dalvik") || vm.contains("art") && vendor.contains("android")) {
            return JDK.HARMONY;
        }
        if (vm.contains("openjdk")) {
            return JDK.OPENJDK;
        }
        if (vendor.contains("oracle")) {
            return JDK.ORACLE;
        }
        return JDK.OTHER;
    }
}
