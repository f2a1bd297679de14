package de.brilaro.cewe.resources;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.InvalidReferenceException;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum;
import de.brilaro.cewe.resources.designstyle.V2.model.Ruleset;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A design style (V2) is read from its XML: header, page sequence, style templates per format and
 * rule sets, whose by-name references are resolved and which are joined into each format's
 * effective rule set.
 */
public class DesignStyleV2Test {

    private static final String RULESETS = "<rulesets>"
            + "<ruleset name='base'><backgrounds><background id='bg1'/></backgrounds>"
            + "<cliparts><clipart name='star' designElementId='c1'/></cliparts>"
            + "<texts><text type='title' font='Roboto'/></texts></ruleset>"
            + "<ruleset name='coverrules'><backgrounds><background id='bg2'/></backgrounds>"
            + "<cliparts apply='name'><ref name='%s'/></cliparts>"
            + "<texts><text type='title' font='Lobster' fontSize='24'/></texts></ruleset>"
            + "</rulesets>";

    private static DesignStyleV2 parse(String clipartRef) throws Exception {
        String xml = "<designstyle><header><designElementId>900</designElementId><gsel>yes</gsel><id>77</id>"
                + "<language value='de'><name>Sommer</name><description>Hell</description></language></header>"
                + "<pages><firstpage template='cover'/><undefinedpage template='page'/></pages>"
                + "<templates>"
                + "<template name='cover' ruleset='base'><orientation type='portrait' ruleset='coverrules'"
                + " layoutCollections='lc-cover lc-common'/></template>"
                + "<template name='page' ruleset='base'><orientation type='portrait' layoutCollections='lc-common'/>"
                + "<orientation type='landscape' layoutCollections='lc-wide'/></template>"
                + "</templates>" + String.format(RULESETS, clipartRef) + "</designstyle>";
        return new XMLUnmarshaller().unmarshal(XMLHelper.load(xml).getDocumentElement(), DesignStyleV2.class);
    }

    @Test
    public void styleIsReadAndItsRulesetsJoinedPerFormat() throws Exception {
        DesignStyleV2 style = parse("star");

        assertEquals("Sommer", style.getDisplayName());
        assertEquals(77, style.getId());
        assertEquals("cover", style.getPages().getFirstPages()[0].getTemplate());
        assertArrayEquals(new String[]{"lc-cover", "lc-common"}, style.gatherRequiredLayoutCollections(OrientationEnum.PORTRAIT));
        assertArrayEquals(new String[]{"lc-cover", "lc-common", "lc-wide"}, style.gatherRequiredLayoutCollections(null));
        assertTrue(Arrays.asList(style.gatherRequiredFonts()).containsAll(Arrays.asList("Roboto", "Lobster")));

        Ruleset cover = style.getTemplates().getTemplate("cover").getOrientation(OrientationEnum.PORTRAIT).getEffectiveRuleset();
        assertEquals("base+coverrules", cover.getName());
        assertEquals("bg2", cover.getBackgrounds().getBackgroundId(0));
        assertEquals("c1", cover.getCliparts().getClipart(0).getDesignElementId());
        assertEquals("Lobster", cover.getTexts().getText("title").getFont());
        assertEquals(24f, cover.getTexts().getText("title").getFontSizeDp(), 0f);
        // a format the template does not name falls back to its first one
        assertEquals("base", style.getTemplates().getTemplate("page").getOrientation(OrientationEnum.SQUARE)
                .getEffectiveRuleset().getName());
    }

    @Test
    public void aReferenceToAnUnknownElementFailsTheStyle() throws Exception {
        try {
            parse("moon");
            fail();
        } catch (CustomUnmarshalling.UnmarshallingException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof InvalidReferenceException);
        }
    }
}
