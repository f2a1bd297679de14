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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's analytics: passes each event on to every analytics added to it.
 */
public class AnalyticsDelegateList extends AbsAnalyticsCewe {

    private final List<AbsAnalyticsCewe> mDelegates = new CopyOnWriteArrayList<>();

    public void addAnalytics(AbsAnalyticsCewe analytics) {
        mDelegates.add(analytics);
    }

    public void clear() {
        mDelegates.clear();
    }

    /**
     * @return the first delegate of the class, or null
     */
    public <E extends AbsAnalyticsCewe> E getAnalytics(Class<E> clz) {
        for (AbsAnalyticsCewe a : mDelegates) {
            if (clz.isInstance(a)) {
                return clz.cast(a);
            }
        }
        return null;
    }

    @Override
    public void onCreate(Application application) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.onCreate(application);
        }
    }

    @Override
    public void reset() {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.reset();
        }
    }

    @Override
    public void setUserPropertySalutation(String anrede) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.setUserPropertySalutation(anrede);
        }
    }

    @Override
    public void setUserPropertyCountry(String country) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.setUserPropertyCountry(country);
        }
    }

    @Override
    public void setActiveScreen(String screenName, Activity activity) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.setActiveScreen(screenName, activity);
        }
    }

    @Override
    public void eventActivityResume(Activity activity) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventActivityResume(activity);
        }
    }

    @Override
    public void eventActivityPause(Activity activity) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventActivityPause(activity);
        }
    }

    @Override
    public void eventStoryBoard(StoryboardAction action) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventStoryBoard(action);
        }
    }

    @Override
    public void eventTemplate(String template) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventTemplate(template);
        }
    }

    @Override
    public void eventRating() {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventRating();
        }
    }

    @Override
    public void eventProject(ProjectAction action) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventProject(action);
        }
    }

    @Override
    public void eventXTCIOrderSuccess(XTCIFulfillmentProcessor.PurchaseResult purchaseResult) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventXTCIOrderSuccess(purchaseResult);
        }
    }

    @Override
    public void eventUsedAssistent(boolean completed) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventUsedAssistent(completed);
        }
    }

    @Override
    public void eventAssistentPhotos(int numPhotos) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventAssistentPhotos(numPhotos);
        }
    }

    @Override
    public void eventEffectAction(EffectAction filter) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventEffectAction(filter);
        }
    }

    @Override
    public void eventEffectBorderAction(BorderAction border) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventEffectBorderAction(border);
        }
    }

    @Override
    public void eventEditorAction(EditorAction action) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventEditorAction(action);
        }
    }

    @Override
    public void eventPaint(PaintAction action) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventPaint(action);
        }
    }

    @Override
    public void eventStartAction(StartAction action) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventStartAction(action);
        }
    }

    @Override
    public void eventShowError(Serializable cewe) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventShowError(cewe);
        }
    }

    @Override
    public void eventSendError(Serializable cewe) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventSendError(cewe);
        }
    }

    @Override
    public void eventNetworkProblem(Throwable e) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventNetworkProblem(e);
        }
    }

    @Override
    public void eventOrder(OrderAction action) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventOrder(action);
        }
    }

    @Override
    public void eventIssue(IssueAction action) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventIssue(action);
        }
    }

    @Override
    public void eventShoppingCart(ShoppingCartAction actions) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventShoppingCart(actions);
        }
    }

    @Override
    public void eventRetailer(RetailerAction action) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventRetailer(action);
        }
    }

    @Override
    public void eventStartscreen(StartscreenAction action, StartscreenActionCategory catagory) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventStartscreen(action, catagory);
        }
    }

    @Override
    public void eventExternal(ExternalAction action) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventExternal(action);
        }
    }

    @Override
    public void eventPhotoSource(PhotoSource action) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventPhotoSource(action);
        }
    }

    @Override
    public void eventMisc(MiscAction action) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventMisc(action);
        }
    }

    @Override
    public void eventUpdateAction(UpdateAction action) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventUpdateAction(action);
        }
    }

    @Override
    public void eventCampaign(String campaign) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventCampaign(campaign);
        }
    }

    @Override
    public void eventVisitedCheckpoints(AppCheckpointAction action) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventVisitedCheckpoints(action);
        }
    }

    @Override
    public void clearColorProfileTrackingQueue() {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.clearColorProfileTrackingQueue();
        }
    }

    @Override
    public void trackNextColorProfile(Id profileDatasourceId) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.trackNextColorProfile(profileDatasourceId);
        }
    }

    @Override
    public void eventShareTemplate(boolean social, boolean message) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventShareTemplate(social, message);
        }
    }

    @Override
    public void eventCreateProject(CWResources resources, CWProject project) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventCreateProject(resources, project);
        }
    }

    @Override
    public void eventOrderProject(CWResources resources, CWProject project) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventOrderProject(resources, project);
        }
    }

    @Override
    public void eventMiscellaneous(String catagory, String action, MiscellaneousAction miscellaneous) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventMiscellaneous(catagory, action, miscellaneous);
        }
    }

    @Override
    public void eventDFMSuccess(int moduleResID) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventDFMSuccess(moduleResID);
        }
    }

    @Override
    public void eventH264VideoOrdered() {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventH264VideoOrdered();
        }
    }

    @Override
    public void eventPartnerSelection(int partnerKey, PartnerSelectionType type) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventPartnerSelection(partnerKey, type);
        }
    }

    @Override
    public void eventPostcardCountry(boolean foundCountry, String countryCode) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventPostcardCountry(foundCountry, countryCode);
        }
    }

    @Override
    public void eventCreateProject(int templateIndex) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventCreateProject(templateIndex);
        }
    }

    @Override
    public void eventCalendarStartMonthChange(String userid_month_year) {
        for (AbsAnalyticsCewe a : mDelegates) {
            a.eventCalendarStartMonthChange(userid_month_year);
        }
    }

}
