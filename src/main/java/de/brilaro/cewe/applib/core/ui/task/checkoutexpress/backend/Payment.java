package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;

import java.util.Objects;

/**
 * One way to pay a cart: the pay method, and for credit card or online transfer the card or transfer method.
 */
public class Payment implements Comparable<Payment> {
    private final PaymentMethod mMethod;
    private final CreditCard mCreditCard;
    private final OnlineTransferMethod mOnlineTransferMethod;

    public Payment(PaymentMethod method, CreditCard creditCard, OnlineTransferMethod onlineTransferMethod) {
        mMethod = method;
        mCreditCard = creditCard;
        mOnlineTransferMethod = onlineTransferMethod;
    }

    public PaymentMethod getMethod() {
        return mMethod;
    }

    public CreditCard getCreditCard() {
        return mCreditCard;
    }

    public OnlineTransferMethod getOnlineTransferMethod() {
        return mOnlineTransferMethod;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Payment)) {
            return false;
        }
        Payment p = (Payment) o;
        return p.mMethod == mMethod && p.mCreditCard == mCreditCard && p.mOnlineTransferMethod == mOnlineTransferMethod;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mMethod, mCreditCard, mOnlineTransferMethod);
    }

    @Override
    public int compareTo(Payment o) {
        int c = Integer.compare(ord(mMethod), ord(o.mMethod));
        if (c == 0) {
            c = Integer.compare(ord(mCreditCard), ord(o.mCreditCard));
        }
        return c != 0 ? c : Integer.compare(ord(mOnlineTransferMethod), ord(o.mOnlineTransferMethod));
    }

    private static int ord(Enum<?> e) {
        return e == null ? -1 : e.ordinal();
    }

    @Override
    public String toString() {
        return "Payment(" + mMethod + (mCreditCard != null ? " " + mCreditCard : "") + (mOnlineTransferMethod != null ? " " + mOnlineTransferMethod : "") + ")";
    }
}
