package de.brilaro.cewe.xtci.enums;

/**
 * Payment methods the ordering service knows, by their service ids.
 */
public enum PaymentMethod {
    PAYMENT_AT_STORE(0),
    CREDIT_CARD(1),
    DEBIT_NOTE(2),
    BILL(3),
    CASH_ON_DELIVERY(8),
    ONLINE_TRANSFER(9),
    PAYPAL(14),
    PAYU(16),
    TRUSTLY(17),
    SOFORTUEBERWEISUNG(18),
    BRAZILIANCHECKCARD(19),
    PAYROLL(21),
    PAYDIREKT(24);

    private final int id;

    PaymentMethod(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * True for methods paid on the provider's web form (card, online transfer, wallets): the
     * declaration then asks for the form and the order is finished after the provider returns.
     */
    public boolean isFormbased() {
        switch (this) {
            case CREDIT_CARD:
            case ONLINE_TRANSFER:
            case PAYPAL:
            case SOFORTUEBERWEISUNG:
            case PAYDIREKT:
            case PAYU:
            case TRUSTLY:
            case BRAZILIANCHECKCARD:
                return true;
            default:
                return false;
        }
    }

    /**
     * The constant with the given id, or null for an unknown id.
     */
    public static PaymentMethod fromId(int id) {
        for (PaymentMethod e : values()) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }
}
