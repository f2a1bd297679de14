package de.brilaro.cewe.resources;

import de.brilaro.cewe.resources.layout.FilterEnum;
import de.brilaro.cewe.resources.layout.LayoutMeta;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Page templates of a layout collection are read from XML, summarised as layout metas (stored in
 * the collection's layoutMetas.lm) and selected by layout filters.
 */
public class LayoutsTest {

    private static Template template(String xml) throws Exception {
        return new XMLUnmarshaller().unmarshal(XMLHelper.load(xml).getDocumentElement(), Template.class);
    }

    @Test
    public void templatesAreSummarisedStoredAndFiltered() throws Exception {
        Template twoImages = template("<template id='t2'><filter><articlecategory>15</articlecategory>"
                + "<pagetype>doublepage</pagetype></filter><layout width='100' height='100'>"
                + "<imagearea left='0' top='0' right='10' bottom='10'/><imagearea left='20' top='0' right='30' bottom='10'/>"
                + "<textarea left='0' top='50' right='10' bottom='60'/></layout></template>");
        Template cover = template("<template id='c1'><filter><articlecategory>15</articlecategory>"
                + "<pagetype>fullcover</pagetype></filter><layout width='100' height='100'>"
                + "<imagearea left='0' top='0' right='10' bottom='10'/></layout></template>");
        assertEquals(2, twoImages.getLayout().getImageAreas().size());

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        LayoutMeta.File.store(new DataOutputStream(file), new LayoutMeta[]{new LayoutMeta(twoImages), new LayoutMeta(cover)});
        LayoutMeta[] metas = LayoutMeta.File.load(new DataInputStream(new ByteArrayInputStream(file.toByteArray())));
        Arrays.sort(metas, LayoutMeta.compareByAreaCount());
        assertEquals("c1", metas[0].getLayoutId());
        assertArrayEquals(new String[]{"2"}, metas[1].getMetas(FilterEnum.ImageAreas));

        LayoutMeta[] pages = LayoutMeta.filterByPredicate(metas, LayoutMeta.compileFilters(Arrays.asList(
                new LayoutProvider.Filter(FilterEnum.ArticleCategory, "15"),
                new LayoutProvider.FilterOR(FilterEnum.PageType, "doublepage", "singlepage"),
                new LayoutProvider.FilterBetween(FilterEnum.ImageAreas, 2, 4))));
        assertEquals(1, pages.length);
        assertEquals("t2", pages[0].getLayoutId());
        assertEquals(0, LayoutMeta.filterByPredicate(metas, LayoutMeta.compileFilters(Arrays.asList(
                new LayoutProvider.FilterBetween(FilterEnum.TextAreas, 2, 9)))).length);
    }
}
