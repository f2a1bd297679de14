package de.brilaro.cewe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilaro.wdg.RectF;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilAreaTest {

    /** Areas tied by an entangled set count as empty only together; user and QR-code areas are told apart. */
    @Test
    public void entangledAreasAndKinds() {
        ProjectDocumentBook doc = ProjectDocumentBook.createEmpty();
        doc.addGroup(GroupId.Cover);
        Area text = doc.addArea(GroupId.Cover, SubGroupId.USER(), "text", AreaType.Html);
        Area drawing = doc.addArea(GroupId.Cover, SubGroupId.USER(), "drawing", AreaType.Drawing);
        Area logo = doc.addArea(GroupId.Cover, SubGroupId.ARTWORK_FOREGROUND(), "qr", AreaType.Image);
        text.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).put("set1");
        drawing.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).put("set1");
        logo.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class).put(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE);

        assertEquals(1, UtilArea.getAllEntangledAreas(text).size());
        assertEquals("drawing", UtilArea.getAllEntangledAreas(text).get(0).getId());
        assertTrue(UtilArea.isEmpty(text) && UtilArea.areAllEntangledAreasEmpty(text));
        drawing.getAbstraction(de.brilaro.cewe.wdyppm.v1.AreaDrawing.class).setDrawing(std.datasource.abstractions.dao.Id.create("data", "d.json"));
        assertFalse(UtilArea.areAllEntangledAreasEmpty(text));
        text.getAbstraction(AreaHtml.class).setHtml("<p>&nbsp;</p>");
        assertTrue(UtilArea.isEmpty(text));

        assertTrue(UtilArea.isUserArea(text));
        assertFalse(UtilArea.isUserArea(logo));
        assertTrue(UtilArea.isQRCodeForVideo(logo));
        assertFalse(UtilArea.isQRCodeForVideo(text));
    }

    /** An area touches a page plane only where its rotated corners overlap the plane. */
    @Test
    public void rotatedAreaCollidesWithPlanes() {
        ProjectDocumentBook doc = ProjectDocumentBook.createEmpty();
        doc.addGroup(GroupId.getDoublePage(1));
        doc.putPlane(GroupId.getDoublePage(1), PlaneType.LeftPageCut, new Plane(new RectF(0, 0, 1000, 1000)));
        doc.putPlane(GroupId.getDoublePage(1), PlaneType.RightPageCut, new Plane(new RectF(1000, 0, 2000, 1000)));
        Area a = doc.addArea(GroupId.getDoublePage(1), SubGroupId.USER(), "a", AreaType.Image);
        a.set(new RectF(600, 300, 980, 700));
        Plane left = doc.getGroup(GroupId.getDoublePage(1)).getPlane(PlaneType.LeftPageCut);
        Plane right = doc.getGroup(GroupId.getDoublePage(1)).getPlane(PlaneType.RightPageCut);

        assertTrue(UtilArea.areaCollidesWithPlane(a, left));
        assertFalse(UtilArea.areaCollidesWithPlane(a, right));
        a.setRotation(45);
        assertTrue(UtilArea.areaCollidesWithPlane(a, right));
    }
}
