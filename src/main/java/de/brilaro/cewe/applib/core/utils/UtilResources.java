package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.util.TypedValue;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;

/**
 * Reaches the product resources of the app and float values of the Android resources.
 */
public class UtilResources {

    private final UIController<?> mController;

    public UtilResources(UIController<?> controller) {
        mController = controller;
    }

    /**
     * @return the product resources of the app's resource module
     */
    public CWResources getResources(UIController<?> controller) {
        return (controller != null ? controller : mController).getCEWE().getModule(CWMResources.class).getFactory();
    }

    /**
     * @return the float of a dimension resource written without unit
     */
    public static float getFloat(Context context, int res) {
        TypedValue v = new TypedValue();
        context.getResources().getValue(res, v, true);
        return v.getFloat();
    }
}
