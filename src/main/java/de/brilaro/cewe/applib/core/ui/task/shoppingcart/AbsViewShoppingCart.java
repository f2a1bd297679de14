/*
 * Displays the shopping cart as a scrollable list of projects grouped by shipping group, with
 * photo pack savings, a price total and navigation buttons, and turns the cart calculation's
 * recommendations into cart changes. setModel receives a ModelShoppingCart and applies the first
 * matching recommendation, which asks the CartStateCallback to recalculate; when none applies it
 * calls refreshModelAndView. That method runs createAllAvailableModels on a single-task executor.
 * It calculates the cart once per available delivery type through createModelOnline and
 * createModel, and back on the UI thread createView rebuilds the scroll view from mCurrentModel.
 * Subclasses supply the per-project entry views and the project action callback. The background
 * calculation, the views and changeDeliveryType share state through mAllAvailableModels,
 * mCurrentModel and mCalculatedCart.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilaro.wdg.IBitmap;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.project.CWWorkspace.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.OrderRecommendation;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Recommendation;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.RecommendationType;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart.ViewExpressCheckoutShoppingCart;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.cewe.xtci.model.Photopack;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SingleTaskExecutor;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.Pair;
import de.brilaro.core.lang.RefObject;
import de.brilaro.core.log.Log;
import de.brilaro.core.text.UtilText;
import de.brilaro.projectmanager.meta.DTProjectType;
import de.brilaro.shoppingcart.ArticlePaidFromCredit;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.CostType;
import de.brilaro.shoppingcart.Order;
import de.brilaro.shoppingcart.OrderPartCalculation;
import de.brilaro.shoppingcart.OrderWithPartsCalculation;
import de.brilaro.wdg.android.AndroidBitmap;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.Id;

/**
 * Abstract base class for a shopping cart view.
 */
public abstract class AbsViewShoppingCart<UICtrl extends UIController> extends FrameLayout {

    /**
     * Selects how much text the description builders produce: NAME yields a product label, SHORT
     * only the project title, and LONG the title followed by one price line per article or addon.
     */
    private enum MODEL_DESCRIPTION_TYPE {
        SHORT, LONG, NAME
    }

    /**
     * Placeholder image, decoded once in the constructor from the global no-image drawable.
     */
    public Bitmap mNoPreview;
    /**
     * The model which holds the current order information. Is set via the {@link #setModel(ModelShoppingCart)} method
     */
    protected ModelShoppingCart mModelShoppingCart;

    /**
     * Entry views created by createView for the currently shown model; cleared and refilled on
     * each rebuild.
     */
    protected List<View> mViewProjects;

    protected ScrollView mScrollView; // main view

    protected View mWaitFadeLayer; // somehow plain and for the eye calming wait spinner stuff

    protected ViewPleaseWait mViewPleaseWait; // animated spinner overlay

    protected FutureManager mFutureManager; // used to display wait spinners in general

    /**
     * Shut down by destroy, after which refreshModelAndView returns without doing anything.
     */
    protected ListeningExecutorService mExecutor; // a single threaded executor service which executes the communication stuff for the shopping cart

    protected UICtrl mController;

    protected CWResources mResources;

    protected CWWorkspace mWorkspace;

    protected CEWECartManager mCartManager;
    /**
     * Calculated cart models keyed by delivery type, in the natural order of DeliveryType because
     * createAllAvailableModels builds a TreeMap. Null until the first calculation completes, and
     * replaced as a whole by each later one.
     */
    private Map<DeliveryType, ModelCart> mAllAvailableModels;
    private AbsUISShoppingcart.CartCalculationListener mCartCalculationListener;
    private AbsUISShoppingcart.CartNavigationListener mCartNavigationListener;
    private CartStateCallback mCartStateCallback;
    /**
     * Model currently displayed; written on the executor thread by createAllAvailableModels and on
     * the UI thread by changeDeliveryType.
     */
    private ModelCart mCurrentModel;
    /**
     * Calculation behind mCurrentModel, passed to onCartCalculated and returned by
     * getCalculatedCart.
     */
    private CartOrderpartsCalculations mCalculatedCart;
    /**
     * Total-price view created anew by each createView run; changeDeliveryType needs it to exist
     * already.
     */
    private ViewTotal mViewTotal;
    /**
     * The Detail view for a project that can be opened from the ShoppingCart with a click
     */
    private ViewProductDetails mViewProductDetails;

    /**
     * Stores the collaborators and builds the wait overlays and the scroll view, but does not add
     * them to this layout here. The controller must already have a context, because the superclass
     * constructor reads it before anything else.
     */
    public AbsViewShoppingCart(UICtrl controller,
                               CWResources resources,
                               FutureManager futureManager,
                               CWWorkspace workspace,
                               CEWECartManager cartManager,
                               AbsUISShoppingcart.CartCalculationListener cartCalculationListener,
                               AbsUISShoppingcart.CartNavigationListener cartNavigationListener) {
        super(controller.getContext());

        this.mController = controller;
        mCartCalculationListener = cartCalculationListener;
        mCartNavigationListener = cartNavigationListener;

        mNoPreview = BitmapFactory.decodeResource(mController.getContext().getResources(),
                R.drawable.global_project_no_image);

        this.mResources = resources;

        // TODO Why is this one Thread?
        mExecutor = MoreExecutors.listeningDecorator(
                new SingleTaskExecutor(new NamedThreadFactory("shoppingcart", Thread.NORM_PRIORITY)));

        mFutureManager = futureManager;
        mWorkspace = workspace;

        mViewPleaseWait = new ViewPleaseWait(getContext());
        // Consuming every touch stops the spinner overlay from passing input to the cart beneath
        // it while it is visible; the empty click listener makes it clickable as well.
        mViewPleaseWait.setOnTouchListener((view, motionEvent) -> true);
        mViewPleaseWait.setOnClickListener(view -> {
        });
        mViewProjects = new ArrayList<View>();
        mCartManager = cartManager;

        mScrollView = new ScrollView(getContext());
        mWaitFadeLayer = new View(getContext());
        mWaitFadeLayer.setOnTouchListener((view, event) -> {
            // Block touch events
            return true;
        });
        mWaitFadeLayer.setOnClickListener(view -> {
            // Block click events
        });
    }

    /**
     * Brings the fade layer and then the spinner to the front, so the spinner is drawn above the
     * fade. It also disables scrolling and tells the calculation listener that a calculation
     * started; hideWait reverses each of these steps. Both are used around the background
     * calculation and by setEnabled.
     */
    protected void showWait() {
        mWaitFadeLayer.bringToFront();
        mWaitFadeLayer.setVisibility(VISIBLE);

        mViewPleaseWait.bringToFront();
        mViewPleaseWait.setVisibility(VISIBLE);

        mScrollView.setEnabled(false);
        mCartCalculationListener.onCartCalculationStarted();
    }

    /**
     * Keeps the listener's started and finished calls balanced with showWait; onFinished calls it
     * after both success and failure.
     */
    protected void hideWait() {
        mWaitFadeLayer.setVisibility(GONE);
        mViewPleaseWait.setVisibility(GONE);
        mScrollView.setEnabled(true);
        mCartCalculationListener.onCartCalculationFinished();
    }

    /**
     * Must be set before setModel or refresh, which call several of its methods without a null
     * check.
     */
    public void setCartStateCallback(CartStateCallback callback) {
        mCartStateCallback = callback;
    }

    /**
     * Forces an update of the shopping cart view, without refetching any data.
     */
    public void refresh() {
        // Delegates to the callback with the same signal setModel sends after changing cart
        // properties; a null callback throws here.
        mCartStateCallback.onCartChangedAfterRecommendation();
    }

