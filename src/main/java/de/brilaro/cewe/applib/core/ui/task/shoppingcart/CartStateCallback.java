/*
 * Callback for the outcomes of a cart calculation: a failure, a calculated result, an empty cart,
 * or a change made after a recommendation.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import de.brilaro.shoppingcart.CartOrderpartsCalculations;

public interface CartStateCallback {

    void onCalculationFailed();

    void onCartCalculated(CartOrderpartsCalculations cartOrderpartsCalculations);

    void onCartEmpty();

    void onCartChangedAfterRecommendation();
}
