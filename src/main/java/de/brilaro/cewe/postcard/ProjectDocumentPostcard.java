package de.brilaro.cewe.postcard;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The document of a direct-mail postcard: the image side and the address side. The planes of the
 * postcard's manual are put into the document without a group (group null) and then connected to
 * the sides by type; only the connected copies in the groups are stored. The address area's
 * properties (e.g. the trust status of the address) are kept beside the pages.
 */
@Root(name = "postcard")
public class ProjectDocumentPostcard extends ProjectDocument {

    @ElementList(entry = "addressproperties")
    private List<PropertiesAddress> addressProperties;

    private transient Map<PlaneType, Plane> mPlanes = new EnumMap<>(PlaneType.class);

    protected ProjectDocumentPostcard() {
    }

    public static ProjectDocumentPostcard createEmpty() {
        return new ProjectDocumentPostcard();
    }

    public static ProjectDocumentPostcard createCopy(ProjectDocumentPostcard doc) {
        ProjectDocumentPostcard r = createCopyInternal(doc, new ProjectDocumentPostcard());
        r.planes().putAll(doc.planes());
        if (doc.addressProperties != null) {
            r.addressProperties = new ArrayList<>();
            for (PropertiesAddress p : doc.addressProperties) {
                r.addressProperties.add(PropertiesAddress.createCopy(p));
            }
        }
        return r;
    }

    private Map<PlaneType, Plane> planes() {
        if (mPlanes == null) {
            mPlanes = new EnumMap<>(PlaneType.class);
        }
        return mPlanes;
    }

    /**
     * With group null the plane is kept in the document (see {@link #connectPlane}).
     */
    @Override
    public void putPlane(GroupId id, PlaneType type, Plane plane) {
        if (type == null) {
            return;
        }
        if (id == null) {
            planes().put(type, new Plane(type, plane.getInset().asRectF()));
        } else {
            super.putPlane(id, type, plane);
        }
    }

    /**
     * Puts a copy of the document's plane of the type into the group, creating the group.
     */
    public void connectPlane(GroupId id, PlaneType type) {
        Plane p = planes().get(type);
        if (p != null) {
            addGroup(id);
            super.putPlane(id, type, new Plane(type, p.getInset().asRectF()));
        }
    }

    /**
     * The plane of the group, or with group null the document's plane; null if there is none.
     */
    public Plane getPlane(GroupId id, PlaneType type) {
        if (id == null) {
            return planes().get(type);
        }
        Group g = getGroup(id);
        return g == null ? null : g.getPlane(type);
    }

    @Override
    public RectF getPlaneBounds(GroupId id, PlaneType type) {
        if (id == null) {
            Plane p = planes().get(type);
            return p == null ? null : p.getInset().asRectF();
        }
        return super.getPlaneBounds(id, type);
    }

    /**
     * Gives the area a new id; the new id must be unused.
     */
    public void changeId(String areaId, String newId) {
        Area a = getArea(areaId);
        if (a == null) {
            throw new IllegalArgumentException("no area " + areaId);
        }
        if (!areaId.equals(newId) && getArea(newId) != null) {
            throw new IllegalArgumentException("area " + newId + " exists already");
        }
        a.setId(newId);
    }

    /**
     * The address properties of the area, created on first use.
     */
    public PropertiesAddress getAddressProperties(String areaId) {
        if (addressProperties == null) {
            addressProperties = new ArrayList<>();
        }
        for (PropertiesAddress p : addressProperties) {
            if (areaId.equals(p.getAreaId())) {
                return p;
            }
        }
        PropertiesAddress p = new PropertiesAddress(areaId);
        addressProperties.add(p);
        return p;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> getProperties(Class<T> type) {
        if (type == PropertiesAddress.class) {
            return addressProperties == null ? Collections.<T>emptyList() : (List<T>) new ArrayList<>(addressProperties);
        }
        return super.getProperties(type);
    }

    /**
     * The address properties of the area (created on first use), or another property kind as the
     * base document keeps it.
     */
    @Override
    public <T> T getProperties(Class<T> type, String key) {
        if (type == PropertiesAddress.class) {
            return type.cast(getAddressProperties(key));
        }
        return super.getProperties(type, key);
    }

    @Override
    public void hash(HashCalculator c) {
        super.hash(c);
        c.update(addressProperties == null ? Collections.<PropertiesAddress>emptyList() : addressProperties);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && java.util.Objects.equals(addressProperties, ((ProjectDocumentPostcard) o).addressProperties);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + java.util.Objects.hashCode(addressProperties);
    }
}
