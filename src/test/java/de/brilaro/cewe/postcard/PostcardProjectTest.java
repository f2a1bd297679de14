package de.brilaro.cewe.postcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.cewe.project.CWPrjCheckResult;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectScrubResult;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.ServiceProvider;
import de.brilaro.cewe.resources.TranslationProvider;
import de.brilaro.cewe.resources.address_layouts.xml.AddressFieldMappings;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.directpostcard.ConstructionManualDirectPostcard;
import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import std.datasource.DS;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Path;

/**
 * A direct-mail postcard: made with its image side and address side, refused for ordering while
 * the address side shows the sample address, ordered once the recipient is entered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PostcardProjectTest {

    private static final int FPC52 = 7025;

    private static <T> T xml(Class<T> type, String text) throws Exception {
        return new XMLUnmarshaller().unmarshal(XMLHelper.load(text).getDocumentElement(), type);
    }

    private static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static Object proxy(Class<?> type, java.lang.reflect.InvocationHandler h) {
        return Proxy.newProxyInstance(PostcardProjectTest.class.getClassLoader(), new Class<?>[]{type}, h);
    }

    private static CWResources resources() throws Exception {
        WIZDataSource store = WIZDataSource.createOrOpen("cw", Files.createTempDirectory("cw").toFile()).get();
        for (String raw : new String[]{"white.png", "fpc52_stamp.png", "artwork_postcard_fpc52.png", "motive_postcard_01.png"}) {
            assertTrue(DS.writeBytes(store, Path.create("raw", raw), png(40, 60)).isOk());
        }
        // a 148x105 mm card: message on the left page, address on the right page
        ConstructionManualDirectPostcard manual = xml(ConstructionManualDirectPostcard.class, "<manual version=\"2\">"
                + "<plane id=\"SinglePageCut\" left=\"0\" top=\"0\" width=\"1480\" height=\"1050\"/>"
                + "<plane id=\"SinglePageBleed\" left=\"-20\" top=\"-20\" width=\"1520\" height=\"1090\"/>"
                + "<plane id=\"SinglePageSafe\" left=\"50\" top=\"50\" width=\"1380\" height=\"950\"/>"
                + "<plane id=\"LeftPageCut\" left=\"0\" top=\"0\" width=\"740\" height=\"1050\"/>"
                + "<plane id=\"RightPageCut\" left=\"740\" top=\"0\" width=\"740\" height=\"1050\"/>"
                + "<layout id=\"front-1\" side=\"ImageSide\" photos=\"1\"/>"
                + "<areaReservedDPost left=\"740\" top=\"900\" width=\"740\" height=\"150\"/>"
                + "<areaStampInner left=\"1260\" top=\"70\" width=\"160\" height=\"200\"/>"
                + "<areaStampOuter left=\"1240\" top=\"50\" width=\"200\" height=\"240\"/>"
                + "<areaAddress left=\"800\" top=\"450\" width=\"620\" height=\"400\"/>"
                + "<verticalSeparator value=\"740\"/><defaultPhotoCount front=\"1\" back=\"0\"/></manual>");
        Template front = xml(Template.class, "<template id=\"front-1\"><layout width=\"1480\" height=\"1050\">"
                + "<imagearea left=\"0\" top=\"0\" width=\"1480\" height=\"1050\" sequence=\"1\"/></layout></template>");
        de.brilaro.cewe.resources.address_layouts.xml.Layout addressLayout = xml(de.brilaro.cewe.resources.address_layouts.xml.Layout.class,
                "<layout id=\"postcard\"><row><field name=\"firstname\" sampleValue=\"Erika\"/><field name=\"lastname\" sampleValue=\"Muster\"/></row>"
                        + "<row><field name=\"street\" sampleValue=\"Hauptstr. 1\"/></row><row><field name=\"zip\" sampleValue=\"12345\"/>"
                        + "<field name=\"city\" sampleValue=\"Musterstadt\"/></row></layout>");
        AddressFieldMappings.get().parse(RuntimeEnvironment.getApplication().getResources()
                .openRawResource(de.brilaro.cewe.applib.core.R.raw.address_field_mappings));

        Object manuals = proxy(ConstructionManualsProvider.class, (p, m, a) -> manual);
        Object articles = proxy(ArticleProvider.class, (p, m, a) -> Collections.singletonList(ArticleCategory.DirectPostcard));
        Object layouts = proxy(LayoutProvider.class, (p, m, a) -> front);
        Object addressLayouts = proxy(AddressLayoutProvider.class, (p, m, a) -> addressLayout);
        Object service = proxy(ServiceProvider.class, (p, m, a) -> m.getName().equals("getKeyaccount") ? 0 : null);
        Object translations = proxy(TranslationProvider.class, (p, m, a) -> "Deutschland");
        return (CWResources) proxy(CWResources.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getVFSPool":
                    return DataSourcePool.create();
                case "getResources":
                    return store;
                case "getConstructionManualsProvider":
                    return manuals;
                case "getArticleProvider":
                    return articles;
                case "getLayoutProvider":
                    return layouts;
                case "getAddressLayoutProvider":
                    return addressLayouts;
                case "getServiceProvider":
                    return service;
                case "getTranslationProvider":
                    return translations;
                case "getLocale":
                    return Locale.GERMANY;
                default:
                    return null;
            }
        });
    }

    private static boolean refusedForAddress(CWProjectPostcard prj) {
        List<CWProjectScrubResult<CWPrjCheckResult>> issues = prj.scrub(false, null);
        return issues.stream().anyMatch(i -> i.getResult().getType() == CWPrjCheckResult.ProjectCheckResultType.CRITICAL_BROKEN_ADDRESS);
    }

    @Test
    public void postcardIsOrderedOnlyWithAnAddress() throws Exception {
        CWResources resources = resources();
        CWWorkspace ws = CWWorkspace.open(Files.createTempDirectory("ws").toFile(), resources, DataSourcePool.create(), "device-1").get();
        ws.addProjectModelKinds(CWProjectPostcard.class);
        CWProjectPostcard created = ws.create(CWProjectPostcard.class, "postcard", DTProjectStatus.ProjectStatus.Normal).get();
        created.initEmpty(FPC52, "greetings", 1, null);

        CWProjectPostcard prj = (CWProjectPostcard) ws.load(created.getId()).get();
        ProjectDocumentPostcard doc = prj.getModel().get();
        assertTrue(doc.hasGroup(GroupId.ImageSide) && doc.hasGroup(GroupId.AddressSide));
        // the address side shows the sample address until a recipient is entered
        AreaHtmlWithAddress address = doc.getArea(UID.ARTWORK_ADDRESS).getAbstraction(AreaHtmlWithAddress.class);
        assertTrue(address.isPlaceholderAddress());
        assertTrue(refusedForAddress(prj));
        PostcardOrderModel order = prj.getAbstraction(PostcardOrderModel.class).get();
        assertNull(order.getShippingAddress());

        Address recipient = new Address();
        recipient.setFirstname("Hans");
        recipient.setLastname("Meier");
        recipient.setStreet("Bahnhofstr. 7");
        recipient.setZip("26122");
        recipient.setCity("Oldenburg");
        recipient.setIsoCountry("DE");
        recipient.setCountry("Deutschland");
        PostcardEditor.edit(resources, doc).setAddress(recipient);
        assertTrue(prj.save(CWProject.SafeKind.User).isOk());

        CWProjectPostcard again = (CWProjectPostcard) ws.load(prj.getId()).get();
        AreaHtmlWithAddress entered = again.getModel().get().getArea(UID.ARTWORK_ADDRESS).getAbstraction(AreaHtmlWithAddress.class);
        assertFalse(entered.isPlaceholderAddress());
        // the address markup shows the recipient in the layout's rows
        assertTrue(entered.getMarkup().contains("Hans Meier") && entered.getMarkup().contains("26122 Oldenburg"));
        assertFalse(refusedForAddress(again));
        assertEquals("Oldenburg", again.getAbstraction(PostcardOrderModel.class).get().getShippingAddress().getCity());
        List<OrderPosition> price = again.createXTCIConverter().convert(again, 1);
        assertEquals(Integer.valueOf(FPC52), price.get(0).getArtId());
    }

    /** A recipient without a street: the blank address row leaves no empty line on the card. */
    @Test
    public void addressWithoutStreetHasNoEmptyLine() throws Exception {
        CWResources resources = resources();
        ProjectDocumentPostcard doc = PostcardEditor.create(resources, FPC52, 1, null).getDocument();
        Address recipient = new Address();
        recipient.setFirstname("Hans");
        recipient.setLastname("Meier");
        recipient.setZip("26122");
        recipient.setCity("Oldenburg");
        recipient.setIsoCountry("DE");
        PostcardEditor.edit(resources, doc).setAddress(recipient);

        String markup = doc.getArea(UID.ARTWORK_ADDRESS).getAbstraction(AreaHtmlWithAddress.class).getMarkup();
        assertTrue(markup.contains(">Hans Meier</p><p") && markup.contains(">26122 Oldenburg</p>"));
        assertFalse(markup.contains("\"></p>"));
    }
}
