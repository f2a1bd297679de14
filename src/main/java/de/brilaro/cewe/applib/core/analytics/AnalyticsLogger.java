package de.brilaro.cewe.applib.core.analytics;

import android.app.Activity;
import android.app.Application;
import de.brilaro.cewe.applib.core.analytics.actions.AppCheckpointAction;
import de.brilaro.cewe.applib.core.analytics.actions.BorderAction;
import de.brilaro.cewe.applib.core.analytics.actions.EditorAction;
import de.brilaro.cewe.applib.core.analytics.actions.EffectAction;
import de.brilaro.cewe.applib.core.analytics.actions.ExternalAction;
import de.brilaro.cewe.applib.core.analytics.actions.IssueAction;
import de.brilaro.cewe.applib.core.analytics.actions.MiscAction;
import de.brilaro.cewe.applib.core.analytics.actions.MiscellaneousAction;
import de.brilaro.cewe.applib.core.analytics.actions.OrderAction;
import de.brilaro.cewe.applib.core.analytics.actions.PaintAction;
import de.brilaro.cewe.applib.core.analytics.actions.PhotoSource;
import de.brilaro.cewe.applib.core.analytics.actions.ProjectAction;
import de.brilaro.cewe.applib.core.analytics.actions.RetailerAction;
import de.brilaro.cewe.applib.core.analytics.actions.ShoppingCartAction;
import de.brilaro.cewe.applib.core.analytics.actions.StartAction;
import de.brilaro.cewe.applib.core.analytics.actions.StartscreenAction;
import de.brilaro.cewe.applib.core.analytics.actions.StartscreenActionCategory;
import de.brilaro.cewe.applib.core.analytics.actions.StoryboardAction;
import de.brilaro.cewe.applib.core.analytics.actions.UpdateAction;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.CWResources;
import java.io.Serializable;
import std.datasource.abstractions.dao.Id;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analytics that writes every event to the log.
 */
public class AnalyticsLogger extends AbsAnalyticsCewe {

    private final Logger mLogger = LoggerFactory.getLogger(getClass());

    @Override
    public void onCreate(Application application) {
        mLogger.info("analytics started for {}", application.getPackageName());
    }

    @Override
    public void reset() {
        mLogger.info("reset");
    }

    @Override
    public void setUserPropertySalutation(String anrede) {
        mLogger.info("setUserPropertySalutation {}", anrede);
    }

    @Override
    public void setUserPropertyCountry(String country) {
        mLogger.info("setUserPropertyCountry {}", country);
    }

    @Override
    public void setActiveScreen(String screenName, Activity activity) {
        mLogger.info("setActiveScreen {} {}", screenName, activity);
    }

    @Override
    public void eventActivityResume(Activity activity) {
        mLogger.info("eventActivityResume {}", activity);
    }

    @Override
    public void eventActivityPause(Activity activity) {
        mLogger.info("eventActivityPause {}", activity);
    }

    @Override
    public void eventStoryBoard(StoryboardAction action) {
        mLogger.info("eventStoryBoard {}", action);
    }

    @Override
    public void eventTemplate(String template) {
        mLogger.info("eventTemplate {}", template);
    }

    @Override
    public void eventRating() {
        mLogger.info("eventRating");
    }

    @Override
    public void eventProject(ProjectAction action) {
        mLogger.info("eventProject {}", action);
    }

    @Override
    public void eventXTCIOrderSuccess(XTCIFulfillmentProcessor.PurchaseResult purchaseResult) {
        mLogger.info("eventXTCIOrderSuccess {}", purchaseResult);
    }

    @Override
    public void eventUsedAssistent(boolean completed) {
        mLogger.info("eventUsedAssistent {}", completed);
    }

    @Override
    public void eventAssistentPhotos(int numPhotos) {
        mLogger.info("eventAssistentPhotos {}", numPhotos);
    }

    @Override
    public void eventEffectAction(EffectAction filter) {
        mLogger.info("eventEffectAction {}", filter);
    }

    @Override
    public void eventEffectBorderAction(BorderAction border) {
        mLogger.info("eventEffectBorderAction {}", border);
    }