    /**
     * This method creates the views needed for displaying and displays them
     * <p>
     * This is internal, as it has to be called all the time it is detected that something of the
     * cart changed
     */
    private void refreshModelAndView() {
        // An empty cart skips the calculation entirely and leaves the current views as they are.
        if (mModelShoppingCart.getCartState().getOrders().size() == 0) {
            if (mCartStateCallback != null) {
                mCartStateCallback.onCartEmpty();
            }
            return;
        }

        // After destroy the executor rejects work, so the method returns before showing a wait
        // overlay that nothing would hide.
        if (mExecutor.isShutdown()) {
            return;
        }

        // The overlay stays up until onFinished, which runs whether the calculation succeeds or
        // fails.
        showWait();


        // The per-delivery-type calculation blocks on cart manager and workspace calls, so it runs
        // on the single-task executor and not on the UI thread.
        final ListenableFuture<Map<DeliveryType, ModelCart>> submit = mExecutor.submit(new Callable<Map<DeliveryType, ModelCart>>() {
            @Override
            public Map<DeliveryType, ModelCart> call() throws Exception {
                return createAllAvailableModels();
            }
        });

        mFutureManager.prepare(submit).setThrowableInterceptor(new FutureManager.FailedFutureInterceptor() {
            @Override
            public boolean intercept(ListenableFuture<?> future, Throwable throwable) {
                // A failure whose cause chain contains an UnknownHostException does not report
                // onCalculationFailed here; every other failure does.
                if (!Objects.traceContains(throwable, UnknownHostException.class)) {
                    if (mCartStateCallback != null) {
                        mCartStateCallback.onCalculationFailed();
                    }
                }
                return false;
            }
        }).setFutureFailedCancelTask(new Runnable() {
            @Override
            public void run() {
                // Cancelling after a failure reports the calculation as failed, the same signal
                // the interceptor sends.
                if (mCartStateCallback != null) {
                    mCartStateCallback.onCalculationFailed();
                }
            }
        }).setFutureFailedTryAgainTask(new Runnable() {
            @Override
            public void run() {
                // Retrying posts the recalculation request to this view's message queue instead of
                // calling the callback from the runnable's thread.
                AbsViewShoppingCart.this.post(new Runnable() {
                    @Override
                    public void run() {
                        mCartStateCallback.onCartChangedAfterRecommendation();
                    }
                });
            }
        }).attach().addCallback(new PostFutureCallback<Map<DeliveryType, ModelCart>>() {

            @Override
            public void onFinished() {
                hideWait();
            }

            @Override
            protected void onCompleted(Map<DeliveryType, ModelCart> allAvailableModels) {

                // Old entries are cleared before the new map is stored. When no current model was
                // chosen, for example because every delivery type was skipped, the scroll view is
                // left empty.
                clearViews();
                mScrollView.removeAllViews();

                mAllAvailableModels = allAvailableModels;
                if (mCurrentModel == null) {
                    return;
                }
                // createView reads mAllAvailableModels to pick the total, so the map must be
                // stored first.
                mScrollView.addView(createView(mCurrentModel));

                if (mCartStateCallback != null) {
                    mCartStateCallback.onCartCalculated(mCurrentModel.getCalculatedCart());
                }
            }

            @Override
            protected void onFailed(Throwable throwable) {
                // Failures are only logged here; the interceptor and the failure tasks above do
                // the reporting to the callback.
                Log.w(getClass(), "failed to display shoppingcart", throwable);
            }
        });
    }

    /**
     * The base class must clear its listing views (in case of the listview just unset the adapter, in
     * other cases create layouts and add them)
     */
    protected abstract void clearViews();

    /**
     * Builds the view for one project. createView always passes true for isSelected, then replaces
     * the view's background and click listener.
     */
    protected abstract View createEntry(ModelProject model,
                                        boolean isSelected);

