/*
 * Hosts the delivery-choice controller view and a wait overlay, and fills the controller with one
 * cart model per delivery type. update() takes a snapshot of the cart and builds a shopping-cart
 * model on the single-task executor. Back on the default handler, it repeats itself if
 * recommendations corrected that model, and otherwise calls refreshDeliveryView. That method
 * submits createAllAvailableModels to the same executor, which prices a cart copy for each
 * available delivery type through createModelOnline; the resulting map reaches the controller
 * through updateDelivery. showWait and hideWait swap the overlay and the controller view while
 * work is pending, and failures reach the IViewDelivery listener through onError.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart.generic;

import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.layouts.LayoutLinear;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.AbsViewShoppingCart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.DeliveryUpdatedConsumer;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelCart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelShoppingCart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps.ModelHelper;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.views.future.SilentFutureManager;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SingleTaskExecutor;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.log.Log;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;

import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.slf4j.LoggerFactory;

/**
 * Container that contains the {@link ViewControllerDelivery}
 */
public class ViewDelivery extends LinearLayout implements DeliveryUpdatedConsumer {

    /**
     * Frame holding the wait indicator and, on smartphones only, the fade layer; showWait shows it
     * and hideWait hides it.
     */
    protected FrameLayout mWaitStuff;

    /**
     * For alpha fade background.
     */
    protected View mWaitFadeLayer;
    /**
     * Progress view placed in mWaitStuff; on screens other than smartphones it gets the same
     * capped width as the controller view.
     */
    protected ViewPleaseWait mViewPleaseWait;

    /**
     * Receiver of delivery changes and errors; it may be null, so every call site checks it. This
     * matters because update() already runs from the constructor, before setListener can be
     * called.
     */
    private IViewDelivery mListener;
    /**
     * Controller view showing the delivery options; its change callbacks are forwarded to
     * mListener.
     */
    private ViewControllerDelivery mViewDelivery;
    private UIController mController;
    private ServicePermissions mServicePermissions;
    private CEWECartManager mCartManager;
    private CWWorkspace mWorkspace;
    private CWResources mResources;

    /**
     * Runs model building and pricing off the calling thread; every submit is preceded by an
     * isShutdown check that returns early instead.
     */
    private ListeningExecutorService mExecutor;

    /**
     * Callback for the owner of this view. onError fires when the cart has no orders, when
     * building or pricing models fails (except failures with an UnknownHostException in the
     * trace), or when the user cancels the error dialog.
     */
    public interface IViewDelivery {

        /**
         * @param deliveryType
         * @param aShipmentMethod
         *            is set if a special delivery mode was chosen. Otherwise this is {@code null}.
         */
        void onChangeDelivery(DeliveryType deliveryType, ShipmentMethod aShipmentMethod);

        void onError();
    }

