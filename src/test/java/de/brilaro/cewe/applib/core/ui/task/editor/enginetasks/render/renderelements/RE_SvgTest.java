package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.ppm.PPMRSVG;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.render.model.RType;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

/**
 * The editor draws an SVG area (decoration, calendar grid): the SVG element parses the area's file
 * and draws it stretched over the area.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RE_SvgTest {

    @Test
    public void svgAreaIsDrawnWithItsShapes() throws Exception {
        File art = Files.createTempDirectory("art").toFile();
        // a 100x50 document: left half blue, right half left empty
        Files.write(new File(art, "deco.svg").toPath(), ("<?xml version=\"1.0\"?><svg xmlns=\"http://www.w3.org/2000/svg\""
                + " width=\"100\" height=\"50\" viewBox=\"0 0 100 50\"><rect width=\"50\" height=\"50\" fill=\"#1565c0\"/></svg>")
                .getBytes(StandardCharsets.UTF_8));
        CWResources res = (CWResources) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CWResources.class},
                (p, m, a) -> m.getName().equals("getVFSPool") ? DataSourcePool.create() : null);
        CWWorkspace ws = CWWorkspace.open(Files.createTempDirectory("ws").toFile(), res,
                DataSourcePool.create(VFS.subDataSource("art", art).get()), "device-1").get();
        ws.addProjectModelKinds(CWProjectBook.class);
        CWProjectBook book = ws.create(CWProjectBook.class, "Deco", DTProjectStatus.ProjectStatus.Normal).get();

        ProjectDocumentBook doc = ProjectDocumentBook.createEmpty();
        doc.addGroup(GroupId.Cover);
        Area area = doc.addArea(GroupId.Cover, SubGroupId.USER(), "deco", AreaType.SVG);
        area.setWidth(400);
        area.setHeight(200);
        AreaSVG svg = area.getAbstraction(AreaSVG.class);
        svg.setSVG(Id.create("art", "deco.svg"));

        AndroidGraphics g = AndroidGraphics.getInstance();
        RE_Svg re = new RE_Svg(g, null, new PPMRSVG(svg, RType.SVG), ImageController.create(g, book.getDSPool()), null, book);
        re.prepare(1f, true);
        assertFalse(re.isError());
        AndroidBitmap page = AndroidBitmap.create(400, 200);
        re.render(g.createCanvas(page), 1f, IRenderElement.RenderMode.RENDER_CLIPPED);
        assertEquals(0xFF1565C0, page.getPixel(100, 100));
        assertEquals(0, page.getPixel(300, 100));
        book.destroy();
    }
}
