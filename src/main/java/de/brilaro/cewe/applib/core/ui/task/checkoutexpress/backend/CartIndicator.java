package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

/**
 * Why the cart offers something less than usual (a delivery type, a payment, a shipping address); set while
 * {@link CEWECartManager} builds a {@link CartState}, read by the screens for their hints.
 */
public enum CartIndicator {
    NOT_LOGGED_IN,
    DLVY_MAIL_NA_DUE_TO_ARTICLE,
    DLVY_POS_NA_DUE_TO_ARTICLE,
    PYMT_BILL_NA_DUE_TO_DIRECTARTICLE,
    PYMT_DEBIT_NA_DUE_TO_DEFAULTINGUSER,
    SHPADR_NA_DUE_TO_DELIVERYPOS
}