    public ViewDelivery(UIController controller, ServicePermissions<? extends AbsActivityCewe> servicePermissions) {
        super(controller.getContext());
        mController = controller;
        mServicePermissions = servicePermissions;

        setOrientation(VERTICAL);
        final int padding = UIProperties.GetPadding();

        // The cart manager is built from the same workspace and resource factory that the next two
        // lines store, so pricing and model creation share those objects.
        mCartManager = new CEWECartManager(mController.getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace(), mController.getCEWE().getModule(CWMResources.class).getFactory());
        mWorkspace = mController.getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace();
        mResources = mController.getCEWE().getModule(CWMResources.class).getFactory();
        mExecutor = MoreExecutors.listeningDecorator(new SingleTaskExecutor(new NamedThreadFactory("shoppingCart", 5)));
        mViewDelivery = new ViewControllerDelivery(mController, mServicePermissions);
        mViewDelivery.setListener(new ViewControllerDelivery.IViewControllerDelivery() {
            @Override
            public void onChangeDelivery(DeliveryType aDeliveryType, ShipmentMethod shipmentMethod) {
                if (mListener != null)
                    mListener.onChangeDelivery(aDeliveryType, shipmentMethod);
            }
        });

        mViewDelivery.setPadding(padding, padding, padding, padding);

        mWaitStuff = new FrameLayout(getContext()) {

            /**
             * If this view is inside a scrollview we need to determine our size, otherwise there's no
             * chance to fill the space
             */
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // A heightMeasureSpec of 0 is UNSPECIFIED with size 0 and passes through
                // unchanged. Any other non-exact spec becomes an exact one of the same size, e.g.
                // AT_MOST 900 px becomes EXACTLY 900 px, so the frame fills the offered height
                // instead of wrapping its content.
                if (heightMeasureSpec != 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                    int size = MeasureSpec.getSize(heightMeasureSpec);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };

        mWaitFadeLayer = new View(getContext());
        mViewPleaseWait = new ViewPleaseWait(getContext());
        // ARGB colour: black with alpha 0x66 (102 of 255, about 40 %), dimming whatever lies
        // behind.
        mWaitFadeLayer.setBackgroundColor(0x66000000);

        Display display = mController.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenX = size.x;

        // Controller width is capped at the smaller of 80 % of the screen width and 470 dp. For a
        // 1080 px screen where 470 dp is 940 px, 1080 / 1.25 = 864 px is used.
        float allowedWidth = screenX / 1.25f;
        LinearLayout.LayoutParams maxLp = new LayoutParams((int) Math.min(allowedWidth, UIProperties.dipToPix(470)),
                LayoutParams.WRAP_CONTENT);
        maxLp.gravity = Gravity.CENTER;

        addView(mViewDelivery, maxLp);

        // Smartphones get a full-size overlay; other screens size the wait view like the
        // controller view, with wrap-content height.
        FrameLayout.LayoutParams lp = UIProperties.IsScreenSmarphone() ? new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) : new FrameLayout.LayoutParams(
                (int) Math.min(allowedWidth, UIProperties.dipToPix(470)), LayoutParams.WRAP_CONTENT);

        // The fade layer is added only on smartphones, so larger screens show the wait view
        // without dimming.
        if (UIProperties.IsScreenSmarphone()) {
            mWaitStuff.addView(mWaitFadeLayer, lp);
        }

        lp = UIProperties.IsScreenSmarphone() ? new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT) : new FrameLayout.LayoutParams((int) Math.min(allowedWidth,
                UIProperties.dipToPix(470)), LayoutParams.WRAP_CONTENT);
        mWaitStuff.addView(mViewPleaseWait, lp);
        addView(mWaitStuff, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Starts loading at once, which shows the wait overlay until the delivery models arrive.
        update();
    }

    /**
     * The controller view is removed and re-added with a width recomputed for the new screen size;
     * re-adding places it after mWaitStuff in the child order.
     */
    @Override
    protected void onConfigurationChanged(Configuration aNewConfig) {
        super.onConfigurationChanged(aNewConfig);
        removeView(mViewDelivery);
        Display display = mController.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenX = size.x;
        float allowedWidth = screenX / 1.25f;

        LayoutLinear.LayoutParams maxLp = new LayoutLinear.LayoutParams((int) Math.min(allowedWidth, UIProperties.dipToPix(470)),
                LayoutParams.WRAP_CONTENT);
        maxLp.gravity = Gravity.CENTER;

        addView(mViewDelivery, maxLp);
    }

    /**
     * bringToFront moves the frame to the end of the child list; GONE on the controller view means
     * only the overlay takes space.
     */
    public void showWait() {
        mWaitStuff.bringToFront();
        mWaitStuff.setVisibility(View.VISIBLE);
        mViewDelivery.setVisibility(View.GONE);
    }

    public void hideWait() {
        mWaitStuff.setVisibility(View.GONE);
        mViewDelivery.setVisibility(View.VISIBLE);
    }

    /**
     * The cart is copied here, before submitting, so the background task works on a snapshot
     * rather than the live cart.
     */
    public void update() {
        ModelHelper.checkThread();
        // FIXME the samecart logic is _goofedUp_ , take CWMCart instead
        final Cart copy = new Cart(mController.getCEWE().getModule(CWMCart.class).getCartmanager().getCart());
        // After shutdown nothing is submitted and the wait overlay is not shown.
        if (mExecutor.isShutdown()) {
            LoggerFactory.getLogger(getClass()).warn("cannot update, already shutdown");
            return;
        }
        showWait();
        mExecutor.submit(new Callable<ModelShoppingCart>() {
            @Override
            public ModelShoppingCart call() throws Exception {
                return ModelHelper.createModel(copy, mController, mCartManager, mWorkspace);
            }
        }).addCallback(new PostFutureCallback<ModelShoppingCart>() {

            @Override
            protected void onCancelled(ModelShoppingCart cart) {
                super.onCancelled(cart);
            }

            @Override
            protected void onCompleted(final ModelShoppingCart result) {
                // The result is handed back to the default handler, so the view work below runs on
                // that handler's thread rather than on the executor.
                HandlerFactory.getInstance().getDefaultHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // If recommendations changed the model, the whole load repeats with a
                        // fresh cart snapshot; only an uncorrected model goes on to
                        // refreshDeliveryView, and the overlay stays visible across those rounds.
                        if (ModelHelper.correctModelWithRecommendations(result, mController)) {
                            update();
                        } else {
                            refreshDeliveryView(result);
                        }
                    }
                });
            }

