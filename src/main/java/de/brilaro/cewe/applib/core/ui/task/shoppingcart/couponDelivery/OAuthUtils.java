package de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery;

/**
 * Access to the api keys of the online services as the resources give them. The keys are handed on as they are
 * stored: this build decodes nothing (the stand-in services of this project take any key).
 */
public final class OAuthUtils {

    private OAuthUtils() {
    }

    public static String decrypt(String storedKey) {
        return storedKey;
    }
}
