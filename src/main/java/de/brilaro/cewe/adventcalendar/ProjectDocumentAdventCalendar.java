package de.brilaro.cewe.adventcalendar;

import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The document of an advent calendar: its cover page holding the photo.
 */
@Root(name = "adventcalendar")
public class ProjectDocumentAdventCalendar extends ProjectDocument {

    public static ProjectDocumentAdventCalendar createEmpty() {
        return new ProjectDocumentAdventCalendar();
    }

    /**
     * The plane of the given type of the page, null if the page or the plane is missing.
     */
    public Plane getPlane(GroupId groupId, PlaneType type) {
        Group g = getGroup(groupId);
        return g == null ? null : g.getPlane(type);
    }

    public static ProjectDocumentAdventCalendar createCopy(ProjectDocumentAdventCalendar doc) {
        return createCopyInternal(doc, createEmpty());
    }
}
