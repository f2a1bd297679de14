package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the rule-set model.
 */
final class Utils {

    private Utils() {
    }

    /**
     * Each element of first joined with the first element of second it goes with (else kept as
     * it is), followed by the elements of second that joined none.
     */
    static <T extends JoinableElement<T>> List<T> joinCollections2(List<T> first, List<T> second)
            throws CustomUnmarshalling.UnmarshallingException {
        List<T> result = new ArrayList<>();
        List<T> unused = new ArrayList<>(second);
        for (T a : first) {
            T joined = null;
            for (T b : unused) {
                joined = a.join(b);
                if (joined != null) {
                    unused.remove(b);
                    break;
                }
            }
            result.add(joined != null ? joined : a);
        }
        result.addAll(unused);
        return result;
    }
}
