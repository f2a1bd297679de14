package de.brilaro.cewe.ordertxt.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.Scalar.UnitLength;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TxTDocumentTest {

    private static Scalar<UnitLength> mm(double v) {
        return UnitLength.length(v, UnitLength.Millimeter);
    }

    private static TxTPage page(int position, TxTObject... objects) {
        TxTPage page = new TxTPage();
        page.setPosition(position);
        page.setWidth(mm(210));
        page.setHeight(mm(297));
        page.setObjects(new ArrayList<>(Arrays.asList(objects)));
        return page;
    }

    private static TxTImage image(File file, int z) {
        TxTImage img = new TxTImage();
        img.setFile(file);
        img.setX(mm(10));
        img.setY(mm(20));
        img.setWidth(mm(100));
        img.setHeight(mm(50));
        img.setZ(z);
        return img;
    }

    /** Order text of a two-page product: page sizes, objects, add-ons and the metafile become order parts. */
    @Test
    public void documentBecomesOrderPosition() throws Exception {
        File photo = Files.createTempFile("photo", ".jpg").toFile();
        Files.write(photo.toPath(), new byte[1234]);
        File meta = Files.createTempFile("project", ".zip").toFile();
        Files.write(meta.toPath(), new byte[10]);

        TxTImage img = image(photo, 11);
        img.setUniqueId(7);
        // the mask as the producer makes it: its file and the image it clips, no place of its own
        TxtAlphaMask mask = new TxtAlphaMask();
        mask.setFile(photo);
        mask.setRefObject(7);

        TxTPage p1 = page(1, img, mask);
        TxTSupplement box = new TxTSupplement();
        box.setArticleId(900);
        box.setQuantity(2);
        p1.setSupplements(new ArrayList<>(Arrays.asList(box)));

        TxTDocument doc = new TxTDocument();
        doc.setArticleId(6805);
        doc.setQuantity(3);
        doc.setTitle("Holiday");
        doc.setPageCount(2);
        doc.setPages(Arrays.asList(p1, page(2, image(photo, 11))));
        doc.setMetafile(new TxTMetafile(meta));
        doc.setProperty(1, "style", "classic");

        OrderPosition pos = doc.asOrderPosition();
        assertEquals(Integer.valueOf(6805), pos.getArtId());
        assertEquals(Integer.valueOf(2), pos.getPages());
        List<OrderPositionPart> parts = pos.getParts().getParts();
        // page 1: add-on, pagesize, image, mask; page 2: pagesize, image; metafile
        assertEquals(7, parts.size());
        assertEquals(Integer.valueOf(900), parts.get(0).getArtId());
        assertEquals("pagesize", parts.get(1).getType());
        assertEquals(Integer.valueOf(2100), parts.get(1).getWidth());
        assertEquals(Integer.valueOf(1000), parts.get(2).getWidth());
        assertEquals(Integer.valueOf(1234), parts.get(2).getFilesize());
        // the mask refers to the image by the image's order part id
        assertEquals(Integer.valueOf(parts.get(2).getOrderPartId()), parts.get(3).getReferenceOrderPartId());
        assertEquals("metafile", parts.get(6).getType());
        assertEquals(6, parts.get(6).getOrderPartId());

        OrderPosition calc = doc.asOrderPositionCalculation();
        assertEquals(1, calc.getParts().getParts().size());
        assertNull(calc.getParts().getParts().get(0).getFilename());
    }

    /** Pages, page count and page sizes must be set, and a reference needs its target on the same page. */
    @Test
    public void incompleteDocumentsAreRefused() throws Exception {
        File photo = Files.createTempFile("photo", ".jpg").toFile();
        TxTDocument doc = new TxTDocument();
        expectFailure(doc, "pages");
        doc.setPages(Arrays.asList(page(1, image(photo, 11))));
        expectFailure(doc, "pageCount");
        doc.setPageCount(1);
        doc.getPages().get(0).setWidth(null);
        expectFailure(doc, "width");

        TxtAlphaMask dangling = new TxtAlphaMask();
        dangling.setFile(photo);
        dangling.setX(mm(0));
        dangling.setY(mm(0));
        dangling.setWidth(mm(1));
        dangling.setHeight(mm(1));
        dangling.setRefObject(99);
        doc.setPages(Arrays.asList(page(1, dangling)));
        expectFailure(doc, "referenced order part not found");
    }

    private static void expectFailure(TxTDocument doc, String text) {
        try {
            doc.asOrderPosition();
            fail("expected failure about " + text);
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(text));
        }
    }
}
