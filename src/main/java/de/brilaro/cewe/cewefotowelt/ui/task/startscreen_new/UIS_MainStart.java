package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.service.ServiceStartScreenCategories;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info.ViewProductInfo;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;

import java.lang.ref.WeakReference;

/**
 * The start screen: the start page with the products of the installed resources
 * (ServiceStartScreenCategories), and the pages of the user's choice of a product. It returns to
 * the page of the last choice (kept by UtilSelectionState) until an editor or the cart clears it.
 */
public class UIS_MainStart extends AbsUIS<UIController, ActivityCeweFotowelt> {
    private static WeakReference<UIS_MainStart> sInstance = new WeakReference<>(null);

    private final ViewContext mViewContext;
    private final FrameLayout mContainer;
    private View mCurrent;

    public UIS_MainStart(UIController controller, String source, ServiceStartScreenCategories categories) throws SwitchingException {
        this(controller, source, null, categories);
    }

    /**
     * Opens the page of the page type (a deep link's target), or with null the last choice or
     * the start page.
     */
    public UIS_MainStart(UIController controller, String source, PageType page, ServiceStartScreenCategories categories) throws SwitchingException {
        super(controller, source);
        sInstance = new WeakReference<>(this);
        mViewContext = new ViewContext(this, categories.getStartScreenCategories());
        controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics().setActiveScreen(getClass().getSimpleName(), controller.getActivity());
        setBackgroundColor(getContext().getResources().getColor(R.color.light_background), false);
        mContainer = new FrameLayout(getContext());
        addView(mContainer);

        ISelectionState saved = page == null ? UtilSelectionState.loadSelectionState(getContext()) : null;
        if (page != null) {
            goToPage(page, false);
        } else if (saved != null) {
            switchView(saved.createFullView(mViewContext));
        } else {
            switchView(new ViewFull_MainStart(mViewContext));
        }
        ViewProductInfo.reopenDialog(getContext());
    }

    /**
     * The start screen shown last, or null.
     */
    public static UIS_MainStart getInstance() {
        return sInstance.get();
    }

    public ViewContext getViewContext() {
        return mViewContext;
    }

    /**
     * The view shown as the start screen's page.
     */
    public View getCurrentView() {
        return mCurrent;
    }

    /**
     * Shows the page of the product of the page type; a page type no offered product has (the
     * welcome page, or a product the resources lack) shows the start page.
     */
    public void goToPage(PageType page, boolean smooth) {
        for (Product product : Product.values()) {
            if (product.getPageType() == page && product.isValid(mViewContext)) {
                UtilSelectionState.switchToChoice(mViewContext, product.createSelectionState(mViewContext));
                return;
            }
        }
        UtilSelectionState.saveSelectionState(getContext(), null);
        switchView(new ViewFull_MainStart(mViewContext));
    }

    /**
     * Replaces the shown page by the view (on the main thread) and sets the view's action bar.
     */
    public void switchView(View view) {
        main.run(() -> {
            if (mCurrent != null) {
                mContainer.removeView(mCurrent);
            }
            mCurrent = view;
            mContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (view instanceof AbsViewStart) {
                ((AbsViewStart) view).configureActionbar();
            }
        });
    }

    /**
     * Back goes up one level of the choice, from a product's page to the start page, and from the
     * start page out of the app.
     */
    @Override
    public boolean dispatchBackButtonClick() {
        if (mCurrent instanceof AbsViewSelState) {
            if (!((AbsViewSelState<?>) mCurrent).onClickBackButton()) {
                UtilSelectionState.saveSelectionState(getContext(), null);
                switchView(new ViewFull_MainStart(mViewContext));
            }
            return true;
        }
        return super.dispatchBackButtonClick();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mCurrent instanceof AbsViewStart) {
            ((AbsViewStart) mCurrent).setup();
        }
    }

    @Override
    protected void release() {
        if (sInstance.get() == this) {
            sInstance.clear();
        }
    }
}
