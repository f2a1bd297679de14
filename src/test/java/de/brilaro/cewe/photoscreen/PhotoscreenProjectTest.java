package de.brilaro.cewe.photoscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.ordertxt.model.TxTObject;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Plane;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.photoscreen.ConstructionManualPhotoscreen;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

/**
 * A photo screen project: created from its construction manual, filled, saved, loaded again and
 * ordered (price calculation and production of its order text).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoscreenProjectTest {

    private static Plane plane(PlaneType type, float w, float h) {
        Plane p = new Plane();
        p.setPlaneId(type.name());
        p.setWidth(w);
        p.setHeight(h);
        return p;
    }

    /** Article 4242 is a portrait screen of 40x60 cm, produced at 2 dots per mm. */
    private static CWResources resources() {
        ConstructionManualPhotoscreen manual = new ConstructionManualPhotoscreen();
        manual.setPlanes(Arrays.asList(plane(PlaneType.SinglePageCut, 4000, 6000), plane(PlaneType.SinglePageBleed, 4000, 6000)));
        ConstructionManualsProvider manuals = (ConstructionManualsProvider) Proxy.newProxyInstance(PhotoscreenProjectTest.class.getClassLoader(),
                new Class<?>[]{ConstructionManualsProvider.class}, (proxy, method, args) -> {
                    if ((Integer) args[0] != 4242) {
                        throw new EntityNotFoundException("no article " + args[0]);
                    }
                    return method.getName().equals("getConstructionManualsPhotoscreen") ? manual
                            : Scalar.UnitDensity.density(2, Scalar.UnitDensity.DotsPerMillimeter);
                });
        return (CWResources) Proxy.newProxyInstance(PhotoscreenProjectTest.class.getClassLoader(), new Class<?>[]{CWResources.class},
                (proxy, method, args) -> method.getName().equals("getVFSPool") ? DataSourcePool.create()
                        : method.getName().equals("getConstructionManualsProvider") ? manuals : null);
    }

    @Test
    public void photoscreenIsCreatedLoadedAndOrdered() throws Exception {
        File photos = Files.createTempDirectory("photos").toFile();
        IGraphics g = SkiaGraphics.getInstance();
        IBitmap photo = g.createBitmap(2400, 1600);
        g.createCanvas(photo).drawColor(0xFFCC3300);
        g.encodeFile(photo, new File(photos, "photo.jpg"), IGraphics.IImageFormat.JPEG, 90);
        photo.destroy();

        CWResources resources = resources();
        File root = Files.createTempDirectory("ws").toFile();
        DataSourcePool pool = DataSourcePool.create(VFS.subDataSource("photos", photos).get());
        CWWorkspace ws = CWWorkspace.open(root, resources, pool, "device-1").get();
        ws.addProjectModelKinds(CWProjectPhotoscreen.class);
        CWProjectPhotoscreen created = ws.create(CWProjectPhotoscreen.class, "screen", DTProjectStatus.ProjectStatus.Normal).get();
        created.initEmpty(4242, "screen", UtilWDYPPM.Orientation.LANDSCAPE);
        AreaImage image = created.getModel().get().getGroup(GroupId.Page0).getSortedAreas().get(0).getAbstraction(AreaImage.class);
        image.setImage(Id.create("photos", "photo.jpg"), 2400, 1600);
        // the photo fills the 6000x4000 area
        image.setImageMatrix(new float[]{2.5f, 0, 0, 0, 2.5f, 0, 0, 0, 1});
        assertTrue(created.save(CWProject.SafeKind.User).isOk());

        CWProjectPhotoscreen prj = (CWProjectPhotoscreen) ws.load(created.getId()).get();
        // the portrait manual is turned to landscape
        RectF bleed = prj.getModel().get().getPlaneBounds(GroupId.Page0, PlaneType.SinglePageBleed);
        assertEquals(6000f, bleed.width(), 0.01f);
        assertEquals(4000f, bleed.height(), 0.01f);

        List<OrderPosition> calculation = prj.createXTCIConverter().convert(prj, 2);
        assertEquals(Integer.valueOf(4242), calculation.get(0).getArtId());
        assertEquals(Integer.valueOf(2), calculation.get(0).getQuantity());

        File out = Files.createTempDirectory("order").toFile();
        ProducerContext ctx = new ProducerContext(resources, new HashMap<String, TxTObject>(), prj, out, 1f,
                ProducerContext.FileType.JPG, 90, new ProgressCallback<XTCIFulfillmentProcessor.FulfillmentProgress>() {
                    @Override
                    public void notifyProgress(XTCIFulfillmentProcessor.FulfillmentProgress p) {
                    }

                    @Override
                    public boolean isInterrupted() {
                        return false;
                    }

                    @Override
                    public void interrupt() {
                    }
                }, true);
        List<OrderPosition> order = prj.createXTCIProducer().produce(ctx, 2);
        assertEquals(1, order.size());
        assertEquals(Integer.valueOf(2), order.get(0).getQuantity());
        // produced at 2 dots per mm: 6000x4000 units of 1/10 mm give 1200x800 pixels of the photo
        OrderPositionPart part = order.get(0).getParts().getParts().stream().filter(p -> p.getFilename() != null
                && p.getFilename().endsWith(".jpg")).findFirst().get();
        IBitmap produced = g.decodeFile(new File(part.getFilename()));
        assertEquals(1200, produced.getWidth());
        assertEquals(800, produced.getHeight());
        int center = produced.getPixel(600, 400);
        assertTrue(((center >> 16) & 0xFF) > 150 && (center & 0xFF) < 80);
        produced.destroy();
        prj.destroy();
    }

    /** A photo screen of an article without construction manual is not created. */
    @Test
    public void unknownArticleIsRefused() throws Exception {
        CWWorkspace ws = CWWorkspace.open(Files.createTempDirectory("ws").toFile(), resources(), DataSourcePool.create(), "device-1").get();
        ws.addProjectModelKinds(CWProjectPhotoscreen.class);
        CWProjectPhotoscreen prj = ws.create(CWProjectPhotoscreen.class, "screen", DTProjectStatus.ProjectStatus.Normal).get();
        try {
            prj.initEmpty(1, "screen", UtilWDYPPM.Orientation.DEFAULT);
            fail("created without manual");
        } catch (EntityNotFoundException expected) {
        }
        prj.destroy();
    }
}
