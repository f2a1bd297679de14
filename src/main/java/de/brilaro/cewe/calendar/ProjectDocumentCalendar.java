package de.brilaro.cewe.calendar;

import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.Objects;

/**
 * The document of a calendar: the cover and the month pages, and the calendarium settings.
 */
@Root(name = "calendar")
public class ProjectDocumentCalendar extends ProjectDocument {

    @Element
    private CalendariumSettings settings;

    protected ProjectDocumentCalendar() {
    }

    /**
     * A document without pages; its settings stay null until set.
     */
    public static ProjectDocumentCalendar createEmpty() {
        return new ProjectDocumentCalendar();
    }

    public static ProjectDocumentCalendar createCopy(ProjectDocumentCalendar document) {
        ProjectDocumentCalendar d = createCopyInternal(document, new ProjectDocumentCalendar());
        d.settings = document.settings == null ? null : CalendariumSettings.copy(document.settings);
        return d;
    }

    /**
     * A copy of the settings; changes take effect when handed to the editor.
     */
    public CalendariumSettings getSettings() {
        return settings == null ? null : CalendariumSettings.copy(settings);
    }

    void setSettings(CalendariumSettings settings) {
        this.settings = settings;
    }

    /**
     * The plane of the given type of the page, null if the page or the plane is missing.
     */
    public Plane getPlane(GroupId groupId, PlaneType type) {
        Group g = getGroup(groupId);
        return g == null ? null : g.getPlane(type);
    }

    public void set(ProjectDocumentCalendar src) {
        super.set(src);
        settings = src.settings;
    }

    @Override
    public void hash(HashCalculator calculator) {
        super.hash(calculator);
        if (settings != null) {
            settings.hash(calculator);
        }
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(settings, ((ProjectDocumentCalendar) o).settings);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(settings);
    }
}
