package de.brilaro.cewe.wdyppm.v20141215;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.EditorSettings;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The page document of the 2014-12-15 model (read by migrations): article, versions, editor state
 * and the groups with their planes and layers of areas. Planes may also be put into the document
 * without a group (group null) and then connected to groups by type; those are not stored.
 */
public class ProjectDocument implements Hashable {
    @Attribute
    private String articleId;
    @Attribute
    private int versionModel;
    @Attribute
    private String versionSpecification;
    @Element(name = "editorsettings")
    private EditorSettings editorSettings;
    @ElementList(entry = "group")
    protected List<Group> groups;

    private transient Map<PlaneType, Plane> mPlanes = new EnumMap<>(PlaneType.class);

    protected ProjectDocument() {
    }

    /**
     * Copies the state of src deeply into target and returns target.
     */
    protected static <T extends ProjectDocument> T createCopyInternal(ProjectDocument src, T target) {
        ProjectDocument dst = target;
        dst.articleId = src.articleId;
        dst.versionModel = src.versionModel;
        dst.versionSpecification = src.versionSpecification;
        dst.editorSettings = src.editorSettings == null ? null : EditorSettings.createCopy(src.editorSettings);
        if (src.groups != null) {
            dst.groups = new ArrayList<>();
            for (Group g : src.groups) {
                dst.groups.add(Group.createCopy(g));
            }
        }
        dst.planes().putAll(src.planes());
        return target;
    }

    /**
     * Takes over the state of other (sharing its objects).
     */
    public void set(ProjectDocument other) {
        articleId = other.articleId;
        versionModel = other.versionModel;
        versionSpecification = other.versionSpecification;
        editorSettings = other.editorSettings;
        groups = other.groups;
        mPlanes = other.planes();
    }

    private Map<PlaneType, Plane> planes() {
        if (mPlanes == null) {
            mPlanes = new EnumMap<>(PlaneType.class);
        }
        return mPlanes;
    }

    private List<Group> groups() {
        if (groups == null) {
            groups = new ArrayList<>();
        }
        return groups;
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public int getArticleIdAsInt() {
        try {
            return articleId == null ? -1 : Integer.parseInt(articleId.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public List<Group> getGroups() {
        return new ArrayList<>(groups());
    }

    public Group getGroup(GroupId id) {
        for (Group g : groups()) {
            if (g.getId() == id) {
                return g;
            }
        }
        return null;
    }

    public Group addGroup(GroupId id) {
        Group g = getGroup(id);
        if (g == null) {
            g = new Group(id);
            groups().add(g);
        }
        return g;
    }

    private Group requireGroup(GroupId id) {
        Group g = getGroup(id);
        if (g == null) {
            throw new IllegalArgumentException("no group " + id);
        }
        return g;
    }

    /**
     * Puts the plane into the group, or with group null into the document (see connectPlane).
     */
    public void putPlane(GroupId id, PlaneType type, Plane plane) {
        if (type == null) {
            return;
        }
        if (id == null) {
            plane.setId(type);
            planes().put(type, plane);
        } else {
            addGroup(id).putPlane(type, plane);
        }
    }

    /**
     * Puts a copy of the document's plane of the type into the group (created if missing).
     */
    public void connectPlane(GroupId id, PlaneType type) {
        Plane p = planes().get(type);
        if (p != null) {
            addGroup(id).putPlane(type, p);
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

    public RectF getPlaneBounds(GroupId id, PlaneType type) {
        Plane p = getPlane(id, type);
        return p == null ? null : p.getInset().asRectF();
    }

    public Area addArea(GroupId id, SubGroupId sid, AreaType type) {
        return addArea(id, sid, UUID.randomUUID().toString(), type);
    }

    /**
     * Adds an area on top of the layer; the id must be unused.
     */
    public Area addArea(GroupId id, SubGroupId sid, String areaId, AreaType type) {
        if (hasArea(areaId)) {
            throw new IllegalArgumentException("area " + areaId + " exists already");
        }
        SubGroup s = requireGroup(id).addSubGroup(sid);
        if (s.getAreas() == null) {
            s.setAreas(new ArrayList<>());
        }
        Area a = new Area(areaId, type);
        int z = s.getAreas().size();
        for (Area o : s.getAreas()) {
            z = Math.max(z, o.getZ() + 1);
        }
        a.setZ(z);
        s.getAreas().add(a);
        return a;
    }

    private SubGroup subGroupOf(String areaId) {
        for (Group g : groups()) {
            for (SubGroup s : g.subGroups()) {
                for (Area a : s) {
                    if (a.getId().equals(areaId)) {
                        return s;
                    }
                }
            }
        }
        return null;
    }

    public Area getArea(String areaId) {
        SubGroup s = subGroupOf(areaId);
        if (s != null) {
            for (Area a : s) {
                if (a.getId().equals(areaId)) {
                    return a;
                }
            }
        }
        return null;
    }

    public boolean hasArea(String areaId) {
        return getArea(areaId) != null;
    }

    public boolean removeArea(String areaId) {
        SubGroup s = subGroupOf(areaId);
        return s != null && s.getAreas().remove(getArea(areaId));
    }

    /**
     * Gives the area a new id; the new id must be unused.
     */
    public void changeId(String areaId, String newId) {
        Area a = getArea(areaId);
        if (a == null) {
            throw new IllegalArgumentException("no area " + areaId);
        }
        if (!areaId.equals(newId) && hasArea(newId)) {
            throw new IllegalArgumentException("area " + newId + " exists already");
        }
        a.setId(newId);
    }

    @Override
    public void hash(HashCalculator c) {
        c.update(articleId).update(versionModel).update(versionSpecification);
        if (editorSettings != null) {
            c.update(editorSettings);
        }
        c.update(groups());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        HashCalculator a = new HashCalculator();
        HashCalculator b = new HashCalculator();
        hash(a);
        ((ProjectDocument) o).hash(b);
        return a.getHash().equals(b.getHash());
    }

    @Override
    public int hashCode() {
        HashCalculator a = new HashCalculator();
        hash(a);
        return a.getHash().hashCode();
    }
}
