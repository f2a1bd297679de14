package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import java.io.File;

import org.slf4j.LoggerFactory;

/**
 * The token file marking orders that were sent but whose confirmation has not been seen yet. It lives in the
 * app's data folder, set once at the start.
 */
public final class UnconfirmedOrdersToken {

    static final String FILE_NAME = "unconfirmed_orders";

    private static volatile File sDataDirectory;

    private UnconfirmedOrdersToken() {
    }

    public static void setDataDirectory(File dir) {
        sDataDirectory = dir;
    }

    /**
     * Deletes the token: the orders are confirmed.
     */
    public static void removeUnconfirmed() {
        File dir = sDataDirectory;
        if (dir == null) {
            throw new IllegalStateException("the data folder of the order tokens is not set");
        }
        File f = new File(dir, FILE_NAME);
        if (f.exists() && !f.delete()) {
            LoggerFactory.getLogger(UnconfirmedOrdersToken.class).warn("cannot delete {}", f);
        }
    }
}
