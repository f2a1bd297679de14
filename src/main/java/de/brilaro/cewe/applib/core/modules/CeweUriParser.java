/*
 * Forwards app-scheme VIEW intents to registered Uri callbacks. The constructor subscribes to
 * new-intent events of the service's activity. On each event the intent is stored on the activity
 * and checked: it must have the VIEW action and the app's scheme, and dataParametersValid must
 * accept its data. If it passes, the data Uri goes to every callback in registration order. The
 * base dataParametersValid rejects all data, so nothing is forwarded unless a subclass overrides
 * it. destroy unsubscribes.
 */
package de.brilaro.cewe.applib.core.modules;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;

import java.util.ArrayList;
import java.util.List;

import std.Destroyable;
import std.Procedure;

/**
 * Passes the Uri of VIEW intents using the app's uri scheme to the registered callbacks.
 */

public abstract class CeweUriParser implements Destroyable {
    public static final String ID_MOD_INTENT_URI_PARSER = CeweUriParser.class.getCanonicalName();

    /**
     * This string is the same as Android's Intent.ACTION_VIEW.
     */
    private final String ACTION_NAME="android.intent.action.VIEW";

    private final List<Procedure<Uri>>                          mCallbacks;
    private final Activity                                       mActivity;
    private final ServiceActivityEvents.ActivityEventCallback<AbsActivityCewe>        mCallback;
    private final ServiceActivityEvents<AbsActivityCewe> mService;

    public CeweUriParser(ServiceActivityEvents<AbsActivityCewe> service) {
        mService=service;
        mActivity=mService.getActivity();
        mCallbacks=new ArrayList<Procedure<Uri>>();
        mCallback=new ServiceActivityEvents.AbsActivityEventCallback<AbsActivityCewe>() {
            @Override
            public void onActivityNewIntent(AbsActivityCewe activity, Intent intent) {
                // The intent is stored first because the checks read it back from an activity
                // rather than from this parameter.
                activity.setIntent(intent);
                checkForIntent(activity);
            }
        };
        service.register(mCallback);
    }

    private void checkForIntent(Activity activity) {
        Intent why = activity.getIntent();
        // Validity is judged from mActivity's intent, while the Uri passed on is read from the
        // activity given here.
        if (hasCustomFirstUIS()) {
            for (Procedure<Uri> uriProcedure:mCallbacks) {
                uriProcedure.apply(why.getData());
            }
        }
    }


    /**
     * Returns true only for a non-null intent with the VIEW action and the app_uri_scheme scheme
     * whose data dataParametersValid accepts; a null intent or action gives false.
     */
    public boolean hasCustomFirstUIS(){
        String protocolName=mActivity.getString(R.string.app_uri_scheme);
        Intent intent = mActivity.getIntent();
        if(intent!=null && intent.getAction()!=null){
            if(intent.getAction().equals(ACTION_NAME) && protocolName.equals(intent.getScheme())){
                return dataParametersValid(intent.getData());
            }
        }
        return false;
    }

    /**
     * Empty hook in this class; calling it changes nothing.
     */
    public void switchUIStateFromIntentUri(UIStates.UIDirection direction, UIController uiController){
    }

    @Override
    public void destroy() {
        mService.unregister(mCallback);
    }

    public void registerCallback(Procedure<Uri> callback){
        mCallbacks.add(callback);
    }


    /**
     * Default rejects every Uri, so hasCustomFirstUIS is always false and no callback fires unless
     * a subclass overrides this.
     */
    protected boolean dataParametersValid(Uri data) {
        return false;
    }

}
