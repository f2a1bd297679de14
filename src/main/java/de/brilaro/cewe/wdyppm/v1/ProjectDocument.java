package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.RectF;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.MarshalledObject;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The page document of a photo product: the article, the model and specification versions, editor
 * state, the groups (pages) with their planes and layered areas, and document-wide properties
 * (videos). Product documents extend it; each gives a static createEmpty() and createCopy(doc).
 * After unmarshalling, {@link #scanDocument()} links groups, layers and areas to their parents.
 */
public class ProjectDocument implements Hashable, ProjectResourceAccess, MarshalledObject, de.brilaro.xml.serializer.reflection.UnmarshalledObject {
    private static final Pattern FONT_FAMILY = Pattern.compile("font-family\\s*:\\s*'?\"?([^;'\"]+)");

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
    /**
     * Document-wide properties as stored: the property class name ("th") and the property as JSON.
     */
    @ElementList(entry = "property")
    private List<PropertyEntry> properties;

    /**
     * The videos, read from the stored properties by scanDocument and written back before
     * marshalling.
     */
    private transient List<PropertiesVideo> videos;

    /**
     * The referenced (alternative production) contents, kept like the videos.
     */
    private transient List<PropertiesReferencedContent> referencedContents;

    @Root(name = "property")
    static final class PropertyEntry {
        @Attribute
        String th;
        @Text
        String value;

        PropertyEntry() {
        }

        PropertyEntry(String th, String value) {
            this.th = th;
            this.value = value;
        }
    }

    /**
     * Errors met per area (e.g. an unreadable image) while checking; not saved.
     */
    private transient java.util.Map<String, Throwable> mAreaExceptions;

    protected ProjectDocument() {
    }

    /**
     * Keeps the error met for the area while checking.
     */
    public synchronized void putException(String areaId, Throwable t) {
        if (mAreaExceptions == null) {
            mAreaExceptions = new java.util.HashMap<>();
        }
        mAreaExceptions.put(areaId, t);
    }

    /**
     * Forgets the error kept for the area.
     */
    public synchronized void removeException(String areaId) {
        if (mAreaExceptions != null) {
            mAreaExceptions.remove(areaId);
        }
    }

    /**
     * The document breaks a rule of the model (e.g. a group asked for is missing).
     */
    public static class ValidationException extends RuntimeException {
        public ValidationException(String message) {
            super(message);
        }
    }

    /**
     * A new unique id for an area of this document.
     */
    public String nextUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Whether an area of the given id lies anywhere in the document.
     */
    public boolean hasArea(String areaId) {
        return areaId != null && getArea(areaId) != null;
    }

    /**
     * The error met for the area, null if none.
     */
    public synchronized Throwable getException(String areaId) {
        return mAreaExceptions == null ? null : mAreaExceptions.get(areaId);
    }

    /**
     * Copies the state of src deeply into dst and returns dst.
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
        if (src.videos != null) {
            dst.videos = new ArrayList<>();
            for (PropertiesVideo v : src.videos) {
                dst.videos.add(PropertiesVideo.createCopy(v));
            }
        }
        if (src.referencedContents != null) {
            dst.referencedContents = new ArrayList<>();
            for (PropertiesReferencedContent r : src.referencedContents) {
                dst.referencedContents.add(PropertiesReferencedContent.fromJSON(new de.brilaro.core.json.JSONObject(r.toJSON().toString())));
            }
        }
        if (src.properties != null) {
            dst.properties = new ArrayList<>();
            for (PropertyEntry e : src.properties) {
                dst.properties.add(new PropertyEntry(e.th, e.value));
            }
        }
        dst.scanDocument();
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
        properties = other.properties;
        videos = other.videos;
        referencedContents = other.referencedContents;
        scanDocument();
    }

    /**
     * Links all groups, layers and areas to their parents; run after loading.
     */
    public void scanDocument() {
        for (Group g : getGroupsInternal()) {
            g.setParent(this);
        }
        if (properties != null && videos == null && referencedContents == null) {
            videos = new ArrayList<>();
            referencedContents = new ArrayList<>();
            for (PropertyEntry e : properties) {
                if (PropertiesVideo.class.getName().equals(e.th) && e.value != null) {
                    videos.add(PropertiesVideo.fromJSON(new de.brilaro.core.json.JSONObject(e.value)));
                } else if (PropertiesReferencedContent.class.getName().equals(e.th) && e.value != null) {
                    referencedContents.add(PropertiesReferencedContent.fromJSON(new de.brilaro.core.json.JSONObject(e.value)));
                }
            }
        }
    }

    /**
     * A document read from XML is linked at once, whoever reads it.
     */
    @Override
    public void unmarshalComplete() {
        scanDocument();
    }

    /**
     * Writes the videos into the stored properties.
     */
    @Override
    public void beforeMarshal() {
        if (videos == null && referencedContents == null) {
            return;
        }
        properties = new ArrayList<>();
        for (PropertiesVideo v : getProperties(PropertiesVideo.class)) {
            properties.add(new PropertyEntry(PropertiesVideo.class.getName(), v.toJSON().toString()));
        }
        for (PropertiesReferencedContent r : getProperties(PropertiesReferencedContent.class)) {
            properties.add(new PropertyEntry(PropertiesReferencedContent.class.getName(), r.toJSON().toString()));
        }
    }

    private List<Group> getGroupsInternal() {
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

    public void setArticleId(int articleId) {
        setArticleId(String.valueOf(articleId));
    }

    /**
     * The article id as number, -1 if none or not numeric.
     */
    public int getArticleIdAsInt() {
        String id = getArticleId();
        try {
            return id == null ? -1 : Integer.parseInt(id.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public int getVersionModel() {
        return versionModel;
    }

    public void setVersionModel(int versionModel) {
        this.versionModel = versionModel;
    }

    public String getVersionSpecification() {
        return versionSpecification;
    }

    public void setVersionSpecification(String versionSpecification) {
        this.versionSpecification = versionSpecification;
    }

    public EditorSettings getEditorSettings() {
        if (editorSettings == null) {
            editorSettings = new EditorSettings();
        }
        return editorSettings;
    }

    /**
     * The groups in their order (a new list).
     */
    public List<Group> getGroups() {
        return new ArrayList<>(getGroupsInternal());
    }

    public boolean hasGroup(GroupId id) {
        return getGroup(id) != null;
    }

    /**
     * The group of the given id, null if there is none.
     */
    public Group getGroup(GroupId id) {
        for (Group g : getGroupsInternal()) {
            if (g.getId() == id) {
                return g;
            }
        }
        return null;
    }

    /**
     * Adds an empty group; an existing group of that id is returned unchanged.
     */
    public Group addGroup(GroupId id) {
        Group g = getGroup(id);
        if (g == null) {
            g = new Group(id);
            getGroupsInternal().add(g);
            g.setParent(this);
        }
        return g;
    }

    /**
     * Removes the group. With deep false a group that still holds areas stays.
     */
    public void removeGroup(GroupId id, boolean deep) {
        Group g = getGroup(id);
        if (g != null && (deep || g.getAreaCount() == 0)) {
            getGroupsInternal().remove(g);
        }
    }

    /**
     * Renames a group; the target id must be free.
     */
    public void changeGroupId(GroupId source, GroupId target) {
        Group g = getGroup(source);
        if (g == null) {
            throw new IllegalArgumentException("no group " + source);
        }
        if (source != target && hasGroup(target)) {
            throw new IllegalArgumentException("group " + target + " exists already");
        }
        g.setId(target);
    }

    private Group requireGroup(GroupId id) {
        Group g = getGroup(id);
        if (g == null) {
            throw new IllegalArgumentException("no group " + id);
        }
        return g;
    }

    public SubGroup addSubGroup(GroupId id, SubGroupId sid) {
        return requireGroup(id).addSubGroup(sid);
    }

    public void putPlane(GroupId id, PlaneType type, Plane plane) {
        requireGroup(id).putPlane(type, plane);
    }

    /**
     * The rectangle of the group's plane, null if the group has no such plane.
     */
    public RectF getPlaneBounds(GroupId id, PlaneType type) {
        Plane p = requireGroup(id).getPlane(type);
        return p == null ? null : p.getInset().asRectF();
    }

    /**
     * Adds an area with a new random id on top of the layer (which is created if missing).
     */
    public Area addArea(GroupId id, SubGroupId sid, AreaType type) {
        return addArea(id, sid, UUID.randomUUID().toString(), type);
    }

    /**
     * Adds an area with the given id on top of the layer; the id must be unused in the document.
     */
    public Area addArea(GroupId id, SubGroupId sid, String areaId, AreaType type) {
        if (getArea(areaId) != null) {
            throw new IllegalArgumentException("area " + areaId + " exists already");
        }
        SubGroup s = requireGroup(id).addSubGroup(sid);
        Area a = new Area(areaId, type);
        s.add(a);
        return a;
    }

    /**
     * The area of the given id anywhere in the document, null if there is none.
     */
    public Area getArea(String areaId) {
        for (Group g : getGroupsInternal()) {
            for (SubGroup s : g.getSubGroupsInternal()) {
                for (Area a : s.getAreasInternal()) {
                    if (a.getId().equals(areaId)) {
                        return a;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The layer holding the area of the given id, null if there is no such area.
     */
    public SubGroup getSubGroupOfArea(String areaId) {
        Area a = getArea(areaId);
        return a == null ? null : a.getParentSubGroup();
    }

    public boolean removeArea(String areaId) {
        Area a = getArea(areaId);
        return a != null && a.getParentSubGroup().remove(a);
    }

    public int getAreaCount() {
        int n = 0;
        for (Group g : getGroupsInternal()) {
            n += g.getAreaCount();
        }
        return n;
    }

    /**
     * The document-wide properties of the given kind (the live list for videos).
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getProperties(Class<T> type) {
        if (type == PropertiesVideo.class) {
            if (videos == null) {
                videos = new ArrayList<>();
            }
            return (List<T>) videos;
        }
        if (type == PropertiesReferencedContent.class) {
            if (referencedContents == null) {
                referencedContents = new ArrayList<>();
            }
            return (List<T>) referencedContents;
        }
        return Collections.emptyList();
    }

    /**
     * The video of the given area set or the referenced content of the given marker value, null
     * if there is none.
     */
    public <T> T getProperties(Class<T> type, String areaSetMeta) {
        for (T v : getProperties(type)) {
            String key = v instanceof PropertiesVideo ? ((PropertiesVideo) v).getAreaSetMeta() : ((PropertiesReferencedContent) v).getMeta();
            if (areaSetMeta.equals(key)) {
                return v;
            }
        }
        return null;
    }

    /**
     * A new area of the given type that belongs to no group (e.g. a border produced as SVG); its
     * parent document is this one.
     */
    public Area createDetachedArea(AreaType type, int z) {
        Area a = new Area(UUID.randomUUID().toString(), type);
        a.setZ(z);
        a.setDetachedDocument(this);
        return a;
    }

    private static ResourceHolder holder(java.util.function.Supplier<std.datasource.abstractions.dao.Id> get,
                                         java.util.function.Consumer<std.datasource.abstractions.dao.Id> set) {
        return new ResourceHolder() {
            @Override
            public std.datasource.abstractions.dao.Id getId() {
                return get.get();
            }

            @Override
            public void setId(std.datasource.abstractions.dao.Id id) {
                set.accept(id);
            }
        };
    }

    /**
     * The references of all areas (image, SVG, calendar, drawing, background, mask and overlay)
     * and of the videos and their previews; only those that are set.
     */
    @Override
    public List<ResourceHolder> getResources() {
        List<ResourceHolder> all = new ArrayList<>();
        for (Group g : getGroupsInternal()) {
            for (Area a : g.getSortedAreas()) {
                AreaImage image = a.getAbstraction(AreaImage.class);
                if (image != null) {
                    all.add(holder(image::getImage, image::setImage));
                }
                // also the calendar grid (an AreaSVGCalendarium is an AreaSVG)
                AreaSVG svg = a.getAbstraction(AreaSVG.class);
                if (svg != null) {
                    all.add(holder(svg::getSVG, svg::setSVG));
                }
                AreaDrawing drawing = a.getAbstraction(AreaDrawing.class);
                if (drawing != null) {
                    all.add(holder(drawing::getDrawing, drawing::setDrawing));
                }
                AreaProductionBackground bg = a.getAbstraction(AreaProductionBackground.class);
                if (bg != null) {
                    all.add(holder(bg::getBackground, bg::setBackground));
                }
                if (a.hasDecoration()) {
                    AreaDecoration d = a.getAbstraction(AreaDecoration.class);
                    all.add(holder(d::getMask, d::setMask));
                    all.add(holder(d::getOverlay, d::setOverlay));
                }
            }
        }
        for (PropertiesVideo v : getProperties(PropertiesVideo.class)) {
            all.add(new VideoResourceHolder(v));
            all.add(holder(v::getPreviewURI, v::setPreviewURI));
        }
        all.removeIf(h -> h.getId() == null);
        return all;
    }

    /**
     * Adds the fonts named in text areas and the SVG contents (cliparts) the document uses.
     */
    public synchronized void gatherDependencies(DTDependencies.CCWDependencies out) {
        Set<String> fonts = new LinkedHashSet<>();
        Set<String> cliparts = new LinkedHashSet<>();
        for (Group g : getGroupsInternal()) {
            for (Area a : g.getSortedAreas()) {
                AreaHtml html = a.getAbstraction(AreaHtml.class);
                if (html != null && html.getHtml() != null) {
                    Matcher m = FONT_FAMILY.matcher(html.getHtml());
                    while (m.find()) {
                        fonts.add(m.group(1).trim());
                    }
                }
                AreaSVG svg = a.getAbstraction(AreaSVG.class);
                if (svg != null && !(svg instanceof AreaSVGCalendarium) && svg.getSVG() != null) {
                    cliparts.add(svg.getSVG().toString());
                }
            }
        }
        out.addFonts(fonts.toArray(new String[0]));
        out.addCliparts(cliparts.toArray(new String[0]));
    }

    @Override
    public void hash(HashCalculator c) {
        c.update(articleId).update(versionModel).update(versionSpecification);
        c.update(getEditorSettings());
        c.update(getGroupsInternal());
        c.update(getProperties(PropertiesVideo.class));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProjectDocument d = (ProjectDocument) o;
        return java.util.Objects.equals(articleId, d.articleId) && versionModel == d.versionModel
                && java.util.Objects.equals(versionSpecification, d.versionSpecification)
                && getEditorSettings().equals(d.getEditorSettings()) && getGroupsInternal().equals(d.getGroupsInternal())
                && getProperties(PropertiesVideo.class).equals(d.getProperties(PropertiesVideo.class));
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(articleId, versionModel, versionSpecification, getEditorSettings(),
                getGroupsInternal(), getProperties(PropertiesVideo.class));
    }
}
