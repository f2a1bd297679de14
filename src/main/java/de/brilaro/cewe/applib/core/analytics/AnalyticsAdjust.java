/*
 * Reports app events to the Adjust SDK. onCreate reads the app token and environment from string
 * resources. If the token is non-empty, it configures the SDK with a listener that builds an
 * AdjustTracker from the first attribution's tracker name. The lifecycle hooks and event methods
 * then forward to the SDK only when their token strings are non-empty. mApplication is set in
 * onCreate and read by most later calls, so onCreate must run first; reset only sets a flag that
 * makes getAdjust return null. Two static helpers resolve a base-tracker resource id and open
 * either a locale-specific tracker link or the store page.
 */
package de.brilaro.cewe.applib.core.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnAttributionChangedListener;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.AppCheckpointAction;
import de.brilaro.cewe.applib.core.analytics.actions.ExternalAction;
import de.brilaro.cewe.applib.core.analytics.actions.MiscellaneousAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.xtci.CREF;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.CurrencyConverter;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLElement;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsAdjust extends AbsAnalyticsCewe {

    private Logger mLogger;

    private Application mApplication;

    /**
     * Set only by reset and never cleared in this class, so once true, getAdjust returns null for
     * the rest of this object's life.
     */
    private boolean mShouldReset;

    /**
     * Null until the SDK's first attribution callback; the callback fills it only once, so later
     * attribution changes are ignored.
     */
    private AdjustTracker mAdjust;

    public AnalyticsAdjust() {
        mShouldReset = false;
        mLogger = LoggerFactory.getLogger(getClass());
    }


    @Override
    public void onCreate(Application application) {
        mApplication = application;
        final String adjust_app_token = application.getString(R.string.adjust_app_token);
        String adjust_environment = application.getString(R.string.adjust_environment);

        // An empty token skips SDK setup, but mApplication is already stored, so the resume and
        // pause hooks can repeat this check instead of failing.
        if(adjust_app_token.isEmpty()) return;

        final AdjustConfig config = new AdjustConfig(application.getApplicationContext(),
                adjust_app_token, adjust_environment);
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution adjustAttribution) {
                LoggerFactory.getLogger(this.getClass()).info("#### Adjust.trackername: " + adjustAttribution.trackerName);
                if(mAdjust == null){
                    mAdjust = new AdjustTracker(adjustAttribution.trackerName);
                }
            }
        });
        Adjust.onCreate(config);
    }

    @Override
    public void eventActivityResume(Activity activity) {
        // Re-reads the token on every call; if onCreate never ran, mApplication is null and this
        // throws NullPointerException.
        if(!mApplication.getString(R.string.adjust_app_token).isEmpty()){
            Adjust.onResume();
            mLogger.debug("Adjust.onResume");
        }
    }

    @Override
    public void eventActivityPause(Activity activity) {
        if(!mApplication.getString(R.string.adjust_app_token).isEmpty()){
            Adjust.onPause();
            mLogger.debug("Adjust.onPause");
        }
    }

    @Override
    public void reset() {
        // Only the flag changes: the SDK and mAdjust are untouched, and eventCampaign still
        // updates mAdjust afterwards.
        mShouldReset = true;
        mLogger.debug("mAdjust.reset && trackRevenue {}", 0);
    }

    @Override
    public void eventCampaign(String utmCampaign) {
        // Does nothing until attribution has arrived; otherwise it overwrites the campaign parsed
        // from the tracker name.
        if(mAdjust != null){
            mAdjust.setCampaign(utmCampaign);
            mLogger.debug("AdjustTracker.setCampaign {}", utmCampaign);
        }
    }

    @Override
    public void eventVisitedCheckpoints(AppCheckpointAction action) {
        AdjustEvent event = null;
        String visitedPage = "";
        // Only these two actions map to event tokens. Any other action, null included, leaves
        // visitedPage empty and nothing is tracked. An empty token resource likewise disables
        // tracking for that action.
        if (action == AppCheckpointAction.VISITED_STARTSCREEN_PAGE) {
            visitedPage = mApplication.getString(R.string.adjust_visited_startsceen_page);
        }else if(action == AppCheckpointAction.PUT_PRODUCT_IN_CART){
            visitedPage = mApplication.getString(R.string.adjust_visited_cart);
        }

        if(!visitedPage.isEmpty()){
            event = new AdjustEvent(visitedPage);
        }
        if (event != null) {
            LoggerFactory.getLogger(this.getClass()).info("Tracked: " + action.name());
            Adjust.trackEvent(event);
        }
    }

    @Override
    public void eventXTCIOrderSuccess(XTCIFulfillmentProcessor.PurchaseResult purchaseResult) {
        // Both checks fail fast: a null result, or a call before onCreate, throws instead of
        // silently dropping revenue.
        if (purchaseResult == null) throw new IllegalArgumentException("PurchaseResult cannot be null!");
        if (mApplication == null) throw new IllegalArgumentException("Application cannot be null!");
        for (XTCIFulfillmentProcessor.XTCIPurchase purchase : purchaseResult.getPurchases()) {
            // One success event is sent per purchase; an empty token resource means no purchase is
            // tracked at all.
            final String success = mApplication.getString(R.string.adjust_order_success);
            if(!success.isEmpty()) {
                AdjustEvent event = new AdjustEvent(success);
                // For build flavors whose lowercase name contains the checked substring, an extra
                // event carrying the order ID is sent first. This happens only if both the ID and
                // its token are present.
                if (AppLibSpecificsFactory.getAppSpecifics().getBuildFlavor().toLowerCase().contains("pixum")) {
                    String tokenOrder = mApplication.getString(R.string.adjust_order_id);
                    if (purchase.getOrderId() != null && !tokenOrder.isEmpty()) {
                        AdjustEvent orderId = new AdjustEvent(tokenOrder);
                        orderId.addCallbackParameter("orderID", purchase.getOrderId());
                        Adjust.trackEvent(orderId);
                    }
                }

                if (purchase.getBillSum() != null) {
                    Money money = purchase.getBillSum();
                    // Revenue is always reported in euros; other currencies are converted before
                    // the amount is taken.
                    if (money.getCurrency() != CurrencyCode.EUR) {
                        money = CurrencyConverter.convertMoneyToEuro(money);
                    }
                    // The amount is divided by the currency's subunit divisor, e.g. 1999 with a
                    // divisor of 100 gives 19.99.
                    event.setRevenue(money.doubleValue() / money.getSubunit().getDivisor(), CurrencyCode.EUR.name());
                    // Logs the bill sum before conversion and division, so the logged number can
                    // differ from the revenue sent.
                    mLogger.debug("Adjust.trackRevenue {}", purchase.getBillSum().doubleValue());

                }
                // Sent whether or not revenue was set; a purchase without a bill sum yields an
                // event with no revenue.
                Adjust.trackEvent(event);
            }
        }

    }

    @Override
    public void eventNetworkProblem(Throwable e) {

    }

    /**
     * Holds the parts of an attribution tracker name; instances come only from the private
     * constructor, which the attribution listener calls.
     */
    public class AdjustTracker{
        private String type;
        private String campaign;
        private String adGroup;
        private CREF cref;

        private AdjustTracker(String trackerName){
            if(trackerName != null){
                // Segments are separated by "::". For example, "net::summer::banner" gives type
                // net, campaign summer and adGroup banner, and a fourth segment would go to
                // CREF.fromString. Fewer segments leave later fields null, extra ones are ignored,
                // and String.split drops trailing empty segments.
                String[] split = trackerName.split("::");
                int i = split.length;
                if(i > 0){
                    type = split[0];
                    if(i > 1){
                        campaign = split[1];
                        if(i > 2){
                            adGroup = split[2];
                            if(i > 3){
                                CREF c = null;
                                // A parse failure is logged and leaves cref null rather than
                                // aborting construction of the tracker.
                                try {
                                    c = CREF.fromString(split[3]);
                                } catch (Exception e) {
                                    LoggerFactory.getLogger(this.getClass()).error("failed to parse CREF",e);
                                }
                                if(c != null){
                                    cref = c;
                                }
                            }
                        }
                    }

                }
            }
        }

        public String getCampaign() {
            return campaign;
        }

        public void setCampaign(String campaign) {
            this.campaign = campaign;
        }

        public String getAdGroup() {
            return adGroup;
        }

        public void setAdGroup(String adGroup) {
            this.adGroup = adGroup;
        }

        public CREF getCREF() {
            return cref;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * Returns null both before the first attribution callback and at any time after reset.
     */
    public AdjustTracker getAdjust() {
        if(mShouldReset){
            return null;
        }
        return mAdjust;
    }

    @Override
    public void eventDFMSuccess(int moduleResID) {

    }

    @Override
    public void eventH264VideoOrdered() {

    }

    @Override
    public void eventMiscellaneous(String catagory, String action, MiscellaneousAction miscellaneous) {

    }

    @Override
    public void eventPartnerSelection(int partnerKey, PartnerSelectionType type) {

    }

    /**
     * Looks up a raw-resource field by name on an R class from another package, so this compiles
     * without that class. If the class or field is absent from the build, the failure is rethrown
     * unchecked.
     */
    public static int getBaseTackerId(AbsApplicationCewe application) {
        // resolves the raw resource id of the base tracker file via reflection
        try {
            Class<?> rClez = Class.forName("de.brilaro.cewe.cewefotowelt.R$raw");
            Field sid = rClez.getDeclaredField("adjust_basetracker_fotowelt");

            // The field is static, so the object argument is ignored; the boxed Integer is unboxed
            // to the resource id.
            return (Integer) sid.get(rClez);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Uri adjustOpenPlaystore(AbsApplicationCewe main, String creative, int baseTrackerTokens) {
        // The key account ID and the client locale's country decide which tracker token and link
        // are used.
        XTCIClientData clientData = main.getCEWEModuleManager().getModule(CWMXTCIService.class).getXTCI().getClientData();

        int keyAccountID = clientData.getKeyaccountId();

        String localeCountry = clientData.getLocale().getCountry();
        String tokens = null;
        InputStream in = null;

        // If the resource cannot be opened, in stays null and parsing is skipped, which leads to
        // the store fallback.
        try {
            in = main.getResources().openRawResource(baseTrackerTokens);
        } catch (Exception e) {
            LoggerFactory.getLogger(AnalyticsAdjust.class).debug("Failed to parse Adjust Basetracker Tokens", e);
        }
        try {
            if (in != null) {
                // The first child element whose locale attribute equals the client country
                // supplies the token; parse errors are logged and also lead to the fallback.
                for (XMLElement elem : XML.load(in).getDocumentElement()) {
                    String locale = elem.getAttribute("locale");
                    if (locale.equals(localeCountry)) {
                        tokens = elem.getAttribute("token");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(AnalyticsAdjust.class).debug("Failed to parse Adjust Basetracker Tokens", e);
        }finally{
            // Closing in finally releases the raw resource stream whether the lookup succeeded,
            // found nothing or threw.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        if (tokens != null) {
            String deviceSerial = Settings.Secure.getString(main.getContentResolver(), Settings.Secure.ANDROID_ID);
            StringBuilder link = new StringBuilder();
            // For example, key account 42 and creative "home" give
            // "?campaign=42&adgroup=REDIR&creative=home42_x" after the token path.
            link.append("http://app.adjust.io/").append(tokens).append("?campaign=").append(keyAccountID)
                    .append("&adgroup=REDIR&creative=" + creative).append(keyAccountID).append("_x");

            // Returning here skips the store fallback, so the STORE event below is reported only
            // on the fallback path.
            UIController.openBrowser(main, link.toString());
            return Uri.parse(link.toString());
        } else {
            LoggerFactory.getLogger(AnalyticsAdjust.class).warn("Could not find any basetracker for this locale!");
        }

        String name = "";
        // The customization module's flag chooses which package's store listing is opened.
        if (main.getCEWEModuleManager().getModule(CWMCustomization.class).isCustPixum()) {
            name = "de.brilaro.photiety.pixum";
        } else {
            name = "de.brilaro.photiety.cewe.mc.de";
        }

        Uri uri = null;
        try {
            // Tries the market scheme first; if no activity handles it, the web store page for the
            // same package is opened instead.
            uri = Uri.parse("market://details?id=" + name);
            main.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException anfe) {
            uri = Uri.parse("http://play.google.com/store/apps/details?id=" + name);
            main.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        // Reported through the tracker the analytics module returns, which is not necessarily this
        // instance.
        main.getCEWEModuleManager().getModule(CWMAnalytics.class).getAnalytics().eventExternal(ExternalAction.STORE);

        // Returns whichever Uri was actually started, the market one or the web fallback.
        return uri;
    }

}
