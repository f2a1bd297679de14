/*
 * Sets up the start screen's action bar through the configurator taken from the view context.
 * configureActionbar clears the configurator. It then installs either a back action or a side
 * menu, runs a title step and applies the result. setMain and setTitle put a custom view into the
 * bar. The configure helpers pass those two as the title step of configureActionbar, with an
 * optional extra callback. When there is no back handler, the side menu first gets an empty
 * placeholder. The real menu is built in the background and applied again on the main thread.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import android.view.MenuItem;
import android.view.View;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewActionbarStartScreen;

public class UtilActionbar {
    /**
     * Steps run in a fixed order: clear, then either back action or side menu, then the title
     * callback, then apply. A title step that sets a custom view therefore runs after the bar was
     * cleared.
     */
    public static void configureActionbar(final ViewContext viewContext, Runnable setTitleFunc, final Runnable onClickBackButton) {
        final UIController.CWActionbarConfigurator conf = viewContext.getActionbarConfigurator();
        conf.clear();

        // A non-null back handler takes the place of the side menu. The up item runs the handler,
        // and the background side-menu build below is skipped.
        if (onClickBackButton != null) {
            conf.setHierarchyUpAction(new StandardActionbarConfigurator.OnMenuItemClicked() {
                @Override
                public void onMenuItemClicked(MenuItem menuItem) {
                    onClickBackButton.run();
                }
            });
        } else {
            // An empty View enables the side menu right away. The background step below replaces
            // it with the real menu.
            conf.enableSideMenu(new View(viewContext.getContext()));
        }
        if (setTitleFunc != null) {
            setTitleFunc.run();
        }
        conf.apply();

        // the real side menu is built in the background and applied on the main thread afterwards
        if (onClickBackButton == null) {
            UIController.asyncViewInit(() -> {
                final View sideMenu = viewContext.getStandardSideMenu(true);
                main.run(() -> conf.enableSideMenu(sideMenu).apply());
            });
        }
    }

    /**
     * Looks up the UIController for the context and applies the main start-screen view at once.
     * allowsNext is passed unchanged to the view factory.
     */
    public static void setMain(ViewContext viewContext, boolean allowsNext) {
        UIController uiController = UIController.getInstance(viewContext.getContext());
        viewContext.getActionbarConfigurator().setCustomView(ViewActionbarStartScreen.createMain(uiController, allowsNext)).apply();
    }

    /**
     * Same as setMain, but the custom view also carries the given title text.
     */
    public static void setTitle(ViewContext viewContext, boolean allowsNext, String title) {
        UIController uiController = UIController.getInstance(viewContext.getContext());
        viewContext.getActionbarConfigurator().setCustomView(ViewActionbarStartScreen.createWithTitle(uiController, allowsNext, title)).apply();
    }

    /**
     * Wraps setMain plus an optional extra callback into the title step, so both run after the
     * clear and before the final apply. A null additionalFunc is skipped.
     */
    public static void configureMain(ViewContext viewContext, boolean allowsNext, Runnable additionalFunc, Runnable onClickBackButton) {
        configureActionbar(viewContext, () -> {
            setMain(viewContext, allowsNext);
            if (additionalFunc != null) {
                additionalFunc.run();
            }
        }, onClickBackButton);
    }

    public static void configureWithTitle(ViewContext viewContext, boolean allowsNext, String title, Runnable additionalFunc, Runnable onClickBackButton) {
        configureActionbar(viewContext, () -> {
            setTitle(viewContext, allowsNext, title);
            if (additionalFunc != null) {
                additionalFunc.run();
            }
        }, onClickBackButton);
    }

    /**
     * Always passes allowsNext as true and no extra callback. The title comes from the selection
     * state for this view context.
     */
    public static void configureWithState(ViewContext viewContext, ISelectionState selectionState, Runnable onClickBackButton) {
        configureWithTitle(viewContext, true, selectionState.getActionBarTitle(viewContext), null, onClickBackButton);
    }
}
