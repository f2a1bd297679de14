package de.brilaro.core.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * ForkedCollector reads the Android SDK level when it loads, so it runs under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ForkedCollectorTest {

    @Test
    public void collectorMergesSuppliersWithProgress() throws InterruptedException {
        ForkedCollector<String> collector = new ForkedCollector<>();
        collector.add("direct");
        collector.addSupplier(() -> "a");
        collector.addSupplier(() -> null);
        collector.addCollectionSupplier(() -> Arrays.asList("b", "c"));
        List<Float> progress = Collections.synchronizedList(new ArrayList<>());
        List<String> all = collector.collect(new de.brilaro.core.lang.ProgressCallback<Float>() {
            @Override
            public void notifyProgress(Float p) {
                progress.add(p);
            }

            @Override
            public void interrupt() {
            }

            @Override
            public boolean isInterrupted() {
                return false;
            }
        }, null);
        assertEquals("direct", all.get(0));
        assertEquals(4, all.size());
        assertTrue(all.containsAll(Arrays.asList("a", "b", "c")));
        assertEquals(4, progress.size());
        assertEquals(1f, progress.get(3), 0f);
    }
}
