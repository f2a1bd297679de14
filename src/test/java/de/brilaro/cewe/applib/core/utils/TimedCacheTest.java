package de.brilaro.cewe.applib.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.app2.WDYApplication;
import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * The expiring cache of fetched values (terms, design categories) kept through the app's controller: a value is
 * fetched once and then served until it expires or its authentication changes; a failing fetch falls back to the
 * stale value, and without one it fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WDYApplication.class)
public class TimedCacheTest {

    public static class HostActivity extends WDYActivity<WDYApplication> {
        UIController<HostActivity> controller;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            controller = new UIController<HostActivity>(castEvents(), null, null) {
                @Override
                public void switchToUIStateStart(UIStates.UIDirection direction) {
                }

                @Override
                public void restartModules() {
                }

                @Override
                public void resetApplication() {
                }
            };
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private ServiceActivityEvents<HostActivity> castEvents() {
            return (ServiceActivityEvents) getActivityEvents();
        }
    }

    @Test
    public void valueIsFetchedOnceThenCachedUntilItsAuthenticationChanges() throws Exception {
        UIController<?> c = Robolectric.buildActivity(HostActivity.class).setup().get().controller;
        AtomicInteger fetches = new AtomicInteger();
        TimedCache.Token token = new TimedCache.Token("persistent:TimedCacheTest/terms", "1000de_DE", 60_000);
        assertEquals("v1", TimedCache.loadOrFetch(c, token, () -> "v" + fetches.incrementAndGet()));
        assertEquals("v1", TimedCache.loadOrFetch(c, token, () -> "v" + fetches.incrementAndGet()));
        assertEquals(1, fetches.get());
        // another partner or language does not see the value
        TimedCache.Token other = new TimedCache.Token("persistent:TimedCacheTest/terms", "1001de_AT", 60_000);
        assertEquals("v2", TimedCache.loadOrFetch(c, other, () -> "v" + fetches.incrementAndGet()));
    }

    @Test
    public void failingFetchGivesTheExpiredValueOrFails() throws Exception {
        UIController<?> c = Robolectric.buildActivity(HostActivity.class).setup().get().controller;
        TimedCache.Token token = new TimedCache.Token("transient:TimedCacheTest/hotline", "ka", 50);
        assertEquals("old", TimedCache.loadOrFetch(c, token, () -> "old"));
        Thread.sleep(100);
        // expired: fetched again; the fetch fails, so the stale value is served
        assertEquals("old", TimedCache.loadOrFetch(c, token, () -> {
            throw new IllegalStateException("server down");
        }));
        try {
            TimedCache.loadOrFetch(c, new TimedCache.Token("transient:TimedCacheTest/none", "ka", 50), () -> {
                throw new IllegalStateException("server down");
            });
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
    }
}
