package de.brilaro.shoppingcart;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Template of a cart manager: a concrete manager resolves orders into articles
 * ({@link #createCartWithParts}), calculates them ({@link #createCartWithCalculation}) and checks
 * single orders ({@link #scrubForCalculation}, {@link #scrub}); this class drives these steps over
 * the cart.
 */
public abstract class AbstractCartManager {

    /**
     * The cart could not be turned into articles or costs.
     */
    public static class ConversionException extends Exception {
        public ConversionException() {
        }

        public ConversionException(Throwable cause) {
            super(cause);
        }

        public ConversionException(String message) {
            super(message);
        }
    }

    /**
     * An order of the cart is not valid.
     */
    public static class ValidationException extends Exception {
        private final Order mOrder;

        public ValidationException(Order order) {
            super("order not valid: " + order);
            mOrder = order;
        }

        public ValidationException(String message, Throwable cause, Order order) {
            super(message, cause);
            mOrder = order;
        }

        public Order getOrder() {
            return mOrder;
        }
    }

    private final Cart mCart;
    private final AtomicInteger mNextId = new AtomicInteger();

    protected AbstractCartManager(Cart cart) {
        mCart = cart;
    }

    public Cart getCart() {
        return mCart;
    }

    /**
     * Ids for order parts, unique within this manager.
     */
    protected int getNextId() {
        return mNextId.getAndIncrement();
    }

    /**
     * Null when the order can be calculated.
     */
    protected abstract CartScrubResult scrubForCalculation(Order order);

    protected abstract void scrub(Order order) throws ValidationException;

    protected abstract CartOrderparts createCartWithParts(Cart cart) throws ConversionException;

    protected abstract CartOrderpartsCalculations createCartWithCalculation(Cart cart) throws ConversionException;

    public abstract void resetProperties();

    protected abstract void clearAndReset(Cart cart);

    /**
     * The orders of the cart that cannot be calculated.
     */
    public List<CartScrubResult> scrubForCalculation() {
        List<CartScrubResult> results = new ArrayList<>();
        for (Order o : new ArrayList<>(mCart.getOrders())) {
            CartScrubResult r = scrubForCalculation(o);
            if (r != null) {
                results.add(r);
            }
        }
        return results;
    }

    /**
     * Validates every order; the first invalid one throws.
     */
    public void scrub() throws ValidationException {
        for (Order o : new ArrayList<>(mCart.getOrders())) {
            scrub(o);
        }
    }

    public CartOrderparts getCartWithParts() throws ConversionException {
        return createCartWithParts(mCart);
    }

    public CartOrderpartsCalculations calculate() throws ConversionException {
        return createCartWithCalculation(mCart);
    }

    public void addOrder(Order order) {
        mCart.getOrders().add(order);
    }

    public boolean removeOrder(Order order) {
        return mCart.getOrders().remove(order);
    }

    public void clear() {
        clearAndReset(mCart);
    }

    /**
     * Puts one copy of the project into the cart.
     */
    public void addOrder(String projectId) {
        addOrder(new Order(projectId, 1));
    }

    /**
     * Takes every order of the project out of the cart.
     */
    public void removeAll(String projectId) {
        mCart.getOrders().removeIf(o -> projectId.equals(o.getContentId()));
    }

    public void setCount(Order order, int count) {
        order.setCount(count);
    }

    /**
     * Empties the cart and resets its properties.
     */
    public void resetCart() {
        clear();
    }
}
