package std.datasource.cts;

import java.util.Set;

/**
 * Compares the capabilities of data sources.
 */
final class CompatibilityTestSuite {
    private CompatibilityTestSuite() {
    }

    /**
     * @return whether every capability of sub is also one of sup
     */
    static boolean subsetOf(Capabilities sub, Capabilities sup) {
        return contains(sup.getProjections(), sub.getProjections())
                && contains(sup.getQueries(), sub.getQueries())
                && contains(sup.getDataSourceAbstractions(), sub.getDataSourceAbstractions())
                && contains(sup.getIsolationLevels(), sub.getIsolationLevels());
    }

    private static boolean contains(Set<?> sup, Set<?> sub) {
        return sup.containsAll(sub);
    }
}
