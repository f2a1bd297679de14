package de.brilaro.cewe.resources;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.cewe.resources.address_layouts.xml.Field;
import de.brilaro.cewe.resources.address_layouts.xml.Layout;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.ImplAddressLayoutProvider;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.cewe.xtci.XTCIService;
import standin.XTCIStandIn;
import de.brilaro.cewe.xtci.internal.XTCIImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import std.Result;
import std.datasource.DS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Address layouts: the layout archive the ordering server names among its reloadable resources is
 * downloaded into the "cw" store and the layouts are read from it, with the field definitions
 * applied. Robolectric because the HTTP client and the XTCI client read android classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AddressLayoutTest {

    private XTCIStandIn mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new XTCIStandIn();
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    private static byte[] zip(String... nameAndContent) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (int i = 0; i < nameAndContent.length; i += 2) {
                z.putNextEntry(new ZipEntry(nameAndContent[i]));
                z.write(nameAndContent[i + 1].getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        return b.toByteArray();
    }

    /** A provider on a store holding the layouts shipped with the resource set, older than the server's. */
    private static ImplAddressLayoutProvider withShippedLayouts() throws Exception {
        WIZDataSource store = WIZDataSource.createOrOpen("cw", Files.createTempDirectory("cw").toFile()).get();
        DS.write(store, Path.create("address_layouts", "address-layouts-default.xml"), out -> {
            out.write("<layouts><layout id='postcard'/></layouts>".getBytes(StandardCharsets.UTF_8));
            return Result.none();
        }).assertOk();
        return new ImplAddressLayoutProvider(store, Id.create("cw", "address_layouts"));
    }

    private XTCIService xtci() throws Exception {
        return new XTCIService(new XTCIImpl(),
                XTCIServerData.create(mServer.controlUrl(), new URL(mServer.controlUrl() + "/dtd")),
                XTCIClientData.create(4711, 12, "test client", "1.0", Locale.GERMANY));
    }

    @Test
    public void layoutsAreDownloadedFromTheOrderingServerAndRead() throws Exception {
        mServer.putFile("address_layouts.zip", zip(
                "field-definitions.xml", "<fields><field name='zip' type='text' maxlength='5' sampleValue='26121'/>"
                        + "<field name='city' type='text' sampleValue='Oldenburg'/></fields>",
                "address-layouts-INT.xml", "<countries><country isocode='DE'><example><zip value='26122'/>"
                        + "<city value='Oldenburg'/></example><zip_pattern value='[0-9]{5}'/></country></countries>",
                "address-layouts-default.xml", "<layouts><layout id='postcard'><row><field name='zip'/>"
                        + "<field name='city'/></row></layout><layout id='login' layoutID='postcard'/></layouts>"));
        ImplAddressLayoutProvider provider = withShippedLayouts();
        XTCIService xtci = xtci();

        provider.updateFromXTCI(xtci);

        Layout postcard = provider.getAddressLayout(AddressLayoutProvider.LayoutType.POSTCARD, "DE", 0);
        Field[] fields = postcard.getFields();
        assertEquals(2, fields.length);
        // the definitions give length and type, the country its examples and the zip pattern
        assertEquals("5", fields[0].getMaxLength());
        assertEquals("26122", fields[0].getSampleValue());
        assertEquals("[0-9]{5}", fields[0].getPattern());
        assertEquals("Oldenburg", fields[1].getSampleValue());
        // a layout that refers to another one
        assertEquals("postcard", provider.getAddressLayout(AddressLayoutProvider.LayoutType.LOGIN, "DE", 0).getId());
        // the same archive is not fetched again
        provider.updateFromXTCI(xtci);
        assertEquals(1, mServer.fileHits("address_layouts.zip"));
    }

    @Test(timeout = 20000)
    public void aDownloadThatBreaksOffIsFetchedAgainByTheNextUpdate() throws Exception {
        byte[] archive = zip(
                "field-definitions.xml", "<fields><field name='zip' type='text' sampleValue='26121'/></fields>",
                "address-layouts-INT.xml", "<countries><country isocode='DE'/></countries>",
                "address-layouts-default.xml", "<layouts><layout id='postcard'><row><field name='zip'/></row></layout></layouts>");
        // the connection ends inside the first file
        mServer.putFile("address_layouts.zip", java.util.Arrays.copyOf(archive, 60));
        ImplAddressLayoutProvider provider = withShippedLayouts();
        XTCIService xtci = xtci();
        try {
            provider.updateFromXTCI(xtci);
            fail();
        } catch (java.io.IOException expected) {
        }

        mServer.putFile("address_layouts.zip", archive);
        provider.updateFromXTCI(xtci);

        // the server's layout, not the shipped one without fields
        assertEquals(1, provider.getAddressLayout(AddressLayoutProvider.LayoutType.POSTCARD, "DE", 0).getFields().length);
    }

    @Test
    public void withoutDownloadedLayoutsNoLayoutIsFound() throws Exception {
        WIZDataSource store = WIZDataSource.createOrOpen("cw", Files.createTempDirectory("cw").toFile()).get();
        ImplAddressLayoutProvider provider = new ImplAddressLayoutProvider(store, Id.create("cw", "address_layouts"));
        try {
            provider.getAddressLayout(AddressLayoutProvider.LayoutType.POSTCARD, "DE", 0);
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
