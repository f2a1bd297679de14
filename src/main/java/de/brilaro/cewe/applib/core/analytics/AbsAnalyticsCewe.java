/*
 * Defines the analytics sink the app calls for lifecycle, screen, user-property and user-action
 * events. Four methods are abstract: onCreate, eventActivityResume, eventActivityPause and reset.
 * Every concrete tracker must therefore handle setup, activity lifecycle and reset itself. All
 * other methods have empty bodies, apart from the nested enum's helper. A subclass overrides only
 * the events it reports, and calls to the rest silently do nothing.
 */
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

public abstract class AbsAnalyticsCewe {


    /**
     * The default discards the salutation; only overriding trackers record user properties.
     */
    public void setUserPropertySalutation(String anrede) {

    }

    public void setUserPropertyCountry(String country) {

    }

    /**
     * Ignores both the screen name and the activity here; a tracker that reports screen views must
     * override this.
     */
    public void setActiveScreen(String screenName, Activity activity) {

    }

    /**
     * Abstract so every tracker decides how to react to activity resume; it is meant to be paired
     * with eventActivityPause.
     */
    public abstract void eventActivityResume(Activity activity);

    public abstract void eventActivityPause(Activity activity);

    public void eventStoryBoard(StoryboardAction action) {

    }

    public void eventTemplate(String template) {

    }

    public void eventRating() {

    }

    public void eventProject(ProjectAction action) {

    }

    public void eventXTCIOrderSuccess(XTCIFulfillmentProcessor.PurchaseResult purchaseResult) {

    }

    public void eventUsedAssistent(boolean completed) {

    }

    public void eventAssistentPhotos(int numPhotos) {

    }

    public void eventEffectAction(EffectAction filter) {

    }

    public void eventEffectBorderAction(BorderAction border) {

    }

    public void eventEditorAction(EditorAction action) {

    }

    public void eventPaint(PaintAction action) {

    }

    public void eventStartAction(StartAction action) {

    }

    /**
     * Accepts any Serializable error payload, so overriding trackers must inspect its runtime type
     * themselves.
     */
    public void eventShowError(Serializable cewe) {

    }

    public void eventSendError(Serializable cewe) {

    }

    public void eventNetworkProblem(Throwable e) {

    }

    public void eventOrder(OrderAction action) {

    }

    public void eventIssue(IssueAction action) {

    }

    public void eventShoppingCart(ShoppingCartAction actions) {

    }

    public void eventRetailer(RetailerAction action) {

    }

    /**
     * The category is passed separately from the action, so the same start-screen action can be
     * reported under different categories.
     */
    public void eventStartscreen(StartscreenAction action, StartscreenActionCategory catagory) {

    }

    public void eventExternal(ExternalAction action) {

    }

    public void eventPhotoSource(PhotoSource action) {

    }

    public void eventMisc(MiscAction action) {

    }

    public void eventUpdateAction(UpdateAction action) {
    }

    public void eventCampaign(String campaign) {

    }


    /**
     * Abstract because what a reset clears is specific to each tracker's own state.
     */
    public abstract void reset();

    public void eventVisitedCheckpoints(AppCheckpointAction action) {

    }


    public void clearColorProfileTrackingQueue() {

    }

    public void trackNextColorProfile(Id profileDatasourceId) {

    }

    public void eventShareTemplate(boolean social, boolean message) {

    }

    /**
     * Overloaded by eventCreateProject(int) further down; callers pick the overload by argument
     * types, and the two defaults are independent.
     */
    public void eventCreateProject(CWResources resources, CWProject project){

    }

    public void eventOrderProject(CWResources resources, CWProject project){

    }

    public void eventMiscellaneous(String catagory, String action, MiscellaneousAction miscellaneous){

    }

    public void eventDFMSuccess(int moduleResID){

    }

    public void eventH264VideoOrdered(){

    }

    public void eventPartnerSelection(int partnerKey, PartnerSelectionType type){

    }

    public void eventPostcardCountry(boolean foundCountry, String countryCode){

    }

    /**
     * Identifies how a partner was chosen in eventPartnerSelection.
     */
    public enum PartnerSelectionType{
        MANUAL, CODE, AUTO;

        /**
         * Returns the constant name in lower case, e.g. AUTO gives "auto".
         */
        public String asEVar(){
            return name().toLowerCase();
        }
    }

    public void eventCreateProject(int templateIndex) {

    }

    public void eventCalendarStartMonthChange(String userid_month_year){

    }

    /**
     * Abstract setup hook; it receives the Application so a tracker can read resources and
     * configure itself before events arrive.
     */
    public abstract void onCreate(Application application);
}