    /**
     * Posted so the scroll runs after pending layout, when the height of the new content is known.
     */
    public void scrollToBottom() {
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(FOCUS_DOWN);
            }
        });
    }

    /**
     * In this view items from {@link #createEntry(ModelProject, boolean)}
     * will be created and added as subViews!
     */
    private View createView(final ModelCart cart) {
        // Builds the cart layout from top to bottom: project entries and used photo packs grouped
        // by shipping group, then the total and the bottom buttons. Shipping groups appear in the
        // order they first occur among the sorted projects, and a project or pack whose shipping
        // group is null or matches no group is not shown. Example: sorted projects with groups A,
        // B, A produce an A section holding projects 1 and 3, then a B section holding project 2.
        mViewProjects.clear();

        LinearLayout rootView = new LinearLayout(getContext());
        rootView.setOrientation(LinearLayout.VERTICAL);
        // Getting all the shippingGroups from the Cart
        final List<String> shippingGroups = new ArrayList<>();
        int margin = UIProperties.GetMargin();

        final List<ModelProject> modelProjects = cart.getProjects();
        // Sorts the cart model's own list in place by project id. A null project or id compares as
        // equal to everything, which gives such entries no fixed position.
        Collections.sort(modelProjects, (lhs, rhs) -> {
            if (lhs == null || lhs.getProjectId() == null) return 0;
            if (rhs == null || rhs.getProjectId() == null) return 0;
            return lhs.getProjectId().compareTo(rhs.getProjectId());
        });
        for (int i = 0; i < modelProjects.size(); i++) {
            String shippingGroup = modelProjects.get(i).getShippingGroup();
            if (shippingGroup != null && !shippingGroups.contains(shippingGroup)) {
                shippingGroups.add(shippingGroup);
            }
        }
        LinearLayout allShippingLayouts = new LinearLayout(getContext());
        allShippingLayouts.setOrientation(LinearLayout.VERTICAL);
        for (int groups = 0; groups < shippingGroups.size(); groups++) {
            final String shippingGroup = shippingGroups.get(groups);

            LinearLayout shippingGroupView = new LinearLayout(mController.getContext());
            shippingGroupView.setOrientation(LinearLayout.VERTICAL);

            for (int i = 0; i < modelProjects.size(); i++) {
                {
                    final ModelProject project = modelProjects.get(i);
                    if (shippingGroup.equals(project.getShippingGroup())) {

                        // If a detail view is open for this project, it receives the freshly
                        // calculated model so it shows the new values.
                        if (mViewProductDetails != null) {
                            if (project.getProjectId().equals(mViewProductDetails.getProjectId())) {
                                try {
                                    mViewProductDetails.setModelProject(project);
                                } catch (InterruptedException e) {
                                    LoggerFactory.getLogger(getClass()).error("Error while setting model", e);
                                }
                            }
                        }
                        View projectView = createEntry(project, true);
                        projectView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.button_project_in_cart_background));
                        // Each click creates a new detail view and shows it in a fullscreen
                        // dialog. The RefObject lets the view's close hook and the back button
                        // reach the dialog, which is created only afterwards.
                        projectView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final RefObject<Dialog> rDialog = new RefObject<>();
                                mViewProductDetails = new ViewProductDetails(mController, mController.getCEWE().getModule(AbsCWMWorkspace.class)
                                        .getServiceWorkspace(), mController.getCEWE().getModule(CWMAnalytics.class)
                                        .getAnalytics(), null,
                                        getProjectActionCallback(), AbsViewShoppingCart.this) {

                                    @Override
                                    public void parentCloseView() {
                                        // Closing from inside the detail view dismisses the dialog
                                        // and clears the field, so later rebuilds stop pushing
                                        // models into it.
                                        rDialog.get().dismiss();
                                        mViewProductDetails = null;
                                    }

                                    @Override
                                    void onClickShipmentPriceDisclaimer(View v) {
                                        showShippingCostsDialog(modelProjects, 16.0f);
                                    }
                                };
                                try {
                                    mViewProductDetails.setModelProject(project);
                                } catch (InterruptedException e) {
                                    LoggerFactory.getLogger(getClass()).error("Error while setting model", e);
                                }
                                String title = getContext().getResources().getString(R.string.product_options_detail_title);
                                rDialog.set(UtilDialog.createFullscreen(mController, mViewProductDetails, title).setCancelButtonVisible(true).setBackButtonListener(dialog -> {
                                    // The dismissal is posted through the controller's postIn with
                                    // a short delay, not done inside the listener.
                                    mController.postIn(10, () -> {
                                        rDialog.get().dismiss();
                                    });

                                }).create());
                                rDialog.get().show();
                            }

                        });

                        shippingGroupView.addView(projectView,
                                createListParams(ViewExpressCheckoutShoppingCart.MARGIN.SMALL));
                        mViewProjects.add(projectView);
                    }
                }
            }

            List<ModelPhotopack> photopackModels = cart.getPhotopackModels();
            if (photopackModels != null && photopackModels.size() > 0) {
                for (ModelPhotopack pack : photopackModels) {
                    // Only packs with used units that belong to this shipping group get a row.
                    if (pack.getUsedUnitsOfPhotopack() > 0 && shippingGroup.equals(pack.getShippingGroup())) {
                        // Example: with 10 units before ordering and 3 used, the row shows a count
                        // of 3 with a multiplication sign, a remaining figure of 7 out of 10, and
                        // the saved money with a leading minus.
                        String count = "" + pack.getUsedUnitsOfPhotopack() + "\u00D7";
                        String title = getContext().getString(R.string.product_pack_short, pack.getArtName(), "" + Math.max(0, pack.getAmountBeforeOrdering() - pack.getUsedUnitsOfPhotopack()), "" + pack.getAmountBeforeOrdering());
                        String price = "-" + Formatter.formatMoney(getContext(), pack.getSavedMoney());

                        RelativeLayout titleView = new RelativeLayout(mController.getContext());
                        titleView.setBackgroundColor(getContext().getResources().getColor(R.color.light_background));

                        // Number of photos
                        TextView countLabel = new TextView(mController.getContext());
                        // The count label needs an id so the title label can be placed to its
                        // right.
                        countLabel.setId(123455);
                        countLabel.setText(count);
                        countLabel.setTextColor(Color.DKGRAY);
                        countLabel.setTextSize(16.0f);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        params.setMargins(margin, margin, 0, margin);
                        titleView.addView(countLabel, params);

                        // Text
                        TextView titleLabel = new TextView(mController.getContext());
                        titleLabel.setText(title);
                        titleLabel.setTextColor(Color.DKGRAY);
                        titleLabel.setTextSize(16);
                        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params2.addRule(RelativeLayout.RIGHT_OF, countLabel.getId());
                        params2.setMargins(UIProperties.GetPadding(), margin, margin, margin);
                        titleView.addView(titleLabel, params2);

                        // Price
                        TextView priceLabel = new TextView(getContext());
                        priceLabel.setId(1234);
                        priceLabel.setSingleLine(true);
                        priceLabel.setSelected(true);
                        priceLabel.setText(price);
                        priceLabel.setTextColor(Color.DKGRAY);
                        priceLabel.setTextSize(16);
                        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        params3.setMargins(0, margin, margin, margin);
                        titleView.addView(priceLabel, params3);

                        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lparams.bottomMargin = margin;

                        shippingGroupView.addView(titleView, createListParams(ViewExpressCheckoutShoppingCart.MARGIN.SMALL));
                    }
                }

            }
            allShippingLayouts.addView(shippingGroupView);
        }

        rootView.addView(allShippingLayouts, createListParams(ViewExpressCheckoutShoppingCart.MARGIN.NONE));


        ModelCart bestModel = null;

        // Picks the model with the lowest shipping cost over all delivery types; on equal cost the
        // earlier model in TreeMap order is kept. Example: costs of 495 for one type and 0 for
        // another select the second. The total therefore shows this cheapest model, which can
        // differ from mCurrentModel.
        if (mAllAvailableModels != null && !mAllAvailableModels.isEmpty()) {
            for (ModelCart modelCart : mAllAvailableModels.values()) {
                if (bestModel == null ||
                        ViewTotal.getLowestShippingCostOfCart(mResources, bestModel).getValue() >
                                ViewTotal.getLowestShippingCostOfCart(mResources, modelCart).longValue()) {
                    bestModel = modelCart;
                }
            }
        } else {
            // Without calculated models the total falls back to the displayed model, and it stays
            // without a model when that is null too.
            bestModel = mCurrentModel;
        }
        final ModelCart finalBestModel = bestModel;

        mViewTotal = new ViewTotal(mController, new ViewTotal.Callbacks() {
            @Override
            public void onClickShippingCosts(ViewTotal view) {
                showShippingCostsDialog(modelProjects, 16.0f);
            }
        }, 12.0f, 16.0f);

        if (finalBestModel != null) {
            mViewTotal.setModel(mResources, finalBestModel);
        }
        rootView.addView(mViewTotal);

        // Both buttons only forward to the navigation listener; no cart state changes here.
        ViewShoppingCartBottomButtons buttonsView = new ViewShoppingCartBottomButtons(mController, 16.0f);
        buttonsView.setAddProductViewClickListener(view -> mCartNavigationListener.onAddProduct());

        buttonsView.setBtnToCheckoutListener(view -> mCartNavigationListener.onGoToCheckout());

        rootView.addView(buttonsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return rootView;
    }

    /**
     * Does nothing until a calculation has produced models. The dialog lists shipping costs for
     * all delivery types, and auto-dismiss is off, so back and next each dismiss it through a
     * delayed post.
     */
    private void showShippingCostsDialog(List<ModelProject> modelProjects, float margin) {
        if (mAllAvailableModels != null && !mAllAvailableModels.isEmpty()) {
            ViewShippingCosts viewShipping = new ViewShippingCosts(getContext(), mResources,
                    mAllAvailableModels,
                    modelProjects,
                    margin);
            String title = getResources().getString(R.string.libcewe1_priceview_title_delivery);

            FullscreenDialogBuilder dialog = UtilDialog.createOptionalFullscreenWrapped(mController, viewShipping, title, 0.8f,
                    DialogBuilderContent.SizeSpecDlg.contentMaxWidth(UIProperties.dipToPix(500f)));

            dialog.setBackButtonListener(d -> {
                mController.postIn(10, () -> {
                    d.dismiss();
                });
            });
            dialog.setNextButtonListener(d -> {
                mController.postIn(10, () -> {
                    d.dismiss();
                });
            });
            dialog.setAutoDismiss(false);
            dialog.setCancelButtonVisible(false);

            dialog.create().show();
        }
    }

    /**
     * Maps a spacing choice to a bottom margin: NONE gives 0, SMALL gives 1 dip in pixels, and any
     * other value gives UIProperties' minimum margin.
     */
    private LinearLayout.LayoutParams createListParams(ViewExpressCheckoutShoppingCart.MARGIN space) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (space == ViewExpressCheckoutShoppingCart.MARGIN.NONE) {
            params.setMargins(0, 0, 0, 0);
        } else if (space == ViewExpressCheckoutShoppingCart.MARGIN.SMALL) {
            params.setMargins(0, 0, 0, UIProperties.dipToPix(1.0f));
        } else { //standard
            params.setMargins(0, 0, 0, UIProperties.GetMarginMin());
        }

        return params;
    }

    /**
     * Returns the live map from the last completed calculation, or null before one has finished.
     */
    public Map<DeliveryType, ModelCart> getAllAvailableModels() {
        return mAllAvailableModels;
    }

    /**
     * Runs on the executor thread. For each delivery type the cart state offers, it sets that type
     * on the properties of a Cart built from the cart manager's cart, calculates a model, and
     * attaches the shipment methods that the resulting state allows. It then picks the current
     * model and posts onCartCalculated to the UI thread.
     */
    public Map<DeliveryType, ModelCart> createAllAvailableModels() throws Exception {

        final Map<DeliveryType, ModelCart> allModels = new TreeMap<>();

        CWMXTCIService cwmxtciService = mController.getCEWE().getModule(CWMXTCIService.class);
        Set<DeliveryType> availableDelivieryTypes = mModelShoppingCart.getCartState().getAvailableDeliveryTypes();

        Cart cart = new Cart(mController.getCEWE().getModule(CWMCart.class).getCartmanager().getCart());
        CEWECartProperties properties = new CEWECartProperties(cart.getProperties());


        Iterator<DeliveryType> it = availableDelivieryTypes.iterator();
        while (it.hasNext()) {
            DeliveryType type = it.next();
            try {
                // Each iteration resets shipment method, pickup point, phone, user id and coupon
                // before calculating, so settings from one type are not carried into the next.
                properties.setDeliveryType(type);
                properties.setShipmentMethodPickupPointId(null);
                properties.setShipmentMethod(null);
                properties.setShipmentMethodMobilePhone(null);
                properties.setShipmentMethodUserId(null);
                properties.setCouponData(null);
                ModelCart modelCart = createModelOnline(type, cart);
                // Builds a cart state for the same cart to get the shipment methods allowed under
                // this delivery type; get() blocks until it is ready.
                CartState state = mCartManager.createState(cart, cwmxtciService.getXTCI()).get();
                modelCart.setAllowedShippingMethods(state.getAvailableShipmentMethods());
                allModels.put(type, modelCart);
            } catch (Exception e) {
                // A delivery type that the articles do not support is logged and skipped. Any
                // other error aborts the whole calculation and fails the future in
                // refreshModelAndView.
                if (Objects.traceContainsMessage(e, "does not exist for online partner") || XTCIException.isException(e, 96)) {
                    Log.w(getClass(), "Delivery type: " + type + " not supported by article", e);
                } else {
                    throw e;
                }
            }
        }
        // The stored delivery type is read from the previous calculation's properties, not from
        // the loop above.
        CEWECartProperties prop = new CEWECartProperties(mModelShoppingCart.getCalcCart().getProperties());
        final ModelCart model;
        CartOrderpartsCalculations calculatedCartInternal;

        // With no delivery types at all, only a dialog is shown; mCurrentModel keeps its previous
        // value and the empty map is returned.
        if (availableDelivieryTypes.size() == 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    Dlg.buildMessage(mController.getContext()).setMessage(TextRes.from(R.string.dlg_no_delivery_types)).addButtonOk(new de.brilaro.android.core.ui.dialogs.OnClickListener() {
                        @Override
                        public void onClick(final Dialog dialog) {
                        }
                    }).setCancelable(false).create().show();
                }
            });
        } else {
            // If no model was calculated for the stored delivery type, the first calculated type
            // in the TreeMap order is used and written back to the calculation properties.
            if (!allModels.containsKey(prop.getDeliveryType())) {
                if (allModels.keySet().iterator().hasNext()) {
                    DeliveryType type = allModels.keySet().iterator().next();
                    model = allModels.get(type);
                    calculatedCartInternal = model.getCalculatedCart();
                    prop.setDeliveryType(type);
                } else {
                    // When every type was skipped the map is empty, so the model and calculation
                    // both become null and onCompleted leaves the list empty.
                    model = null;
                    calculatedCartInternal = null;
                }
            } else {
                model = allModels.get(prop.getDeliveryType());
                calculatedCartInternal = model.getCalculatedCart();
            }

            // These fields are written on the executor thread and read later on the UI thread in
            // onCompleted and createView.
            mCurrentModel = model;
            mCalculatedCart = calculatedCartInternal;
            // Posted so the callback runs on the UI thread; it reads mCalculatedCart at the moment
            // it runs.
            post(new Runnable() {
                @Override
                public void run() {
                    if (mCartStateCallback != null) {
                        mCartStateCallback.onCartCalculated(mCalculatedCart);
                    }
                }
            });
        }
        return allModels;
    }

    /**
     * Switches between already calculated models without recalculating. deliveryType must be a key
     * of mAllAvailableModels and createView must have run, because the model, mViewTotal and the
     * callback are used without null checks.
     */
    public void changeDeliveryType(DeliveryType deliveryType) {
        ModelCart mc = mAllAvailableModels.get(deliveryType);
        mCurrentModel = mc;
        mCalculatedCart = mCurrentModel.getCalculatedCart();
        mViewTotal.setModel(mResources, mc);
        mCartStateCallback.onCartChangedAfterRecommendation();
    }

    /**
     * Sets the delivery type, has the cart manager calculate the cart and waits for the result,
     * then fetches the user so photo pack balances can be shown. A failed user lookup is logged
     * and yields a model without photo packs; a failed calculation propagates.
     */
    private ModelCart createModelOnline(DeliveryType deliveryType, Cart cart) throws Exception {
        CWMXTCIService cwmxtciService = mController.getCEWE().getModule(CWMXTCIService.class);
        XTCIService service = cwmxtciService.getXTCI();
        CEWECartProperties props = new CEWECartProperties(cart.getProperties());
        props.setDeliveryType(deliveryType);
        // get() blocks this executor thread until the calculation finishes.
        CartOrderpartsCalculations calculatedCart = mCartManager.calculate(cart, service).get();
        UserResponse response;
        try {
            response = service.getUser();
        } catch (XTCIException e) {
            LoggerFactory.getLogger(getClass()).error("Could not get user for photopacks");
            response = null;
        } catch (XTCIServiceException e) {
            LoggerFactory.getLogger(getClass()).error("Could not get user for photopacks");
            response = null;
        }
        return createModel(getContext(), mResources, mWorkspace, calculatedCart, response, false);
    }


    /**
     * Blocks until the workspace index is available, then looks up the data object for the content
     * id in it.
     */
    @Nullable
    public static DTO getDTOForProject(CWWorkspace workspace, String contentId) {
        final DataSource ds = workspace.getIndexAsync().await().assertOk().get();
        final Result<DTO, std.datasource.DSErr> projectResult = DS.get(ds, Id.create(ds.getId(), contentId)).assertOk();
        return projectResult.get();
    }

    /**
     * Turns one cart calculation into a ModelCart: totals and coupon refund from its costs, one
     * ModelPhotopack per photo pack the user holds, and one ModelProject per order with preview,
     * title, type-specific description and price. isExpress only selects SHORT instead of LONG
     * descriptions.
     */
    public static ModelCart createModel(Context context, CWResources resources, CWWorkspace workspace, CartOrderpartsCalculations calculatedCart, UserResponse userResponse, boolean isExpress) throws Exception {
        // The delivery type is read back from the calculated cart's properties, so it reflects the
        // type set before the calculation.
        DeliveryType deliveryType = new CEWECartProperties(calculatedCart.getProperties()).getDeliveryType();

        ModelCart model = new ModelCart();
        model.setTotal(calculatedCart.getCost(CostType.TOTAL).getGross());
        model.setDeliveryType(deliveryType);
        model.setCalculatedCart(calculatedCart);
        model.setTotalCouponRefund(calculatedCart.getCost(CostType.REFUND_COUPON).getGross());
        model.setPhotopackModels(new ArrayList<ModelPhotopack>());
        Map<Integer, ModelPhotopack> idToPackMap = new HashMap<>();
        // Without a user response, or without photo packs in it, the pack list stays empty and
        // nothing is credited.
        if (userResponse != null && userResponse.getContent() != null && userResponse.getContent().getPhotopacks() != null) {
            for (Photopack pp : userResponse.getContent().getPhotopacks().getPhotopacks()) {
                ModelPhotopack ppModel = new ModelPhotopack();
                ppModel.setArtId(pp.getArtId());
                ppModel.setAmountBeforeOrdering(pp.getResidualAmount());
                ppModel.setUsedUnitsOfPhotopack(0);
                model.getPhotopackModels().add(ppModel);
                idToPackMap.put(pp.getArtId(), ppModel);
            }
        }
        for (final OrderWithPartsCalculation order : calculatedCart.getOrders()) {

            // Records the undiscounted single price for each credited article that matches a held
            // pack: the recorded normal price when it is non-zero, otherwise the article's base
            // price.
            if (order.getArticlesPaidFromCredits().size() > 0) {
                for (ArticlePaidFromCredit paid : order.getArticlesPaidFromCredits()) {
                    ModelPhotopack pack = idToPackMap.get(paid.getArticleId());
                    if (pack != null) {
                        if (paid.getNormalPrice() != 0) {
                            pack.setNormalSinglePrice(Money.moneyOf(resources.getArticleProvider().getCurrency(), paid.getNormalPrice()));
                        } else {
                            pack.setNormalSinglePrice(resources.getArticleProvider().getArticleBasePrice(paid.getArticleId()));
                        }
                    }

                }

            }

            final ModelProject project = new ModelProject();
            project.setProjectId(order.getContentId());
            project.setProjectSummary(getDTOForProject(workspace, order.getContentId()));
            project.setShippingGroup(calculatedCart.getShippingGroupOfContent(order.getContentId()));

            // Any failure to load the preview is only logged, and the project then has no preview.
            try {
                Result<? extends CWProject, std.datasource.DSErr> projectResult = workspace.load(project.getProjectId());
                if (projectResult.isOk()) {
                    Result<IBitmap, com.brilaro.wdg.DecErr> previewResult = projectResult.get().loadExtraImage(CWProject.EXTRA_IMAGE_TEASER_ID);
                    if (previewResult.isOk()) {
                        project.setPreview(AndroidBitmap.createAndroidBitmap(previewResult.get()).unwrap());
                    } else {
                        LoggerFactory.getLogger(AbsViewShoppingCart.class).warn("not able to load preview for " + project.getProjectId());
                    }
                } else {
                    LoggerFactory.getLogger(AbsViewShoppingCart.class).warn("not able to load preview for " + project.getProjectId());
                }
            } catch (Exception e) {
                LoggerFactory.getLogger(AbsViewShoppingCart.class).warn("not able to load preview for " + project.getProjectId(), e);
            }

            DTO dto = getDTOForProject(workspace, project.getProjectId());
            String title = null;

            // The title falls back to the unnamed-project string when the project has no data
            // object, or its display name is missing or blank.
            if (dto == null) {
                title = context.getString(R.string.as_title_project_unnamed);
            } else {
                Result<String, std.datasource.DSErr> titleR = dto.get(DTDisplayName.class);
                if (titleR.hasErr() || UtilText.isBlank(titleR.get())) {
                    title = context.getString(R.string.as_title_project_unnamed);
                } else {
                    title = titleR.get();
                }
            }
            project.setQuantity(order.getCount());
            project.setCartOrder(order.getOrder());

            // An unreadable project type is treated as an internal error and aborts building the
            // model.
            Result<String, std.datasource.DSErr> typeId = dto.get(DTProjectType.class);
            if (!typeId.isOk()) {
                throw new InternalError();
            }

            project.setType(PhotoworldProjectType.fromId(typeId.get())); // TODO selfmade mapping: why not DTO -> Type directly


            // Postcards are the only type with quantity changes disallowed; photobooks and
            // purebooks pass showPriceA as true; photo and creative print orders use their own
            // builders; PHOTODESK_OMS throws; any other type gets an empty description and the
            // plain title.
            switch (project.getType()) {
                case POSTCARD:
                    project.setQuantityAllowed(false);
                    project.setDescription(createDescriptionOther(context, resources, order, false, isExpress ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG, title));
                    project.setTitle(createDescriptionOther(context, resources, order, false, MODEL_DESCRIPTION_TYPE.NAME, title));
                    break;
                case PHOTOBOOK:
                case PUREBOOK:
                    project.setQuantityAllowed(true);
                    project.setDescription(createDescriptionOther(context, resources, order, true, isExpress ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG, title));
                    project.setTitle(createDescriptionOther(context, resources, order, false, MODEL_DESCRIPTION_TYPE.NAME, title));
                    break;
                case PHOTODESK_XTCI:
                    project.setQuantityAllowed(true);
                    project.setDescription(createDescriptionPhotos(context, resources, order, isExpress ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG, title));
                    project.setTitle(createDescriptionPhotos(context, resources, order, MODEL_DESCRIPTION_TYPE.NAME, title));
                    break;
                case PHOTODESK_OMS:
                    throw new InternalError();
                case MOBILECASE:
                    project.setQuantityAllowed(true);
                    project.setDescription(createDescriptionOther(context, resources, order, false, isExpress ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG, title));
                    project.setTitle(createDescriptionOther(context, resources, order, false,MODEL_DESCRIPTION_TYPE.NAME,title));
                    break;
                case CALENDAR:
                    project.setQuantityAllowed(true);
                    project.setDescription(createDescriptionOther(context, resources, order, false, isExpress ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG, title));
                    project.setTitle(createDescriptionOther(context, resources, order, false, MODEL_DESCRIPTION_TYPE.NAME,title));
                    break;
                case POSTER:
                    project.setQuantityAllowed(true);
                    project.setDescription(createDescriptionOther(context, resources, order, false, isExpress ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG, title));
                    project.setTitle(createDescriptionOther(context, resources, order, false, MODEL_DESCRIPTION_TYPE.NAME,title));
                    break;
                case PRINTCREATIVE:
                    project.setQuantityAllowed(true);
                    project.setDescription(createDescriptionPrintCreative(context, resources, order, isExpress ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG, title));
                    project.setTitle(createDescriptionPrintCreative(context, resources, order, MODEL_DESCRIPTION_TYPE.NAME, title));
                    break;
                case PHOTOSCREEN:
                    project.setQuantityAllowed(true);
                    project.setDescription(createDescriptionOther(context, resources, order, false, isExpress ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG, title));
                    project.setTitle(createDescriptionOther(context, resources, order, false, MODEL_DESCRIPTION_TYPE.NAME,title));
                    break;
                case GREETING_CARD:
                    project.setQuantityAllowed(true);
                    project.setDescription(createDescriptionOther(context, resources, order, false, isExpress ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG, title));
                    project.setTitle(createDescriptionOther(context, resources, order, false, MODEL_DESCRIPTION_TYPE.NAME,title));
                    break;
                case ADVENT_CALENDAR:
                    project.setQuantityAllowed(true);
                    project.setDescription(createDescriptionOther(context, resources, order, false, isExpress ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG, title));
                    project.setTitle(createDescriptionOther(context, resources, order, false, MODEL_DESCRIPTION_TYPE.NAME,title));
                    break;
                case WALLDECO:
                    project.setQuantityAllowed(true);
                    project.setDescription(createDescriptionOther(context, resources, order, false, isExpress ? MODEL_DESCRIPTION_TYPE.SHORT : MODEL_DESCRIPTION_TYPE.LONG, title));
                    project.setTitle(createDescriptionOther(context, resources, order, false, MODEL_DESCRIPTION_TYPE.NAME,title));
                    break;
                default:
                    project.setQuantityAllowed(true);
                    project.setDescription("");
                    project.setTitle(title);
                    break;
            }

            // Starts from a new Money holding the order's gross total, then adds the money saved
            // by packs for this order.
            Money totalPriceForPrintCosts = Money.moneyOf(order.getTotal().getGross().getCurrency(),
                    order.getTotal().getGross().getSubunit(),
                    order.getTotal().getGross().getValue());
            for (ModelPhotopack pack : model.getPhotopackModels()) {
                int artId = pack.getArtId();
                int used = 0;
                for (OrderPartCalculation part : order.getParts()) {
                    // A part counts as pack-used when its content id equals the pack's article id
                    // and its gross cost is zero.
                    if (part.getContentId().equals("" + artId)) {
                        if (part.getCost().getGross().getValue() == 0) {
                            used += part.getQuantity();
                        }
                    }
                }
                if (used > 0) {
                    String packTitle = resources.getArticleProvider().getName(artId);
                    if (pack.getArtName() == null) {
                        pack.setArtName(packTitle);
                    }
                    // max is the number of units left in the pack before this order, so savings
                    // never exceed the balance. Example: a pack with 5 units, none used yet, and 8
                    // free units in this order saves 5 times the single price and records 8 as
                    // used; a later order then finds max 0 and saves nothing more.
                    int max = Math.max(0, pack.getAmountBeforeOrdering() - pack.getUsedUnitsOfPhotopack());
                    pack.setUsedUnitsOfPhotopack(pack.getUsedUnitsOfPhotopack() + used);
                    // The pack takes the shipping group of the last project that used it, which
                    // decides the section its row appears in.
                    pack.setShippingGroup(project.getShippingGroup());
                    Money m = pack.getNormalSinglePrice().mul(Math.min(used, max));
                    pack.setSavedMoney(pack.getSavedMoney().add(m));
                    totalPriceForPrintCosts = totalPriceForPrintCosts.add(m);
                }
            }
            project.setTotalPrice(Formatter.formatMoney(context, totalPriceForPrintCosts));
            model.getProjects().add(project);
        }

        return model;
    }

    public CartOrderpartsCalculations getCalculatedCart() {
        return mCalculatedCart;
    }

    /**
     * Creates the description (or name) of a photo order.
     */
    private static String createDescriptionPhotos(Context context, CWResources resources, OrderWithPartsCalculation order, MODEL_DESCRIPTION_TYPE descriptionType, String title)
            throws EntityNotFoundException {

        // NAME returns the generic photos label and SHORT the title. LONG adds one line per
        // article with the per-copy count, the name and the single price, in the string order of
        // the article ids.
        StringBuilder description = new StringBuilder();

        if (descriptionType == MODEL_DESCRIPTION_TYPE.NAME) {
            description.append(context.getResources().getString(R.string.fotos));
            return description.toString();
        }
        description.append(title);
        if (descriptionType == MODEL_DESCRIPTION_TYPE.SHORT) {
            return description.toString();
        }
        description.append("\n");

        /* record photo information into a map keyed by articleId */
        Map<String, PhotoInfo> map = new TreeMap<>();
        for (OrderPartCalculation part : order.getParts()) {
            String articleId = part.getContentId();
            PhotoInfo info = map.get(articleId);
            if (info == null) {
                info = new PhotoInfo();
                map.put(articleId, info);
            }
            info.artId = part.getContentId();
            info.count += part.getQuantity();
            // cost accumulates quantity times gross for every part. costSingle keeps the last
            // non-zero gross price, so it stays null when every part of that article was free.
            Money cost = part.getCost().getGross().mul(part.getQuantity());
            if (info.cost == null) {
                info.cost = cost;
            } else {
                info.cost = info.cost.add(cost);
            }
            /* if the part is free this cost is 0 */
            if (part.getCost().getGross().getValue() != 0) {
                info.costSingle = part.getCost().getGross();
            }
        }

        int n = 0;
        int size = map.entrySet().size();
        for (Map.Entry<String, PhotoInfo> e : map.entrySet()) {
            Money costSingle = e.getValue().costSingle;
            // A fully free article shows its normal price from the order's credit list when it is
            // found there, otherwise a zero euro price.
            if (costSingle == null) {
                /* price is 0 when not set before... look for original price */
                costSingle = Money.moneyOf(CurrencyCode.EUR, 0L);
                if (order.getArticlesPaidFromCredits().size() > 0) {
                    for (ArticlePaidFromCredit paid : order.getArticlesPaidFromCredits()) {
                        if (e.getValue().artId.equals("" + paid.getArticleId())) {
                            if (paid.getNormalPrice() != 0) {
                                costSingle = Money.moneyOf
                                        (resources.getArticleProvider().getCurrency(), paid.getNormalPrice());
                            } else {
                                costSingle = resources.getArticleProvider().getArticleBasePrice(paid.getArticleId());
                            }
                            break;
                        }
                    }
                }

            }
            String name = resources.getArticleProvider().getName(Integer.valueOf(e.getValue().artId));
            String priceA = Formatter.formatMoney(context, costSingle, Asterisks.LEVEL_NONE);
            String priceTotal = Formatter.formatMoney(context, e.getValue().cost, Asterisks.LEVEL_NONE);
            // The count is divided by the order count with integer division: 20 photos in an order
            // of 2 copies shows 10.
            description.append(context.getString(R.string.basic_price_addon, e.getValue().count / order.getCount(), name, priceA));
            // Newlines go only between entries, so the text has no trailing newline.
            if (n < size - 1) {
                description.append("\n");
            }
            n++;
        }

        return description.toString();
    }

    /**
     * Per-article accumulator for createDescriptionPhotos: total quantity, summed cost, and the
     * non-zero single price if any part had one.
     */
    private static class PhotoInfo {
        String artId;
        int count;
        Money costSingle;
        Money cost;
    }

    /**
     * Creates the description (or name) of a creative print order.
     */
    private static String createDescriptionPrintCreative(Context context, CWResources resources, OrderWithPartsCalculation order, MODEL_DESCRIPTION_TYPE descriptionType, String title)
            throws EntityNotFoundException {

        // Same structure as createDescriptionPhotos, but each article keeps the gross price of its
        // first part while quantities are summed, and free parts get no credit lookup.
        StringBuilder description = new StringBuilder();
        if (descriptionType == MODEL_DESCRIPTION_TYPE.NAME) {
            description.append(context.getResources().getString(R.string.pl_product_creative_photos));
            return description.toString();
        }
        description.append(title);

        if (descriptionType == MODEL_DESCRIPTION_TYPE.SHORT) {
            return description.toString();
        }
        description.append("\n");

        /* record photo information into a map keyed by articleId */
        Map<String, Pair<Integer, Money>> map = new TreeMap<>();
        for (OrderPartCalculation part : order.getParts()) {
            Pair<Integer, Money> pair = map.get(part.getContentId());
            if (pair != null) {
                int v = pair.getFirst() + part.getQuantity();
                map.put(part.getContentId(), new Pair<>(v, pair.getSecond()));
            } else {
                map.put(part.getContentId(), new Pair<>(part.getQuantity(), part.getCost().getGross()));
            }
        }

        int n = 0;
        int size = map.keySet().size(); /* why not map.size()?*/
        for (String key : map.keySet()) {
            // Keys are parsed as integers, so a non-numeric content id throws
            // NumberFormatException.
            int articleId = Integer.parseInt(key);
            String name = resources.getArticleProvider().getName(articleId);
            Pair<Integer, Money> pair = map.get(key);
            description.append(context.getResources().getString(R.string.basic_price_addon, pair.getFirst() / order.getCount(), name, Formatter.formatMoney(context, pair.getSecond(), Asterisks.LEVEL_NONE)));
            if (n < size - 1) {
                description.append("\n");
            }
            n++;
        }

        return description.toString();
    }

    /* describes all other products: short form is the title (or article name), long form lists article and addon prices */
    private static String createDescriptionOther(Context context,
                                                 CWResources resources,
                                                 OrderWithPartsCalculation order,
                                                 boolean showPriceA,
                                                 MODEL_DESCRIPTION_TYPE descriptionType,
                                                 String title)
            throws EntityNotFoundException {
        StringBuilder description = new StringBuilder();

        // returnShort is false only for a LONG description of an order whose part count is other
        // than one, and then each part adds lines. In every other case the first part is validated
        // and the name or title is returned at once. An order with no parts yields an empty
        // string.
        boolean returnShort = order.getParts().size() != 1 && descriptionType == MODEL_DESCRIPTION_TYPE.LONG ? false : true;
        for (OrderPartCalculation part : order.getParts()) {
            int articleId = Integer.parseInt(part.getContentId());
            String name = resources.getArticleProvider().getName(articleId);

            boolean isArticle = resources.getArticleProvider().hasArticle(articleId);
            boolean isAddon = resources.getArticleProvider().hasAddon(articleId);

            /* check article */
            if (!isAddon && !isArticle) {
                // Every part must be either an article or an addon, never both; otherwise an
                // InternalError aborts building the whole model.
                throw new InternalError("you have to check and repair using cartmanager.scrubForCalculation");
            }
            if (isArticle && isAddon) {
                throw new InternalError(articleId + " is article AND addon at the same time");
            }

            if (returnShort) {
                if (descriptionType == MODEL_DESCRIPTION_TYPE.NAME) {
                    description.append(name);
                } else {
                    description.append(title);
                }
                return description.toString();
            }

            // Articles add the title and a base-price line, using the per-amount form when
            // showPriceA is set; addons add a line with quantity, name and price. Each line ends
            // with a newline, unlike in the photo builders.
            if (isArticle) {
                description.append(title);
                description.append("\n");
                /* product: amount, name, count, single price */
                Integer amountInArticle = null;
                if (showPriceA) {
                    amountInArticle = 26;
                }
                if (amountInArticle != null) {
                    description.append(context.getResources().getString(R.string.basic_price_for, amountInArticle, Formatter.formatMoney(context, part.getCost().getGross(), Asterisks.LEVEL_NONE)));
                    description.append("\n");
                } else {
                    description.append(context.getResources().getString(R.string.basic_price_a, Formatter.formatMoney(context, part.getCost().getGross(), Asterisks.LEVEL_NONE)));
                    description.append("\n");
                }
            } else {

                description.append(context.getResources().getString(R.string.basic_price_addon, part.getQuantity(), name, Formatter.formatMoney(context, part.getCost().getGross(), Asterisks.LEVEL_NONE)));
                description.append("\n");
            }
        }
        return description.toString();
    }

    /**
     * Stops the executor, so later refreshModelAndView calls return at once.
     */
    public void destroy() {
        mExecutor.shutdown();
    }

    /**
     * The model is the representation of the currently shown products and their prices and delivery types
     */
    public void setModel(ModelShoppingCart modelShoppingCart) {
        // Applies at most one recommendation from the new cart state per call, in this priority:
        // shipping method reset, delivery type change, expired or unavailable coupon, other coupon
        // removals, article removal. Each handled case changes the cart or its properties and asks
        // the callback to recalculate instead of drawing, so the views are rebuilt only when none
        // applies. The model must be non-null because its recommendations are read right away.
        mModelShoppingCart = modelShoppingCart;
        if (mModelShoppingCart != null) {
            LoggerFactory.getLogger(AbsViewShoppingCart.class).debug("cartState is {}", mModelShoppingCart.getCartState());
        }
        recommendations();
        if (recommends(RecommendationType.SET_SHIPPING_METHOD_TO_STANDARD_DELIVERY) || recommends(RecommendationType.SET_SHIPPING_METHOD) || recommends(RecommendationType.REMOVE_SHIPPING_METHOD)) {
            /* Immediately set local variable shipping method to null*/
            mController.getCEWE().getModule(CWMCart.class).getProperties().setShipmentMethod(null);
            mController.getCEWE().getModule(CWMCart.class).getProperties().setShipmentMethodUserId(null);
            mController.getCEWE().getModule(CWMCart.class).getProperties().setShipmentMethodMobilePhone(null);
            mController.getCEWE().getModule(CWMCart.class).getProperties().setShipmentMethodPickupPointId(null);

            // Returning skips refreshModelAndView; the recalculation started by the callback is
            // what brings a new model.
            mCartStateCallback.onCartChangedAfterRecommendation();
            return;
        } else if (recommends(RecommendationType.SET_DELIVERY_TO_MAIL)) {
            mController.getCEWE().getModule(CWMCart.class).getProperties().setDeliveryType(DeliveryType.MAIL_ORDER);
            mCartStateCallback.onCartChangedAfterRecommendation();
            return;
        } else if (recommends(RecommendationType.SET_DELIVERY_TO_POS)) {
            mController.getCEWE().getModule(CWMCart.class).getProperties().setDeliveryType(DeliveryType.POINT_OF_SALES);
            mCartStateCallback.onCartChangedAfterRecommendation();
            return;
        }
        /* SET_POINT_OF_SALES_LOCATION: nothing here yet */
        recommends(RecommendationType.SET_POINT_OF_SALES_LOCATION);
        if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_EXPIRED)) {
            /* coupon expired */
            CouponData data = mController.getCEWE().getModule(CWMCart.class).getProperties().getCouponData();
            // The campaign code from the current coupon data goes into the message before the
            // coupon is cleared.
            DialogBuilderFactory.showMessageDialog(getContext(),
                    null,
                    TextRes.from(getResources().getString(R.string.error_couponexpired, data.getCampaign().getCode())))
                    .show();

            mController.getCEWE().getModule(CWMCart.class).getProperties().setCouponData(null);
            mCartStateCallback.onCartChangedAfterRecommendation();
            return;
        } else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_UNAVAILIABLE)) {
            /* coupon not available so remove */
            CouponData data = mController.getCEWE().getModule(CWMCart.class).getProperties().getCouponData();
            DialogBuilderFactory.showMessageDialog(getContext(),
                    null,
                    TextRes.from(getResources().getString(R.string.error_couponnotavailable, data.getCampaign().getCode())))
                    .show();

            mController.getCEWE().getModule(CWMCart.class).getProperties().setCouponData(null);
            mCartStateCallback.onCartChangedAfterRecommendation();
            return;
        } else if (recommendsStartsWith("REMOVE_COUPON")) {
            /* another Reason, coupon is removed */
            TextRes errorMsg = null;
            // Checked after the two specific coupon cases, so this branch covers every other
            // recommendation whose name starts with REMOVE_COUPON. The first matching type chooses
            // the message, and a type not listed here leaves errorMsg null.
            if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_CUSTOMERS_WITH_CARD)) {
                errorMsg = TextRes.from(R.string.libcewe_error_xtci_66);
            } else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_CLIENT)) {
                errorMsg = TextRes.from(R.string.libcewe_error_xtci_67);
            } else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_AVAILABLE)) {
                errorMsg = TextRes.from(R.string.libcewe_error_xtci_70);
            } else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NEEDS_MINIMUM_QUANTITY)) {
                errorMsg = TextRes.from(R.string.libcewe_error_xtci_71);
            } else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ALREADY_EXPIRED)) {
                errorMsg = TextRes.from(R.string.libcewe_error_xtci_72);
            } else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NEEDS_MINIMUM_VALUE)) {
                errorMsg = TextRes.from(R.string.libcewe_error_xtci_73);
            } else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_ARTICLES)) {
                errorMsg = TextRes.from(R.string.libcewe_error_xtci_74);
            } else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_NEW_CUSTOMERS)) {
                errorMsg = TextRes.from(R.string.libcewe_error_xtci_73);
            } else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_DELIVERY_TYPE)) {
                errorMsg = TextRes.from(R.string.libcewe_error_xtci_75);
            } else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_EXISTING_CUSTOMERS)) {
                errorMsg = TextRes.from(R.string.libcewe_error_xtci_78);
            } else if (recommends(RecommendationType.REMOVE_COUPON_BECAUSE_ALREADY_CASHED)) {
                errorMsg = TextRes.from(R.string.libcewe_error_xtci_79);
            }
            DialogBuilderFactory.showMessageDialog(getContext(),
                    null,
                    errorMsg)
                    .show();

            mController.getCEWE().getModule(CWMCart.class).getProperties().setCouponData(null);
            mCartStateCallback.onCartChangedAfterRecommendation();
            return;
        } else if (recommends(RecommendationType.REMOVE_ARTICLE)) {
            /* if this is the case remove the article/s immediately*/
            List<Long> orderIdsToRemove = new ArrayList<>();
            // Collects the order ids of REMOVE_ARTICLE recommendations that carry an order; every
            // other recommendation in the set only logs a warning.
            Set<Recommendation> recommendations = mModelShoppingCart.getCartState().getRecommendations();
            Iterator<Recommendation> it = recommendations.iterator();
            while (it.hasNext()) {
                Recommendation re = it.next();
                /* Can only be true when there are no delivery types available for the given articles*/
                if (re.getRecommendationType() == RecommendationType.REMOVE_ARTICLE && re instanceof OrderRecommendation) {
                    OrderRecommendation recommendation = (OrderRecommendation) re;
                    orderIdsToRemove.add(recommendation.getOrderId());
                } else {
                    LoggerFactory.getLogger(getClass()).warn("there are no delivery types available for the given articles");
                }
            }

            String msg = getController().getResources().getString(R.string.cart_question_remove_broken_projects, toMsg(orderIdsToRemove));

            // TODO do we neeed an additional question here? Title is for title
            // TODO plus, question is not question
            DialogBuilderFactory.showYesNoDialog(getContext(),
                    null,
                    TextRes.from(msg),
                    new de.brilaro.android.core.ui.dialogs.OnClickListener() {
                        @Override
                        public void onClick(final Dialog yesDialog) {
                            yesDialog.dismiss();
                            Cart cart = mController.getCEWE().getModule(CWMCart.class).getCartmanager().getCart();

                            Iterator<Order> orderIt = cart.getOrders().iterator();
                            // When no ids were collected, the flag is true from the start and
                            // confirming removes every order; otherwise only the listed orders go.
                            // The cart is committed after each removal, and a failed commit is
                            // only logged.
                            boolean order_was_removed = orderIdsToRemove.size() == 0;
                            while (orderIt.hasNext()) {
                                Order order = orderIt.next();
                                if (orderIdsToRemove.contains(order.getId()) || order_was_removed) {
                                    orderIt.remove();
                                    try {
                                        cart.commit();
                                    } catch (IOException e) {
                                        Log.d(this.getClass(), e.getMessage());
                                    }
                                }
                            }
                            mCartStateCallback.onCartChangedAfterRecommendation();
                        }
                    },
                    new de.brilaro.android.core.ui.dialogs.OnClickListener() {
                        @Override
                        public void onClick(final Dialog dialog) {
                            dialog.dismiss();
                            // Declining leaves the cart unchanged and reports the calculation as
                            // failed.
                            mCartStateCallback.onCalculationFailed();
                        }
                    }
            ).show();
            return;
        } else if (recommends(RecommendationType.REMOVE_TRANSFER_COUPON)) {
            // Clears the orders marked for the transfer coupon and asks for recalculation, then
            // still continues to refreshModelAndView below.
            mController.getCEWE().getModule(CWMCart.class).getProperties().setOrdersApplicableForTransferCoupon(null);
            mCartStateCallback.onCartChangedAfterRecommendation();
        }

        // Reached only when no earlier branch returned.
        refreshModelAndView();
    }

    /**
     * Collects the projectnames of those orders that should be deleted and creates a message text displayed in {@link #setModel(ModelShoppingCart)}
     */
    private String toMsg(List<Long> orderIdsToRemove) {
        // Starts with a blank line, then adds one display name per line for each cart order whose
        // id is in the list, using the unnamed-project string when the name is null. Ids with no
        // matching order add nothing.
        StringBuilder msg = new StringBuilder();
        msg.append("\n\n");
        List<Order> orders = new ArrayList<>();
        Cart cart = mController.getCEWE().getModule(CWMCart.class).getCartmanager().getCart();
        Iterator<Long> ite = orderIdsToRemove.iterator();
        while (ite.hasNext()) {
            Long orderId = ite.next();
            Iterator<Order> it = cart.getOrders().iterator();
            while (it.hasNext()) {
                Order order = it.next();
                if (order.getId() == orderId) {
                    orders.add(order);
                }
            }
        }
        List<String> projectNames = new ArrayList<>();
        Iterator<Order> orderIt = orders.iterator();
        while (orderIt.hasNext()) {
            Order order = orderIt.next();
            if (orderIdsToRemove.contains(order.getId())) {
                String displayname = CEWECartManager.get(mWorkspace, order.getContentId(), DTDisplayName.class);
                if (displayname == null) {
                    projectNames.add(mController.getContext().getString(R.string.as_title_project_unnamed));
                } else {
                    projectNames.add(displayname);
                }
            }
        }
        Iterator<String> projectIt = projectNames.iterator();
        while (projectIt.hasNext()) {
            String projectName = projectIt.next();
            msg.append(projectName);
            msg.append("\n");
        }
        return msg.toString();
    }

    private boolean recommends(RecommendationType type) {
        // Exact membership test against the recommendation types of the current cart state.
        return mModelShoppingCart.getCartState().getRecommendationTypes().contains(type);
    }

    /**
     * Case-insensitive prefix match against the enum constant names; true at the first match,
     * false for an empty set.
     */
    private boolean recommendsStartsWith(String test) {
        Set<RecommendationType> types = mModelShoppingCart.getCartState().getRecommendationTypes();
        Iterator<RecommendationType> it = types.iterator();
        while (it.hasNext()) {
            RecommendationType type = it.next();
            if (type.name().toLowerCase().startsWith(test.toLowerCase())) {
                return true;
            }
        }
        return false;
    }


    private int recommendations() {
        return mModelShoppingCart.getCartState().getRecommendationTypes().size();
    }

    /* TODO You can't do this here! */
    @Override
    public void setEnabled(boolean enabled) {
        // Keeps the normal enabled state, and in addition disabling shows the wait overlay and
        // enabling hides it, each also notifying the calculation listener.
        super.setEnabled(enabled);
        if (enabled) {
            hideWait();
        } else {
            showWait();
        }
    }

    /**
     * Return the controller used for this shopping cart instance.
     */
    public UICtrl getController() {
        return mController;
    }

    protected abstract boolean canChangeQuantity();

    // Callbacks
    public abstract ProjectActionCallback getProjectActionCallback();

    /**
     * Whatever getProjectActionCallback returns at click time is handed to each new
     * ViewProductDetails.
     */
    public abstract void setProjectActionCallback(ProjectActionCallback callback);
}
