/*
 * Shopping-cart view that fills the base class's wait overlay and scroll view and supplies the
 * per-project entries. Each project model becomes a ViewProjectInCart carrying the current project
 * action callback. onMeasure switches all entries between full buttons and a menu according to the
 * measured size. The wait layers swallow touches, so the cart cannot be used while waiting.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart.generic;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.AbsUISShoppingcart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.AbsViewShoppingCart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelProject;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ProjectActionCallback;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ViewProjectInCart;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.concurrent.FutureManager;

/**
 * Parent view of shoppingcart
 */
public class ViewShoppingCart extends AbsViewShoppingCart<UIController> {

    private ViewDelivery mViewDelivery;
    /**
     * Reported to the base class through canChangeQuantity; starts as true.
     */
    private boolean mCanChangeQuantity = true;
    private final ServicePermissions<? extends AbsActivityCewe> mPermissions;
    private ProjectActionCallback mProjectActionCallback;

    public ViewShoppingCart(UIController controller, ServicePermissions<? extends AbsActivityCewe> servicePermissions, CWResources resources, CEWECartManager aCartmanager,
            FutureManager aFutureManager, CWWorkspace aWorkspace, AbsUISShoppingcart.CartCalculationListener aCartCalculationListener, AbsUISShoppingcart.CartNavigationListener aCartNavigationListener) {
        super(controller, resources, aFutureManager, aWorkspace, aCartmanager, aCartCalculationListener, aCartNavigationListener);
        mPermissions = servicePermissions;

        // A textured drawable at 40 % opacity replaces the plain fade layer background.
        mWaitFadeLayer.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.default_structured_background));
        mWaitFadeLayer.setAlpha(0.4f);
        addView(mWaitFadeLayer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Returning true consumes every touch on the fade layer, so nothing beneath it receives
        // taps while waiting; the wait view below does the same.
        mWaitFadeLayer.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        this.addView(mViewPleaseWait);
        mViewPleaseWait.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The scroll view is added after both wait layers, and the view starts in the waiting
        // state.
        addView(mScrollView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showWait();
    }

    @Override
    public void setProjectActionCallback(ProjectActionCallback aProjectActionCallback) {
        // The callback is only stored; entries created earlier keep the one they received in
        // createEntry.
        mProjectActionCallback = aProjectActionCallback;
    }

    @Override
    public ProjectActionCallback getProjectActionCallback() {
        return mProjectActionCallback;
    }

    @Override
    protected ViewProjectInCart createEntry(ModelProject aCalcOrder, boolean aCanProofable) {
        ModelProject model = aCalcOrder;

        ViewProjectInCart view = new ViewProjectInCart(this, aCanProofable);
        view.setModel(model);
        view.setProjectActionCallback(mProjectActionCallback);
        return view;
    }

    @Override
    protected boolean canChangeQuantity() {
        return mCanChangeQuantity;
    }

    @Override
    protected void clearViews() {
        // Only the delivery view reference is dropped here.
        mViewDelivery = null;
    }

    private void setMode(ViewProjectInCart.ViewMode newMode) {
        // Each entry in mViewProjects is cast to ViewProjectInCart, matching what createEntry
        // builds.
        for (int i = 0; i < mViewProjects.size(); i++) {
            ViewProjectInCart viewProject = (ViewProjectInCart) mViewProjects.get(i);
            viewProject.setViewMode(newMode);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int innerWidth = MeasureSpec.getSize(widthMeasureSpec);
        int innerHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Landscape and at least 650 dp wide gets full buttons, otherwise a menu. For example,
        // 1280x800 px with 650 dp at 975 px gives FULLBUTTONS, while 800x1280 px gives MENU.
        // getSize on a plain pixel width returns it unchanged, and the mode is recomputed on every
        // measure pass.
        if (innerWidth > innerHeight && MeasureSpec.getSize(innerWidth) >= UIProperties.dipToPix(650)) {
            // tablet
            setMode(ViewProjectInCart.ViewMode.FULLBUTTONS);
        }
        else {
            // Smartphone
            setMode(ViewProjectInCart.ViewMode.MENU);

        }
    }

}
