/*
 * Photobook assistant step in which the user picks a design style. The constructor sets the window
 * background and makes the action bar take no layout space, with an up action back to the title
 * step. It also loads layout filters and adds a ViewDesignChooserPB. The chooser's callbacks
 * either go back or store the chosen style, log analytics and move forward to the auto-generator.
 * Measuring and layout go wholly to the chooser, and leaving the state makes the action bar take
 * layout space again.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.assistent.photobook;

import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.autogenerator.UIS_AutoGenerator;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.module.CWMResources;

import std.services.ServiceContainerHolder;

public class UIS_AssistentStylePB_V2<UICtrl extends UIController<?>, Activity extends WDYActivity> extends AbsUIS<UICtrl, Activity> {


    /**
     * Assistant settings shared with the title and auto-generator steps. The chosen style is
     * written here.
     */
    private InfoAssistent mSettings;
    /**
     * Layout filters loaded once in the constructor and handed to the auto-generator.
     */
    private LayoutProvider.LayoutFilterRef mFilterRef;
    private ViewDesignChooserPB mViewDesignChooser;



    public UIS_AssistentStylePB_V2(UICtrl controller, String name, InfoAssistent settings, View... views) throws
            SwitchingException {
        super(controller, name, views);

        mSettings = settings;

        // The raw UIController type is what gives access to getActivity for setting the window
        // background.
        UIController uiController = ((UIController) mController);
        uiController.getActivity().getWindow().getDecorView().setBackgroundDrawable(mController.getContext().getResources().getDrawable(R.drawable.default_structured_background));

        // Actionbar müßen wir sowieso selbst bauen
        StandardActionbarConfigurator actionbarConfigurator = controller.getActionbarConfigurator().setRespectInLayout(false);
        // The up action and the chooser's back callback both call goToPrevPage, so both lead to
        // the same title step.
        actionbarConfigurator.setHierarchyUpAction(R.string.assistant_style_title, item -> {
            goToPrevPage();
        });
        actionbarConfigurator.apply();

        mFilterRef = controller.getCEWE().getModule(CWMResources.class).getFactory()
                .getLayoutProvider().loadLayoutFilters();

        mViewDesignChooser = new ViewDesignChooserPB(controller, mSettings.getIdArticle(), () -> {
            goToPrevPage();
        }, //
        style -> {
            // The style is stored in the shared settings before the switch, so the auto-generator
            // built in the lambda below sees it.
            mSettings.setStyle(style);
            ((UIController) mController).getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventUsedAssistent(true);

            // The controller is cast to the app's own UIController, so this step needs that
            // controller type to go forward.
            UIStates.setGoingForward(getController(), () -> new UIS_AutoGenerator((de.brilaro.cewe.cewefotowelt.ui.UIController) getController(), "from proposal", mSettings, null, mFilterRef));
        });
        addView(mViewDesignChooser);
    }

    private void goToPrevPage() {
        // Builds a new title step rather than using the history. It passes the same settings, so
        // the title field is prefilled from mSettings.getTitle().
        UIStates.setGoing(UIStates.UIDirection.Backward, (ServiceContainerHolder) mController, () -> new UIS_AssistentTitlePB((de.brilaro.cewe.cewefotowelt.ui.UIController) mController, mSettings));
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Skips layout while the chooser has not been assigned yet.
        if (mViewDesignChooser != null) {
            mViewDesignChooser.layout(left, top, right, bottom);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Same guard as onLayout, since the chooser may be unset.
        if (mViewDesignChooser != null) {
            mViewDesignChooser.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected boolean releasePriorStateChange(Runnable runnable) {
        // default actionbar wieder responsive machen
        getController().getActionbarConfigurator().setRespectInLayout(true).apply();

        return false;
    }

    @Override
    protected void release() {
        super.release();
    }

    @Override
    public boolean dispatchBackButtonClick() {
        // The chooser gets the back press first. The method returns true either way, so the press
        // is never passed on beyond this state.
        if (mViewDesignChooser.dispatchBackButtonClick()) {
            return true;
        }

        return true;
    }
}
