/*
 * Shows the details of one shopping-cart entry: a quantity stepper, open, add-recipient, delete
 * and duplicate options, plus a price line and a tappable price disclaimer. setModelProject stores
 * the entry, then passes its summary on. ShoppingCartOptions.setProject waits for loading and
 * fills the UI through posted runnables, which are skipped once the loading thread is interrupted.
 * A quantity click changes a local counter at once and restarts a one-second timer. When the timer
 * fires, the new quantity goes to the callback and the stepper is locked behind a wait indicator
 * until the next setProject unlocks it. Every other option cancels a pending quantity timer before
 * forwarding its action and closing the parent.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.logger.LoggerFactory;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.project.CWWorkspace.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.workspace.AdapterPageWorkspace;
import de.brilaro.cewe.applib.core.ui.task.workspace.ViewProjectDetails;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;

import java.util.concurrent.atomic.AtomicBoolean;

import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;

public abstract class ViewProductDetails extends ViewProjectDetails {
    /**
     * This is the cart entry being shown. The option actions, the quantity timer and the posted UI
     * updates all read it, so it must be set through setModelProject before any of them run.
     */
    private ModelProject mModelProject;
    private ProjectActionCallback mProjectActionCallback;
    private AbsViewShoppingCart mParent;

    public ViewProductDetails(UIController controller, ServiceProjects serviceProjects, AbsAnalyticsCewe absAnalyticsCewe, AdapterPageWorkspace.MobileWarningInfoProvider p, ProjectActionCallback projectActionCallback, AbsViewShoppingCart view)
    {
        super(controller, serviceProjects, absAnalyticsCewe, p);
        mProjectActionCallback = projectActionCallback;
        mParent = view;
    }


    public void setModelProject(ModelProject modelProject) throws InterruptedException
    {
        // The model is stored first because the UI updates that setProject posts read
        // mModelProject.
        mModelProject = modelProject;
        resetCurrent();
        setProject(modelProject.getProjectSummary());
    }

    public String getProjectId()
    {
        // Returns null until a model has been set.
        if (mModelProject == null)
            return null;
        return mModelProject.getProjectId();
    }

    @Override
    protected ShoppingCartOptions createOptions()
    {
        return new ShoppingCartOptions();
    }

    /**
     * Subclasses handle taps on the price disclaimer text below the price.
     */
    abstract void onClickShipmentPriceDisclaimer(View view);

    /**
     * Holds the cart-specific option views and the quantity stepper state. Its view fields are
     * filled by createOptions and fillTextLine3Layout, and setProject later shows, hides and fills
     * them.
     */
    class ShoppingCartOptions extends OptionsBase
    {
        private View mOptionQuantityChange;
        private View mOptionRemove;
        private View mOptionEdit;
        private View mOptionAddRecipient;
        private View mOptionDuplicate;

        private ViewProductAmount mViewAmount;
        private TextView mPriceView;
        private TextView mDisclaimerView;

        @Override
        public void setProject(final DTO summary) throws InterruptedException
        {
            // Both posted runnables share this flag. An interruption sets it in the catch block,
            // so a runnable that was already queued but has not yet run returns without touching
            // the UI.
            final AtomicBoolean cancel = new AtomicBoolean(false);
            try
            {
                isLoaded(); // wait until loaded

                post(() -> {
                    // Inside a lambda, this is the ShoppingCartOptions instance, so both runnables
                    // serialize on the options object.
                    synchronized (this)
                    {
                        if (cancel.get())
                            return;

                        setTextLine1(null);
                        setTextLine2(null);

                        // set options
                        if (mModelProject.isQuantityAllowed())
                            mOptionQuantityChange.setVisibility(View.VISIBLE);
                        else
                            mOptionQuantityChange.setVisibility(View.GONE);

                        mOptionRemove.setVisibility(View.VISIBLE);
                        mOptionEdit.setVisibility(View.VISIBLE);

                        // Postcards offer add recipient instead of duplicate, so exactly one of
                        // the two is visible.
                        if (mModelProject.getType() == PhotoworldProjectType.POSTCARD)
                        {
                            mOptionAddRecipient.setVisibility(View.VISIBLE);
                            mOptionDuplicate.setVisibility(View.GONE);
                        }
                        else
                        {
                            mOptionAddRecipient.setVisibility(View.GONE);
                            mOptionDuplicate.setVisibility(View.VISIBLE);
                        }

                    }
                });

                // The interrupt checks between steps stop the second post when the thread is
                // interrupted after the first one. The catch block then cancels the first post if
                // it is still pending.
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedException();

                // An entry with no display name, or an empty one, gets the localized "unnamed"
                // title.
                String projectName = summary.get(DTDisplayName.class, "");
                if (projectName.isEmpty())
                    projectName = getContext().getString(R.string.as_title_project_unnamed);

                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedException();

                String finalProjectName = projectName;
                post(() -> {
                    synchronized (this)
                    {
                        if (cancel.get())
                            return;
                        setTextLine1(mModelProject.getTitle());
                        setTextLine2(finalProjectName);

                        String priceDisclaimer = PriceDisclaimer.getPriceDisclaimer(getController(), PriceDisclaimer.DisclaimerType.PRODUCT_DETAILS, false);
                        // The amount is set before unlockButtons, so the enable checks compare
                        // against the entry's current quantity.
                        mViewAmount.setAmount(mModelProject.getQuantity());
                        mPriceView.setText(mModelProject.getTotalPrice());
                        Spanned spanned = WDYHtml.fromHtml(priceDisclaimer, 63, null, new CustomTagHandler());
                        mDisclaimerView.setText(spanned);
                        unlockButtons();

                        // This ends the wait indicator that the quantity timer shows after sending
                        // a change.
                        hideWait();
                    }
                });
            }
            catch (InterruptedException e)
            {
                cancel.set(true);
                throw e;
            }
        }

        @Override
        protected void fillTextLine3Layout(LinearLayout topLayout)
        {
            // The price and the disclaimer stack in the given layout, and their text stays empty
            // until setProject fills it.
            mPriceView = new TextView(getContext());
            mPriceView.setText("");
            mPriceView.setTextAppearance(getContext(), UIProperties.IsScreenTablet() ? R.style.TextAppearance_Medium : R.style.TextAppearance_Small);
            topLayout.addView(mPriceView);

            mDisclaimerView = new TextView(getContext());
            mDisclaimerView.setText("");
            mDisclaimerView.setTextAppearance(getContext(), UIProperties.IsScreenTablet() ? R.style.TextAppearance_Medium : R.style.TextAppearance_Small);
            mDisclaimerView.setTextColor(getContext().getResources().getColor(R.color.dialog_description_color));
            mDisclaimerView.setTextSize(UIProperties.pix(14, 12));
            mDisclaimerView.setPadding(UIProperties.GetPadding(), 0, 0, 0);
            mDisclaimerView.setOnClickListener(ViewProductDetails.this::onClickShipmentPriceDisclaimer);
            topLayout.addView(mDisclaimerView);

            topLayout.setVisibility(View.VISIBLE);
        }

        @SuppressWarnings("unused")
        @Override
        protected void createOptions()
        {
            // The quantity row is built first. It starts hidden, and setProject shows it only when
            // the model allows quantity changes.
            mOptionQuantityChange = optionQuantity(decreaseAmountAction(), increaseAmountAction());

            mOptionEdit = option(R.string.open, view -> {
                // Any quantity change still waiting on the timer is dropped, so it is not sent for
                // a project that is being opened elsewhere. The other options do the same before
                // their action.
                getHandler().removeCallbacks(mDelayQuantityChanged);
                mProjectActionCallback.onOrderEdit(mModelProject);
                parentCloseView();
            }, null);

            mOptionAddRecipient = option(getContext().getString(R.string.add_recipient).replace("\n", " "), view -> {
                getHandler().removeCallbacks(mDelayQuantityChanged);

                mProjectActionCallback.onAddRecipient(mModelProject);
                parentCloseView();
            }, null);

            mOptionRemove = option(R.string.delete, view -> {
                getHandler().removeCallbacks(mDelayQuantityChanged);
                mProjectActionCallback.onOrderRemove(mModelProject);
                parentCloseView();
            }, null);

            mOptionDuplicate = option(R.string.pm_action_cloneproject, view -> {
                getHandler().removeCallbacks(mDelayQuantityChanged);
                mProjectActionCallback.onProjectDuplicate(mModelProject);
                parentCloseView();
            }, null);
        }

        /**
         * Inflates the stepper row and creates its counter at 0. Attaching the row to
         * mOptionsLayout, wiring the listeners and styling are deferred to a posted block, and
         * that block locks the same view, so it cannot run while this block still holds the lock.
         */
        private View optionQuantity(OnClickListener onMinus, OnClickListener onPlus)
        {
            ViewGroup result = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.project_details_option_quantity, null);
            synchronized (result)
            {
                TextView textView = result.findViewById(R.id.option_text);
                View plusButton = result.findViewById(R.id.plus_button);
                View minusButton = result.findViewById(R.id.minus_button);
                mViewAmount = new ViewProductAmount(textView, minusButton, plusButton, 0);

                post(() -> {
                    synchronized (result)
                    {
                        result.setVisibility(View.GONE);
                        mOptionsLayout.addView(result);
                        plusButton.setOnClickListener(onPlus);
                        minusButton.setOnClickListener(onMinus);
                        textView.setTextAppearance(getContext(), UIProperties.IsScreenTablet() ? R.style.TextAppearance_Medium : R.style.TextAppearance_Small);
                    }
                });

                return result;
            }
        }

        private void lockButtons()
        {
            // mViewAmount is null until optionQuantity has run.
            if (mViewAmount != null)
            {
                mViewAmount.setButtonIncreaseEnabled(false);
                mViewAmount.setButtonDecreaseEnabled(false);
            }
        }

        /**
         * Decrease is enabled only above the minimum, and increase only below the maximum. For
         * example, with min 1, max 10 and quantity 1, decrease is off and increase is on.
         */
        private void unlockButtons()
        {
            int minQuantity = mModelProject.getMinimumQuantity();
            int maxQuantity = mModelProject.getMaximumQuantity();
            int quantity = mViewAmount.getAmount();

            if (quantity > minQuantity)
                mViewAmount.setButtonDecreaseEnabled(true);
            else
                mViewAmount.setButtonDecreaseEnabled(false);

            if (quantity < maxQuantity)
                mViewAmount.setButtonIncreaseEnabled(true);
            else
                mViewAmount.setButtonIncreaseEnabled(false);
        }

        private OnClickListener decreaseAmountAction()
        {
            return new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // A click that arrives while another stepper click is being handled is
                    // ignored, and the finally block always releases the flag.
                    if (!mButtonsLocked.compareAndSet(false, true))
                        return;

                    try
                    {
                        int minQuantity = mModelProject.getMinimumQuantity();

                        int quantity = mViewAmount.getAmount();
                        quantity--;
                        // With min 1, a shown 2 becomes 1 and increase is re-enabled. A shown 1
                        // would drop to 0, so the amount stays at 1 and decrease is disabled. The
                        // timer is restarted in both cases.
                        if (quantity >= minQuantity)
                        {
                            mViewAmount.setAmount(quantity);
                            mViewAmount.setButtonIncreaseEnabled(true);
                        }
                        else
                            mViewAmount.setButtonDecreaseEnabled(false);
                        delayQuantityChangedEvent();
                    }
                    finally
                    {
                        mButtonsLocked.set(false);
                    }

                }
            };
        }

        private OnClickListener increaseAmountAction()
        {
            return new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (!mButtonsLocked.compareAndSet(false, true))
                        return;

                    try
                    {
                        int maxQuantity = mModelProject.getMaximumQuantity();

                        int quantity = mViewAmount.getAmount();
                        quantity++;
                        // With max 5, a shown 4 becomes 5 and decrease is re-enabled. A shown 5
                        // would reach 6, so the amount stays at 5 and increase is disabled.
                        if (quantity <= maxQuantity)
                        {
                            mViewAmount.setAmount(quantity);
                            mViewAmount.setButtonDecreaseEnabled(true);
                        }
                        else
                            mViewAmount.setButtonIncreaseEnabled(false);
                        delayQuantityChangedEvent();
                    }
                    finally
                    {
                        mButtonsLocked.set(false);
                    }
                }
            };
        }

        /**
         * Runs after one second without stepper clicks. It sends the counter's value only when a
         * callback exists and the parent allows quantity changes. It then locks both buttons and
         * shows the wait indicator, which stay until setProject posts unlockButtons and hideWait.
         */
        private Runnable mDelayQuantityChanged = new Runnable()
        {
            @Override
            public void run()
            {
                LoggerFactory.getLogger(getClass()).debug("quantity changed to {}", mViewAmount.getAmount());
                if (mProjectActionCallback != null && mParent.canChangeQuantity())
                {
                    mProjectActionCallback.onQuantityChange(mModelProject, mViewAmount.getAmount());
                    lockButtons();
                    showWait();
                }
            }
        };


        private void delayQuantityChangedEvent()
        {
            // Removing the pending callback before reposting debounces the clicks. For example,
            // three clicks 400 ms apart send a single change, 1 s after the third click.
            getHandler().removeCallbacks(mDelayQuantityChanged);
            getHandler().postDelayed(mDelayQuantityChanged, 1000);
        }

        /**
         * Keeps the stepper amount in a field, so getAmount never parses the label text.
         */
        private class ViewProductAmount
        {
            private View mButtonIncrease;
            private View mButtonDecrease;
            private TextView mTextView;
            private int mAmount = 0;

            ViewProductAmount(TextView textView, View buttonDecrease, View buttonIncrease, int amount)
            {
                mTextView = textView;
                mButtonIncrease = buttonIncrease;
                mButtonDecrease = buttonDecrease;
                mAmount = amount;
                setAmount(mAmount);
            }

            void setButtonIncreaseEnabled(boolean enable)
            {
                // A disabled button is drawn at 0.3 opacity, and the decrease button follows the
                // same rule.
                mButtonIncrease.setEnabled(enable);
                if (enable)
                    mButtonIncrease.setAlpha(1.0f);
                else
                    mButtonIncrease.setAlpha(0.3f);
            }

            void setButtonDecreaseEnabled(boolean enable)
            {
                mButtonDecrease.setEnabled(enable);
                if (enable)
                    mButtonDecrease.setAlpha(1.0f);
                else
                    mButtonDecrease.setAlpha(0.3f);
            }

            public int getAmount()
            {
                return mAmount;
            }

            public void setAmount(int amount)
            {
                // The field and the label are always updated together, and the label gets a
                // trailing "×".
                mAmount = amount;
                mTextView.setText(mAmount + "×");
            }
        }
    }


}