            @Override
            protected void onFailed(final Throwable t) {
                HandlerFactory.getInstance().getDefaultHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        LoggerFactory.getLogger(getClass()).error("failed in uis_chooseDelivery", t);
                        // The first action retries update(); the second reports onError to the
                        // listener.
                        DefaultFutureManager.showExceptionDialog(mController, t, new Runnable() {
                            @Override
                            public void run() {
                                update();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    mListener.onError();
                                }
                            }
                        }, null);
                    }
                });
            }
        });
    }

    /**
     * Create models of the cart for all available {@link DeliveryType}'s.
     * 
     * @param aModelShoppingCart
     * @return a map of {@link DeliveryType} - {@link ModelCart}. Delivery types not supported by the articles are left out.
     */
    public Map<DeliveryType, ModelCart> createAllAvailableModels(ModelShoppingCart aModelShoppingCart) throws Exception {
        // A TreeMap keyed by an enum keeps delivery types in declaration order, whatever order the
        // available set iterates in.
        TreeMap<DeliveryType, ModelCart> availableModelCarts = new TreeMap<DeliveryType, ModelCart>();

        CWMXTCIService cwmxtci = mController.getCEWE().getModule(CWMXTCIService.class);

        // List of all delivery types which are available at the moment:
        Set<DeliveryType> availableDeliveryTypes = aModelShoppingCart.getCartState().getAvailableDeliveryTypes();

        // Clone the CWMCart object so we have a local version to change stuff:
        final Cart copy = new Cart(mController.getCEWE().getModule(CWMCart.class).getCartmanager().getCart());
        CEWECartProperties properties = new CEWECartProperties(copy.getProperties());

        for (DeliveryType availableDeliveryType : availableDeliveryTypes) {
            // One properties wrapper over the copy's properties is reused for every type. Each
            // pass sets the type and clears the pickup point, shipment method, mobile phone and
            // user id before pricing.
            try {
                // Update changed CartProperties
                properties.setDeliveryType(availableDeliveryType);
                properties.setShipmentMethodPickupPointId(null);
                properties.setShipmentMethod(null);
                properties.setShipmentMethodMobilePhone(null);
                properties.setShipmentMethodUserId(null);

                // Create model object based on the changed properties and add it to the list
                ModelCart modelCartOfType = createModelOnline(availableDeliveryType, copy);

                // A cart state for the same copy yields the shipment methods this delivery type
                // allows; get() blocks the executor thread until it is done.
                CartState cartState = mCartManager.createState(copy, cwmxtci.getXTCI()).get();
                modelCartOfType.setAllowedShippingMethods(cartState.getAvailableShipmentMethods());

                availableModelCarts.put(availableDeliveryType, modelCartOfType);
            }
            catch (Exception e) {
                // A failure showing that the article lacks this delivery type (that message
                // anywhere in the trace, or XTCI exception code 96) only skips the type. Any other
                // exception aborts the loop and fails the whole future.
                if (Objects.traceContainsMessage(e, "does not exist for online partner")
                        || XTCIException.isException(e, 96)) {
                    Log.w(getClass(), "Delivery type: " + availableDeliveryType + " not supported by article", e);
                }
                else
                    throw e;
            }
        }

        CEWECartProperties cartProperties = new CEWECartProperties(aModelShoppingCart.getCalcCart().getProperties());
        // With no delivery types at all, a non-cancelable message is posted to the controller,
        // since this method runs on the executor thread. The empty map is still returned, and the
        // OK listener is empty.
        if (availableDeliveryTypes.size() == 0) {
            mController.post(new Runnable() {
                @Override
                public void run() {
                    de.brilaro.android.core.ui.dialogs.OnClickListener listener = new de.brilaro.android.core.ui.dialogs.OnClickListener() {
                        @Override
                        public void onClick(Dialog aDialog) {
                        }
                    };
                    Dialog d = Dlg.buildMessage(mController.getContext()).setMessage(TextRes.from(R.string.dlg_no_delivery_types))
                            .addButtonOk(listener).setCancelable(false).create();
                    d.show();
                }
            });
        }
        else if (!availableDeliveryTypes.contains(cartProperties.getDeliveryType())) {
            // If the model cart's current type is not offered, the first type in the set's
            // iteration order is written to properties built over the model's calc cart.
            Iterator<DeliveryType> iterator = availableDeliveryTypes.iterator();
            if (iterator.hasNext()) {
                cartProperties.setDeliveryType(iterator.next());
            }
        }
        return availableModelCarts;
    }

    /**
     * Prices the cart copy for one delivery type and turns the calculation into a display model;
     * calculate(...).get() blocks until pricing finishes.
     */
    private ModelCart createModelOnline(DeliveryType aDeliveryType, Cart copy) throws Exception {
        // Register a model to the view controller for a specific delivery type
        XTCIService xtci = mController.getCEWE().getModule(CWMXTCIService.class).getXTCI();
        CEWECartProperties properties = new CEWECartProperties(copy.getProperties());
        // Update changed CartProperties
        properties.setDeliveryType(aDeliveryType);

        CartOrderpartsCalculations cartCalculations = mCartManager.calculate(copy, xtci).get();

        // Create model object based on the changed properties
        UserResponse user;
        // A failed user lookup is logged, and the model is built with a null user instead of
        // failing the type.
        try {
            user = xtci.getUser();
        }
        catch (XTCIException | XTCIServiceException e) {
            user = null;
            LoggerFactory.getLogger(getClass()).error("Could not get user for photopacks");
        }
        return AbsViewShoppingCart.createModel(getContext(), mResources, mWorkspace, cartCalculations, user, false);
    }

    /**
     * Runs on the default handler after update(). A cart without orders reports onError but does
     * not stop the method, so models are still built.
     */
    private void refreshDeliveryView(final ModelShoppingCart aModelShoppingCart) {
        if (aModelShoppingCart.getCartState().getOrders().size() == 0) {
            if (mListener != null) {
                mListener.onError();
            }
        }

        if (mExecutor.isShutdown())
            return;

        showWait();

        // The interceptor, cancel task and try-again task set below decide how a failure of this
        // task is reported.
        new SilentFutureManager()
                .prepare(mExecutor.submit(new Callable<Map<DeliveryType, ModelCart>>() {
                    @Override
                    public Map<DeliveryType, ModelCart> call() throws Exception {
                        return createAllAvailableModels(aModelShoppingCart);
                    }
                })).setThrowableInterceptor(new FutureManager.FailedFutureInterceptor() {
                    @Override
                    public boolean intercept(ListenableFuture<?> aFuture, Throwable aCallBack) {
                        // A failure with an UnknownHostException anywhere in its trace does not
                        // trigger onError here; the interceptor returns false in every case.
                        if (!Objects.traceContains(aCallBack, UnknownHostException.class)) {
                            if (mListener != null) {
                                mListener.onError();
                            }
                        }

                        return false;
                    }
                }).setFutureFailedCancelTask(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onError();
                        }
                    }
                }).setFutureFailedTryAgainTask(new Runnable() {
                    @Override
                    public void run() {
                        // Retry is posted to the controller and restarts the whole load from a new
                        // cart snapshot.
                        mController.post(new Runnable() {
                            @Override
                            public void run() {
                                update();
                            }
                        });
                    }
                }).attach().addCallback(new PostFutureCallback<Map<DeliveryType, ModelCart>>() {
                    @Override
                    public void onFinished() {
                        hideWait();
                    }

                    @Override
                    protected void onCompleted(Map<DeliveryType, ModelCart> aCallBack) {
                        updateDelivery(aCallBack);
                    }

                    @Override
                    protected void onFailed(Throwable aT) {
                        Log.w(getClass(), "failed to display shoppingcart", aT);
                    }
                });
    }

    /**
     * Also the DeliveryUpdatedConsumer entry point, so a ready map can be pushed straight to the
     * controller view without rebuilding it.
     */
    @Override
    public void updateDelivery(Map<DeliveryType, ModelCart> aModels) {
        mViewDelivery.update(aModels);
    }

    /**
     * May be set at any time; events raised before that are dropped by the null checks.
     */
    public void setListener(IViewDelivery aListener) {
        mListener = aListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
