package de.brilaro.cewe.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Pages of a photo book (article of 4 to 8 pages in steps of 2): added before the last double
 * page, removed within the article's limits, the double pages numbered without gaps.
 */
public class BookEditorPagesTest {

    private static List<GroupId> ids(BookEditor e) {
        List<GroupId> r = new ArrayList<>();
        for (Group g : e.getGroups(false)) {
            r.add(g.getId());
        }
        return r;
    }

    @Test
    public void pagesAreAddedAndRemovedWithinTheArticlesLimits() throws Exception {
        CWResources res = PhotobookAutogeneratorTest.resources();
        BookEditor e = BookEditor.create(res, PhotobookAutogeneratorTest.ARTICLE, 4, null, null, null);
        assertEquals(4, e.getPageCount());
        assertFalse(e.canRemovePages());
        // content of the last double page stays on the last one
        Area last = e.getDocument().addArea(GroupId.getDoublePage(2), SubGroupId.USER(), AreaType.Image);

        assertEquals(Arrays.asList(GroupId.getDoublePage(2)), e.addPages());
        assertEquals(Arrays.asList(GroupId.getDoublePage(0), GroupId.getDoublePage(1), GroupId.getDoublePage(2),
                GroupId.getDoublePage(3)), ids(e));
        assertEquals(GroupId.getDoublePage(3), last.getParentGroup().getId());
        e.addPages();
        assertEquals(8, e.getPageCount());
        assertFalse(e.canAddPages());
        assertTrue(e.canRemovePages());

        e.removePages();
        assertEquals(6, e.getPageCount());
        e.removePage(GroupId.getDoublePage(1));
        assertEquals(Arrays.asList(GroupId.getDoublePage(0), GroupId.getDoublePage(1), GroupId.getDoublePage(2)), ids(e));
        assertEquals(e.getLastDoublePage(), last.getParentGroup().getId());
    }
}