    @Override
    public void eventEditorAction(EditorAction action) {
        mLogger.info("eventEditorAction {}", action);
    }

    @Override
    public void eventPaint(PaintAction action) {
        mLogger.info("eventPaint {}", action);
    }

    @Override
    public void eventStartAction(StartAction action) {
        mLogger.info("eventStartAction {}", action);
    }

    @Override
    public void eventShowError(Serializable cewe) {
        mLogger.info("eventShowError {}", cewe);
    }

    @Override
    public void eventSendError(Serializable cewe) {
        mLogger.info("eventSendError {}", cewe);
    }

    @Override
    public void eventNetworkProblem(Throwable e) {
        mLogger.info("eventNetworkProblem {}", e);
    }

    @Override
    public void eventOrder(OrderAction action) {
        mLogger.info("eventOrder {}", action);
    }

    @Override
    public void eventIssue(IssueAction action) {
        mLogger.info("eventIssue {}", action);
    }

    @Override
    public void eventShoppingCart(ShoppingCartAction actions) {
        mLogger.info("eventShoppingCart {}", actions);
    }

    @Override
    public void eventRetailer(RetailerAction action) {
        mLogger.info("eventRetailer {}", action);
    }

    @Override
    public void eventStartscreen(StartscreenAction action, StartscreenActionCategory catagory) {
        mLogger.info("eventStartscreen {} {}", action, catagory);
    }

    @Override
    public void eventExternal(ExternalAction action) {
        mLogger.info("eventExternal {}", action);
    }

    @Override
    public void eventPhotoSource(PhotoSource action) {
        mLogger.info("eventPhotoSource {}", action);
    }

    @Override
    public void eventMisc(MiscAction action) {
        mLogger.info("eventMisc {}", action);
    }

    @Override
    public void eventUpdateAction(UpdateAction action) {
        mLogger.info("eventUpdateAction {}", action);
    }

    @Override
    public void eventCampaign(String campaign) {
        mLogger.info("eventCampaign {}", campaign);
    }

    @Override
    public void eventVisitedCheckpoints(AppCheckpointAction action) {
        mLogger.info("eventVisitedCheckpoints {}", action);
    }

    @Override
    public void clearColorProfileTrackingQueue() {
        mLogger.info("clearColorProfileTrackingQueue");
    }

    @Override
    public void trackNextColorProfile(Id profileDatasourceId) {
        mLogger.info("trackNextColorProfile {}", profileDatasourceId);
    }

    @Override
    public void eventShareTemplate(boolean social, boolean message) {
        mLogger.info("eventShareTemplate {} {}", social, message);
    }

    @Override
    public void eventCreateProject(CWResources resources, CWProject project) {
        mLogger.info("eventCreateProject {} {}", resources, project);
    }

    @Override
    public void eventOrderProject(CWResources resources, CWProject project) {
        mLogger.info("eventOrderProject {} {}", resources, project);
    }

    @Override
    public void eventMiscellaneous(String catagory, String action, MiscellaneousAction miscellaneous) {
        mLogger.info("eventMiscellaneous {} {} {}", catagory, action, miscellaneous);
    }

    @Override
    public void eventDFMSuccess(int moduleResID) {
        mLogger.info("eventDFMSuccess {}", moduleResID);
    }

    @Override
    public void eventH264VideoOrdered() {
        mLogger.info("eventH264VideoOrdered");
    }

    @Override
    public void eventPartnerSelection(int partnerKey, PartnerSelectionType type) {
        mLogger.info("eventPartnerSelection {} {}", partnerKey, type);
    }

    @Override
    public void eventPostcardCountry(boolean foundCountry, String countryCode) {
        mLogger.info("eventPostcardCountry {} {}", foundCountry, countryCode);
    }

    @Override
    public void eventCreateProject(int templateIndex) {
        mLogger.info("eventCreateProject {}", templateIndex);
    }

    @Override
    public void eventCalendarStartMonthChange(String userid_month_year) {
        mLogger.info("eventCalendarStartMonthChange {}", userid_month_year);
    }

}
