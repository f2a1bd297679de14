package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Markers are string values grouped by namespace, stored as "marker" entries with the attributes
 * ns and value. A namespace holds each value once.
 */
@Root(name = "markers")
public class Markers implements Hashable {

    public enum Namespace {
        AREA_SET_META, AREA_SET_ENTANGLED, AREA_SUBTYPE, AREA_ALTERNATIVE_PRODUCTION_CONTENT, ADDONS,
        AREA_RESTRICTION, AREA_FLAG, AREA_STATE, AREA_SETTINGS
    }

    /**
     * Restrictions of what the user may change on an area.
     */
    public enum AreaRestrictionFlag {
        FIXED_ASPECT_RATIO, FIXED_AUTO_ROTATION, FIXED_ROTATION, FIXED_TOP_LEFT, FIXED_WIDTH_HEIGHT, FIXED_Z,
        FIXED_REMOVAL_AREA, FIXED_REMOVAL_CONTENT, FIXED_CONTENT_SWAPPABLE, FIXED_CONTENT_VARIABLE_BACKGROUND,
        FIXED_BORDER, TEXT_SINGLE_LINE
    }

    /**
     * Transient conditions of an area's content.
     */
    public enum AreaFlag {
        LOADING, ACCESS_DENIED, ENTRY_NOT_FOUND
    }

    /**
     * The state of an area; an area is in exactly one state.
     */
    public enum AreaState {
        OK, ERR_RES_MISSING
    }

    /**
     * A live view of one namespace: changes go to the markers.
     */
    public final class MarkerSet<T> implements Iterable<T> {
        private final Namespace mNamespace;
        private final Class<T> mType;

        private MarkerSet(Namespace namespace, Class<T> type) {
            mNamespace = namespace;
            mType = type;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private T convert(String value) {
            if (mType == String.class) {
                return (T) value;
            }
            return (T) Enum.valueOf((Class) mType, value);
        }

        private String text(T value) {
            return value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
        }

        public boolean has(T value) {
            return indexOf(mNamespace, text(value)) >= 0;
        }

        public void put(T value) {
            if (!has(value)) {
                entries().add(new Marker(mNamespace.name(), text(value)));
            }
        }

        public void remove(T value) {
            int i = indexOf(mNamespace, text(value));
            if (i >= 0) {
                entries().remove(i);
            }
        }

        public void clear() {
            entries().removeIf(m -> mNamespace.name().equals(m.ns));
        }

        public int getSize() {
            int n = 0;
            for (Marker m : entries()) {
                if (mNamespace.name().equals(m.ns)) {
                    n++;
                }
            }
            return n;
        }

        public List<T> asList() {
            List<T> r = new ArrayList<>();
            for (Marker m : entries()) {
                if (mNamespace.name().equals(m.ns)) {
                    r.add(convert(m.value));
                }
            }
            return r;
        }

        @Override
        public Iterator<T> iterator() {
            return asList().iterator();
        }
    }

    @Root(name = "marker")
    static final class Marker {
        @Attribute
        String ns;
        @Attribute
        String value;

        Marker() {
        }

        Marker(String ns, String value) {
            this.ns = ns;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Marker && java.util.Objects.equals(ns, ((Marker) o).ns)
                    && java.util.Objects.equals(value, ((Marker) o).value);
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hash(ns, value);
        }
    }

    @ElementList(entry = "marker")
    private List<Marker> markers;

    public Markers() {
    }

    public static Markers createCopy(Markers m) {
        Markers r = new Markers();
        if (m != null && m.markers != null) {
            r.markers = new ArrayList<>();
            for (Marker e : m.markers) {
                r.markers.add(new Marker(e.ns, e.value));
            }
        }
        return r;
    }

    private List<Marker> entries() {
        if (markers == null) {
            markers = new ArrayList<>();
        }
        return markers;
    }

    private int indexOf(Namespace ns, String value) {
        List<Marker> l = entries();
        for (int i = 0; i < l.size(); i++) {
            if (ns.name().equals(l.get(i).ns) && l.get(i).value.equals(value)) {
                return i;
            }
        }
        return -1;
    }

    public MarkerSet<String> get(Namespace namespace) {
        return new MarkerSet<>(namespace, String.class);
    }

    public <E extends Enum<E>> MarkerSet<E> get(Namespace namespace, Class<E> type) {
        return new MarkerSet<>(namespace, type);
    }

    public boolean isEmpty() {
        return entries().isEmpty();
    }

    @Override
    public void hash(HashCalculator c) {
        for (Marker m : entries()) {
            c.update(m.ns).update(m.value);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Markers && entries().equals(((Markers) o).entries());
    }

    @Override
    public int hashCode() {
        return entries().hashCode();
    }
}
