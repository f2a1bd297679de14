package de.brilaro.core.i18n;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts money into euro at fixed rates: the currencies bound to the euro by a fixed central rate.
 */
public final class CurrencyConverter {

    /**
     * units of the currency per euro
     */
    private static final Map<String, Double> sFixedRates = new HashMap<>();

    static {
        sFixedRates.put("EUR", 1.0);
        sFixedRates.put("BGN", 1.95583);
        sFixedRates.put("DKK", 7.46038);
    }

    private CurrencyConverter() {
    }

    /**
     * @throws IllegalArgumentException if there is no fixed rate for the currency
     */
    public static Money convertMoneyToEuro(Money money) {
        Double rate = sFixedRates.get(money.getCurrency().getISOCode());
        if (rate == null) {
            throw new IllegalArgumentException("no fixed exchange rate for " + money.getCurrency());
        }
        Money.Subunit eurUnit = Money.moneyOf(CurrencyCode.EUR, 0).getSubunit();
        double main = money.getValue() / (double) money.getSubunit().getDivisor();
        return Money.moneyOf(CurrencyCode.EUR, eurUnit, Math.round(main / rate * eurUnit.getDivisor()));
    }
}
