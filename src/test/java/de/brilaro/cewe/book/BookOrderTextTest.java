package de.brilaro.cewe.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.ordertxt.model.TxTObject;
import de.brilaro.cewe.ordertxt.model.TxTSVG;
import de.brilaro.cewe.ordertxt.model.TxTPDF;
import de.brilaro.cewe.wdyppm.v1.AreaBorder;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.ordertxt.model.TxtAlphaMask;
import de.brilaro.cewe.wdyppm.v1.Markers;
import java.nio.charset.StandardCharsets;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.core.lang.ProgressCallback;
import std.Optional;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;

/**
 * Order text of a photo book: the cover and the occupied pages of each double page become pages
 * with their produced areas.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookOrderTextTest {

    /** A book project holding its document in memory. */
    public static class BookProject extends CWProjectPPM<ProjectDocumentBook> {
        @Override
        protected Optional<ProjectDocumentBook> parseModel(DataSourceTransaction transaction) {
            return Optional.none();
        }

        @Override
        protected List<Migration> getProjectMigrations() {
            return new ArrayList<>();
        }

        @Override
        public String getProjectModelKind() {
            return "cwbook";
        }

        @Override
        public Class<ProjectDocumentBook> getProjectModelType() {
            return ProjectDocumentBook.class;
        }

        @Override
        public <E> Optional<E> getAbstraction(Class<E> type) {
            return Optional.none();
        }

        @Override
        public de.brilaro.cewe.cart.XTCIConverter createXTCIConverter() {
            return null;
        }

        @Override
        public de.brilaro.cewe.cart.XTCIPostprocessor createXTCIPostprocessor() {
            return null;
        }

        @Override
        public List<Integer> getArticleIds() {
            return Collections.singletonList(getModel().get().getArticleIdAsInt());
        }

        @Override
        public de.brilaro.cewe.cart.XTCIProducer createXTCIProducer() {
            return null;
        }
    }

    private static ProjectDocumentBook book() {
        ProjectDocumentBook doc = ProjectDocumentBook.createEmpty();
        doc.setArticleId("4711");
        doc.addGroup(GroupId.Cover);
        doc.putPlane(GroupId.Cover, PlaneType.SinglePageBleed, new Plane(new RectF(0, 0, 2000, 1000)));
        doc.putPlane(GroupId.Cover, PlaneType.SinglePageCut, new Plane(new RectF(0, 0, 2000, 1000)));
        for (int i = 1; i <= 2; i++) {
            GroupId g = GroupId.getDoublePage(i);
            doc.addGroup(g);
            doc.putPlane(g, PlaneType.LeftPageBleed, new Plane(new RectF(0, 0, 1000, 1000)));
            doc.putPlane(g, PlaneType.LeftPageCut, new Plane(new RectF(0, 0, 1000, 1000)));
            doc.putPlane(g, PlaneType.RightPageBleed, new Plane(new RectF(1000, 0, 2000, 1000)));
            doc.putPlane(g, PlaneType.RightPageCut, new Plane(new RectF(1000, 0, 2000, 1000)));
        }
        text(doc, GroupId.Cover, 1200, "<html><body><p style='font-size:24pt'>Summer</p></body></html>");
        // spread 1: left page only; spread 2: both pages
        text(doc, GroupId.getDoublePage(1), 100, "<html><body><p>left</p></body></html>");
        text(doc, GroupId.getDoublePage(2), 100, "<html><body><p>left</p></body></html>");
        text(doc, GroupId.getDoublePage(2), 1100, "<html><body><p>right</p></body></html>");
        return doc;
    }

    private static void text(ProjectDocumentBook doc, GroupId g, float left, String html) {
        Area a = doc.addArea(g, SubGroupId.USER(), AreaType.Html);
        a.set(new RectF(left, 100, left + 600, 400));
        a.getAbstraction(AreaHtml.class).setHtml(html);
    }

    private static ProducerContext context(DataSourcePool pool, ProjectDocumentBook doc, boolean textAsPdf, List<Object> progress) throws Exception {
        // the book article 4711 is produced at 12 dots per mm
        ConstructionManualsProvider manuals = (ConstructionManualsProvider) Proxy.newProxyInstance(BookOrderTextTest.class.getClassLoader(),
                new Class<?>[]{ConstructionManualsProvider.class}, (proxy, method, args) -> method.getName().equals("getProductionDensity")
                        && (Integer) args[0] == 4711 ? Scalar.UnitDensity.density(12, Scalar.UnitDensity.DotsPerMillimeter) : null);
        CWResources resources = (CWResources) Proxy.newProxyInstance(BookOrderTextTest.class.getClassLoader(), new Class<?>[]{CWResources.class},
                (proxy, method, args) -> method.getName().equals("getVFSPool") ? DataSourcePool.create()
                        : method.getName().equals("getConstructionManualsProvider") ? manuals : null);
        File root = Files.createTempDirectory("ws").toFile();
        CWWorkspace ws = CWWorkspace.open(root, resources, pool, "device-1").get();
        ws.addProjectModelKinds(BookProject.class);
        BookProject prj = ws.create(BookProject.class, "book", DTProjectStatus.ProjectStatus.Normal).get();
        prj.setModel(doc);

        File out = Files.createTempDirectory("order").toFile();
        ProducerContext ctx = new ProducerContext(resources, new HashMap<String, TxTObject>(), prj, out, 1f,
                ProducerContext.FileType.JPG, 90, new ProgressCallback<XTCIFulfillmentProcessor.FulfillmentProgress>() {
                    @Override
                    public void notifyProgress(XTCIFulfillmentProcessor.FulfillmentProgress p) {
                        progress.add(p);
                    }

                    @Override
                    public boolean isInterrupted() {
                        return false;
                    }

                    @Override
                    public void interrupt() {
                    }
                }, textAsPdf);
        // as the order text producer does
        ctx.setProductionDensity(manuals.getProductionDensity(4711));
        return ctx;
    }

    @Test
    public void bookProducesItsOrderText() throws Exception {
        List<Object> progress = new ArrayList<>();
        ProducerContext ctx = context(DataSourcePool.create(), book(), false, progress);
        TxTDocument txt = new BookWDYPPM2TxT().convert(ctx, 3);

        assertEquals(Integer.valueOf(4711), Integer.valueOf(txt.getArticleId()));
        assertEquals(3, txt.getQuantity());
        // cover, the left page of spread 1, both pages of spread 2
        assertEquals(4, txt.getPages().size());
        assertEquals(Collections.nCopies(4, 1), sizes(txt));
        TxTObject coverText = txt.getPages().get(0).getObjects().get(0);
        assertTrue(coverText instanceof TxTSVG);
        assertTrue(coverText.getFile().length() > 0);
        assertTrue(progress.size() >= 4);
        ctx.getProject().destroy();
    }

    /** A framed text produced as PDF with a freehand drawing entangled with it: text, frame and drawing become PDFs. */
    @Test
    public void framedTextAndDrawingBecomePdfs() throws Exception {
        File dir = Files.createTempDirectory("drawings").toFile();
        Files.write(new File(dir, "d.txt").toPath(), "ff0000ff 8 10,10 200,150 400,20\n".getBytes(StandardCharsets.UTF_8));
        ProjectDocumentBook doc = book();
        Area text = doc.getGroup(GroupId.Cover).getSortedAreas().get(0);
        text.getAbstraction(AreaBorder.class).setColor(0xFF00FF00);
        text.getAbstraction(AreaBorder.class).setWidth(1f);
        Area drawing = doc.addArea(GroupId.Cover, SubGroupId.USER(), AreaType.Drawing);
        drawing.set(new RectF(1200, 100, 1800, 400));
        drawing.getAbstraction(AreaDrawing.class).setDrawing(Id.create("drawings", "d.txt"));
        drawing.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).put(text.getId());
        text.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).put(text.getId());

        ProducerContext ctx = context(DataSourcePool.create(VFS.subDataSource("drawings", dir).get()), doc, true, new ArrayList<>());
        TxTDocument txt = new BookWDYPPM2TxT().convert(ctx, 1);

        // text, its frame, the drawing and the frame again above the drawing (the same file)
        List<TxTObject> cover = txt.getPages().get(0).getObjects();
        assertEquals(4, cover.size());
        assertEquals(cover.get(1).getFile(), cover.get(3).getFile());
        for (TxTObject o : cover) {
            assertTrue(o instanceof TxTPDF);
            assertTrue(o.getFile().length() > 0);
        }
        ctx.getProject().destroy();
    }

    /** A photo with transparent pixels gets a grey alpha mask beside it: white where the photo shows, black where not. */
    @Test
    public void transparentPhotoGetsItsAlphaMask() throws Exception {
        File dir = Files.createTempDirectory("photos").toFile();
        java.awt.image.BufferedImage png = new java.awt.image.BufferedImage(100, 100, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 100; y++) {
            for (int x = 50; x < 100; x++) {
                png.setRGB(x, y, 0xFF3366CC);
            }
        }
        javax.imageio.ImageIO.write(png, "png", new File(dir, "p.png"));
        ProjectDocumentBook doc = book();
        Area photo = doc.addArea(GroupId.getDoublePage(1), SubGroupId.USER(), AreaType.Image);
        photo.set(new RectF(1100, 100, 1500, 500));
        AreaImage image = photo.getAbstraction(AreaImage.class);
        image.setImage(Id.create("photos", "p.png"), 100, 100);
        UtilWDYPPM.scale_cropCenter(new com.brilaro.wdg.Dimension(100, 100), image);

        ProducerContext ctx = context(DataSourcePool.create(VFS.subDataSource("photos", dir).get()), doc, false, new ArrayList<>());
        TxTDocument txt = new BookWDYPPM2TxT().convert(ctx, 1);

        TxTObject mask = txt.getPages().stream().flatMap(p -> p.getObjects().stream()).filter(o -> o instanceof TxtAlphaMask).findFirst().get();
        java.awt.image.BufferedImage grey = javax.imageio.ImageIO.read(mask.getFile());
        assertTrue((grey.getRGB(grey.getWidth() / 4, grey.getHeight() / 2) & 0xFF) < 30);
        assertTrue((grey.getRGB(grey.getWidth() * 3 / 4, grey.getHeight() / 2) & 0xFF) > 225);
        ctx.getProject().destroy();
    }

    private static List<Integer> sizes(TxTDocument txt) {
        List<Integer> r = new ArrayList<>();
        txt.getPages().forEach(p -> r.add(p.getObjects().size()));
        return r;
    }
}
