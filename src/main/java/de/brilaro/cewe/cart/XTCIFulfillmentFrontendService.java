package de.brilaro.cewe.cart;

import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.xtci.enums.SessionEndReason;
import de.brilaro.core.mbus.meta.BufferedInvocation;
import de.brilaro.core.mbus.meta.SignalInvocation;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface XTCIFulfillmentFrontendService {

    /**
     * Notifies the progress of the execution
     */
    @SignalInvocation
    void onProgress(XTCIFulfillmentProcessor.FulfillmentProgress progress);


    /**
     * The order has been completed (successfully or not)
     */
    @BufferedInvocation
    void onPurchaseComplete(XTCIFulfillmentProcessor.PurchaseResult result, Map<DTOrderInformation.CWOrderInfomation, Set<String>> customerInformation, String orderIdTimestamp);

    /**
     * The order has been canceled, either by user or by the System
     */
    @SignalInvocation
    void onPurchaseCanceled(String oid, boolean isUserCanceled);

    /**
     * Ask the user if a duplicated order should be processed again or not
     */
    @BufferedInvocation
    boolean disableDuplicateCheck(Throwable e);

    /**
     * Hands form-based payment to the frontend and returns the provider's response.
     */
    @BufferedInvocation
    ProviderResponse executeFormbasedPayment(XTCIFulfillmentProcessor.PurchaseFormPaymentContext fpctx);

    /**
     * Ask the user if the task should try again
     */
    @BufferedInvocation
    boolean retryAgain(Throwable e);


    /**
     * Notify the frontend with some details when the order is about to be produced
     */
    @BufferedInvocation
    void notifyProduced(XTCIFulfillmentProcessor.ProducerProgress t);


    /**
     * Reports progress for a produced area.
     */
    @BufferedInvocation
    void notifyProducedArea(XTCIFulfillmentProcessor.AreaProducerProgress amnt);

    /**
     * Query the state
     */
    @BufferedInvocation
    SessionEndReason getSessionEndReason();

    /**
     * Lists the orders about to be produced.
     */
    @BufferedInvocation
    void notifyOrders(List<String> ordersWillBeProduced);

}
