package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.app2.WDYApplication;
import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.CFWModuleManager;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.CommerceFixture;
import de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.UIS_PriceList;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.i18n.Money;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.XTCIStandIn;

/**
 * The price list opened from a product screen (with the product's article category) shows the product's prices
 * from the installed resources.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WDYApplication.class)
public class PriceListTest {

    static CommerceFixture sFx;

    public static class HostActivity extends WDYActivity<WDYApplication> {
        UIController<HostActivity> controller;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            controller = new UIController<HostActivity>(castEvents(), null, null) {
                @Override
                public CFWModuleManager getCEWE() {
                    return sFx.modules;
                }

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

    @Before
    public void setUp() throws Exception {
        sFx = new CommerceFixture();
    }

    @After
    public void tearDown() {
        sFx.close();
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void priceListOfAProductShowsItsPrice() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        UIController<HostActivity> c = activity.controller;
        UIStates.setGoingForward(c, () -> new UIS_PriceList(c, "product", Collections.singletonList(PriceListCategories.PHOTOS),
                ArticleCategory.Photoprint, null));
        String price = Formatter.formatMoney(activity, Money.moneyOf(sFx.cwResources.getArticleProvider().getCurrency(),
                XTCIStandIn.price(CommerceFixture.ARTICLE)));
        long end = System.currentTimeMillis() + 15000;
        while (!shows(activity.getWindow().getDecorView(), price) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        assertTrue("shows " + price, shows(activity.getWindow().getDecorView(), price));
    }
}
