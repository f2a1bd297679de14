package de.brilaro.cewe.applib.core.ui.task.my_account;

import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.model.ClientStrategyException;
import de.brilaro.cewe.xtci.model.ClientStrategyExceptions;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;

import java.util.List;

/**
 * Account rules taken from the ordering server's settings.
 */
final class UtilMyAccount {
    private UtilMyAccount() {
    }

    /**
     * A partner that connects its own users (a connect strategy other than the default) manages
     * their accounts itself, so the app may not delete them.
     */
    static boolean isSSOPartner(XTCIService xtci) throws XTCIException, XTCIServiceException {
        OrderingDetailsResponse r = xtci.getOrderingDetails();
        if (r == null || r.getContent() == null) {
            return false;
        }
        ClientStrategyExceptions exes = r.getContent().getClientStrategyExceptions();
        if (exes == null) {
            return false;
        }
        List<ClientStrategyException> list = exes.getClientStrategyExceptions();
        if (list == null || list.isEmpty()) {
            return false;
        }
        String connect = list.get(0).getConnectStrategy();
        return connect != null && !connect.isEmpty() && !"default".equals(connect);
    }
}
