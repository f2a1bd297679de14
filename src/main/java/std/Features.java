package std;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide feature flags. All flags start off.
 */
public final class Features {
    private static final Set<Feature> sActive = Collections.synchronizedSet(new HashSet<>());

    private Features() {
    }

    /**
     * A flag; enums implement it with {@code isActive() { return Features.isActive(this); }}.
     */
    public interface Feature {
        boolean isActive();
    }

    public static void setActive(Feature feature, boolean active) {
        if (active) {
            sActive.add(feature);
        } else {
            sActive.remove(feature);
        }
    }

    public static boolean isActive(Feature feature) {
        return sActive.contains(feature);
    }
}
