package de.brilaro.cewe.xtci.enums;

/**
 * Payment methods the ordering service knows, by their service ids.
 */
public enum PaymentMethod {
    BILL(1),
    DEBIT_NOTE(2),
    CREDIT_CARD(3),
    CASH_ON_DELIVERY(4),
    PAYMENT_AT_STORE(5),
    ONLINE_TRANSFER(6),
    PAYPAL(7),
    SOFORTUEBERWEISUNG(8),
    PAYDIREKT(9),
    PAYU(10),
    TRUSTLY(11),
    BRAZILIANCHECKCARD(12),
    PAYROLL(13);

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
