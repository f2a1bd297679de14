/*
 * Base screen state for the shopping cart. It configures the action bar, hosts one swappable
 * content view, and turns the cart's navigation events into state switches. Subclasses supply the
 * side menu and the project check. A checkout request is dropped while the calculation listener
 * reports a running calculation. Otherwise projects are checked on a forked task behind a waiting
 * dialog, and only a passing check commits the cart and opens the express checkout state.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.UIS_CheckoutExpress;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.log.Log;

public abstract class AbsUISShoppingcart<UICtrl extends UIController<?>, Act extends AbsActivityCewe<? extends AbsApplicationCewe>>
        extends AbsUIS<UICtrl, Act> {

    protected AbsViewShoppingCart mViewShoppingCart;

    private CartCalculationListener mCartCalculationListener;
    private CartNavigationListener mCartNavigationListener;

    /**
     * Cleared when a cart calculation starts and set again when it finishes; while false, checkout
     * requests are ignored. It starts true, so checkout works before any calculation has been
     * reported.
     */
    private boolean isNextButtonEnabled = true;

    /**
     * Holds whatever setContentView last switched in; measuring and layout of this state are
     * delegated to it.
     */
    private LayoutFrame mViewContent;

    public AbsUISShoppingcart(UICtrl controller) throws SwitchingException {
        super(controller, "startscreen");
        setBackgroundColor(controller.getDefaultColorBackground(), false);

        Log.w(getClass(), "Setting ActionBarCustomViewTitle from AbsUISShoppingcart! (Title: "
                + getRString(R.string.nav_shoppingcart) + ")");

        // Setup ActionBar

        UIController.CWActionbarConfigurator actionbarConfigurator = getActionbarConfigurator();
        actionbarConfigurator.setTitle(R.string.nav_shoppingcart);
        actionbarConfigurator.setRespectInLayout(true);

        // The subclass hook runs before apply, so any side-menu settings it makes are applied
        // together with the title and layout flag.
        enableSideMenu(actionbarConfigurator);
        
        actionbarConfigurator.apply();

        mViewContent = new LayoutFrame(getContext());
        addView(mViewContent);
    }

    /**
     * Created lazily and then reused, so every caller gets the same listener and all of them
     * toggle the one checkout flag.
     */
    public CartCalculationListener getCartCalculationListener() {
        if (mCartCalculationListener == null) {
            mCartCalculationListener = new CartCalculationListener() {
                @Override public void onCartCalculationStarted() {
                    isNextButtonEnabled = false;
                }

                @Override public void onCartCalculationFinished() {
                    isNextButtonEnabled = true;
                }
            };
            }
        return mCartCalculationListener;
        }

    public CartNavigationListener getCartNavigationListener() {
        if (mCartNavigationListener == null) {
            mCartNavigationListener = new CartNavigationListener() {
                @Override public void onGoToCheckout() {
                    // A checkout tap during a running calculation is dropped, not queued; the user
                    // must tap again after the calculation finishes.
                    if (isNextButtonEnabled) {
                        checkout();
                    }
                }

                @Override public void onAddProduct() {
                    // Adding a product leaves the cart by switching backward to the start state.
                    ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, getController());
                }
            };
        }
        return mCartNavigationListener;
    }

    /**
     * Runs checkProjects on a forked task while a waiting dialog shows its progress. The dialog is
     * released in every outcome, including a failed check or an interruption.
     */
    private void checkout() {
        final WaitingDialog dialog = new WaitingDialog(getContext(), true, getContext().getString(R.string.check_project), null);

        final Runnable checkProjectsAndGoToCheckOutTask = () -> {
            try {
                // Gives the dialog this worker thread so that cancelling the dialog can interrupt
                // checkProjects; the resulting InterruptedException is swallowed and no navigation
                // happens.
                dialog.forwardCancellation(Thread.currentThread());
                if (checkProjects(dialog.getProgressCallback())) {
                    // Navigation is handed to main.ran instead of being done on the worker thread.
                    main.ran(this::goToCheckOut);
                }
            } catch (InterruptedException e) {
                // dismiss
            } finally {
                dialog.release();
            }
        };

        Forked.fork(checkProjectsAndGoToCheckOutTask);
    }

    /**
     * Checks all projects before going to the checkout.
     *
     * @param progressCallback is a progress callback for notifying the progress of checking the projects.
     * @return true if the checkout may be opened, false otherwise.
     * @throws InterruptedException
     */
    protected abstract boolean checkProjects(ProgressCallback<Float> progressCallback) throws InterruptedException;

    protected abstract void enableSideMenu(UIController.CWActionbarConfigurator actionbarConfigurator);

    private void goToCheckOut() {
        CWMCart cwmCart = getCEWE().getModule(CWMCart.class);
        // The cart is committed before the switch to checkout is requested.
        cwmCart.commit();
        setGoingForward(new OnSwitchState() {

            @Override public AbsUserInterfaceState switchState() throws SwitchingException {
                // The checkout state is built only when the switch is performed, not when it is
                // requested.
                return new UIS_CheckoutExpress<>(getController(), true);
            }
        });
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Size comes from the controller, not from the given bounds; only the top offset t is
        // taken from the arguments.
        int width = mController.getWidth();
        int height = mController.getHeight();

        mViewContent.layout(0, t, width, height);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mViewContent.measure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setContentView(View view) {
        // Replaces the current content with the given view, sized to fill the container.
        mViewContent.switchView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT),
                false);
    }

    @Override
    protected void release() {
        super.release();
    }

    @Override protected boolean releasePriorStateChange(final Runnable onReleased) {
        return false;
    }

    @Override
    public String getName() {
        return "shoppingcart";
    }

    @Override
    public boolean dispatchBackButtonClick() {
        // Back always returns to the prior state, and the click is reported as handled.
        goBackToPriorUIState();
        return true;
    }

    @Override
    public int getScreenOrientation() {
        return mController.getScreenOrientationDefault();
    }

    public interface CartCalculationListener {
        void onCartCalculationStarted();

        void onCartCalculationFinished();
    }

    public interface CartNavigationListener {
        void onGoToCheckout();

        void onAddProduct();
    }

}
