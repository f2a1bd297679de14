package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import android.content.Context;
import android.view.View;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;

import java.util.List;

/**
 * What the start screen's views work with: the context, the installed resources, the products
 * (page types) the start screen offers, and the start screen itself to show another view.
 */
public class ViewContext {
    private final UIS_MainStart mScreen;
    private final List<PageType> mAvailableProducts;

    public ViewContext(UIS_MainStart screen, List<PageType> availableProducts) {
        mScreen = screen;
        mAvailableProducts = availableProducts;
    }

    public Context getContext() {
        return mScreen.getContext();
    }

    public CWResources getResources() {
        return mScreen.getCEWE().getModule(CWMResources.class).getFactory();
    }

    public ArticleProvider getArticleProvider() {
        return getResources().getArticleProvider();
    }

    public List<PageType> getAvailableProducts() {
        return mAvailableProducts;
    }

    public UIController.CWActionbarConfigurator getActionbarConfigurator() {
        return mScreen.getActionbarConfigurator();
    }

    public View getStandardSideMenu(boolean homeItemVisible) {
        return mScreen.getStandardSideMenu(homeItemVisible);
    }

    /**
     * Shows the view as the start screen's content (on the main thread).
     */
    public void switchView(View view) {
        mScreen.switchView(view);
    }
}
