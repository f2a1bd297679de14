package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

/**
 * What the express checkout tells its screen; called on the ui thread.
 */
public interface ExpressCheckoutListener {
    /** a background computation starts */
    void onStartBackgroundTask();

    /** a background computation ended (after onCheckoutChanged or onFailed) */
    void onStopBackgroundTask();

    /** the checkout was computed anew */
    void onCheckoutChanged(ModelExpressCheckout checkout);

    /** the user has to log in first */
    void onNeedLogin();

    /** a computation failed; it may be tried again */
    void onFailed(Throwable failure);

    /** the checkout cannot go on */
    void onCriticalFail(Throwable failure);
}
