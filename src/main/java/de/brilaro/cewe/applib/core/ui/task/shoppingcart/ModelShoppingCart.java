package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.shoppingcart.Cart;

/**
 * The cart as the cart screens work on it: the state the cart manager found and the cart copy that state was
 * computed for (with the corrections of the state written into its properties).
 */
public class ModelShoppingCart {
    private final CartState mCartState;
    private final Cart mCalcCart;

    public ModelShoppingCart(CartState cartState, Cart calcCart) {
        mCartState = cartState;
        mCalcCart = calcCart;
    }

    public CartState getCartState() {
        return mCartState;
    }

    public Cart getCalcCart() {
        return mCalcCart;
    }

    @Override
    public String toString() {
        return "ModelShoppingCart(" + mCalcCart + ", " + mCartState.getRecommendationTypes() + ")";
    }
}
