package de.brilaro.cewe.prints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brilaro.wdg.Scalar;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.print.ConstructionManualPrint;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * Order text of a prints project: the project's converter turns it into order positions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrintsOrderTest {

    /** Construction manuals for the articles 1234 (10x15 cm) and 5678 (13x18 cm) only. */
    private static CWResources resources() {
        ConstructionManualsProvider manuals = (ConstructionManualsProvider) Proxy.newProxyInstance(
                PrintsOrderTest.class.getClassLoader(), new Class<?>[]{ConstructionManualsProvider.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getConstructionManualPrint")) {
                        int article = (Integer) args[0];
                        String size = article == 1234 ? "width='1000' height='1500'" : article == 5678 ? "width='1300' height='1800'" : null;
                        if (size == null) {
                            throw new EntityNotFoundException("no article " + article);
                        }
                        return new XMLUnmarshaller().unmarshal(XMLHelper.load("<manual " + size + "/>").getDocumentElement(),
                                ConstructionManualPrint.class);
                    }
                    return null;
                });
        return (CWResources) Proxy.newProxyInstance(PrintsOrderTest.class.getClassLoader(), new Class<?>[]{CWResources.class},
                (proxy, method, args) -> method.getName().equals("getVFSPool") ? DataSourcePool.create()
                        : method.getName().equals("getConstructionManualsProvider") ? manuals : null);
    }

    private static CWProjectXTCIPrints project(String... articles) throws Exception {
        File root = Files.createTempDirectory("ws").toFile();
        CWWorkspace ws = CWWorkspace.open(root, resources(), DataSourcePool.create(), "device-1").get();
        ws.addProjectModelKinds(CWProjectXTCIPrints.class);
        CWProjectXTCIPrints prj = ws.create(CWProjectXTCIPrints.class, "prints", DTProjectStatus.ProjectStatus.Normal).get();
        prj.initEmpty("prints", Arrays.asList(Id.create("photos", "a.jpg")), articles[0]);
        for (int i = 1; i < articles.length; i++) {
            prj.getEditor().addPrint(Id.create("photos", "p" + i + ".jpg"), articles[i], 3);
        }
        return prj;
    }

    /** One order position per print, the quantity multiplied by the ordered count; sizes come from the manuals. */
    @Test
    public void printsBecomeOrderPositions() throws Exception {
        CWProjectXTCIPrints prj = project("1234", "5678");
        List<OrderPosition> positions = prj.createXTCIConverter().convert(prj, 2);
        assertEquals(2, positions.size());
        assertEquals(Integer.valueOf(1234), positions.get(0).getArtId());
        assertEquals(Integer.valueOf(2), positions.get(0).getQuantity());
        assertEquals(Integer.valueOf(5678), positions.get(1).getArtId());
        assertEquals(Integer.valueOf(6), positions.get(1).getQuantity());

        PrintsOrderModel model = prj.getAbstraction(PrintsOrderModel.class).get();
        assertEquals(1300.0, model.getPrints().get(1).getWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).doubleValue(), 0.01);
        prj.destroy();
    }

    /** A print of an article without construction manual cannot be ordered. */
    @Test
    public void unknownArticleIsRefused() throws Exception {
        CWProjectXTCIPrints prj = project("1234", "9999");
        try {
            prj.createXTCIConverter().convert(prj, 1);
            fail("unknown article converted");
        } catch (EntityNotFoundException | InvocationTargetException expected) {
        }
        prj.destroy();
    }
}
