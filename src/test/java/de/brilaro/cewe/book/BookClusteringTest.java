package de.brilaro.cewe.book;

import static org.junit.Assert.assertEquals;

import de.brilaro.cewe.book.cluster.clustering.ClusteringByEquidistantTimeGaps;
import de.brilaro.cewe.book.cluster.model.ClusterInfo;
import de.brilaro.cewe.book.cluster.model.WizardData;
import de.brilaro.cewe.book.cluster.model.WizardImageItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The auto generator groups photos by time: the hierarchical clustering joins the nearest
 * neighbours until one group per page is left; the equidistant one splits at gaps and spreads
 * each group over pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookClusteringTest {

    private static WizardImageItem item(String name, long minutes) {
        WizardImageItem i = new WizardImageItem();
        i.setImageName(name);
        i.setTimestamp(minutes * 60_000L);
        return i;
    }

    private static List<String> names(List<WizardImageItem> items) {
        List<String> r = new ArrayList<>();
        for (WizardImageItem i : items) {
            r.add(i.getImageName());
        }
        return r;
    }

    private static final List<WizardImageItem> PHOTOS = Arrays.asList(item("a", 0), item("b", 1), item("c", 2),
            item("d", 24 * 60), item("e", 24 * 60 + 1), item("f", 24 * 60 + 30));

    @Test
    public void hierarchicalClustersFollowTimeGapsOnePerPage() throws Exception {
        List<ClusterInfo> c = BookAssistent.create(null, null, null, null).computeClustersHierarchical(2, 3, PHOTOS);
        assertEquals(2, c.size());
        assertEquals(Arrays.asList("a", "b", "c"), names(c.get(0).getImages()));
        assertEquals(Arrays.asList("d", "e", "f"), names(c.get(1).getImages()));
        assertEquals(1, c.get(0).getItemsPerPageLists().size());
    }

    @Test
    public void equidistantClustersSplitAtGapsAndSpreadOverPages() {
        List<ClusterInfo> c = new ClusteringByEquidistantTimeGaps(60_000L).calculateClusters(WizardData.OrderType.DATE, PHOTOS);
        // f is 29 minutes after e
        assertEquals(3, c.size());
        assertEquals(Arrays.asList("d", "e"), names(c.get(1).getImages()));
        ClusterInfo first = c.get(0);
        first.calculateItemDistribution(1.5f, 2);
        // 3 photos at 1.5 a page: 2 pages of 2 and 1
        assertEquals(2, first.getItemsPerPageLists().size());
        assertEquals(Arrays.asList("a", "b"), names(first.getItemsPerPageLists().get(0)));
        assertEquals(Arrays.asList("c"), names(first.getItemsPerPageLists().get(1)));
        // less than half a page's photos get no page of their own
        ClusterInfo last = c.get(2);
        last.calculateItemDistribution(3f, 3);
        assertEquals(0, last.getItemsPerPageLists().size());
    }
}
