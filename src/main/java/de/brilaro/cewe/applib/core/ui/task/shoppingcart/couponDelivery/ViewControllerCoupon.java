package de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery;

import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.i18n.Money;

import org.slf4j.LoggerFactory;

/**
 * The coupon of the cart: a field for the code, the coupon's refund once the cart holds one, and a button to
 * drop it. A code is checked at the ordering service before it goes into the cart; a code the service refuses
 * is shown as an error and not taken.
 */
public class ViewControllerCoupon extends LinearLayout {

    public interface IViewCoupon {
        /** a coupon went into the cart */
        void onChangeCoupon();

        /** the user wants the coupon out of the cart */
        void onDeleteCoupon();
    }

    private final UIController<?> mController;
    private final EditText mCode;
    private final Button mButton;
    private final TextView mRefund;
    private IViewCoupon mListener;

    public ViewControllerCoupon(UIController<?> controller) {
        super(controller.getContext());
        mController = controller;
        setOrientation(VERTICAL);
        int padding = UIProperties.GetPadding();
        setPadding(padding, padding, padding, padding);

        TextView title = new TextView(getContext());
        title.setText(R.string.cart_compact_coupon);
        title.setTextSize(16);
        addView(title);

        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        mCode = new EditText(getContext());
        mCode.setSingleLine(true);
        mCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        mCode.setHint(R.string.cart_coupon_hint);
        row.addView(mCode, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mButton = new Button(getContext());
        row.addView(mButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(row);

        mRefund = new TextView(getContext());
        mRefund.setTextSize(16);
        addView(mRefund);

        CouponData current = mController.getCEWE().getModule(CWMCart.class).getProperties().getCouponData();
        showCoupon(current);
    }

    public void setListener(IViewCoupon listener) {
        mListener = listener;
    }

    /**
     * The refund the coupon gives the calculated cart; null or zero shows none.
     */
    public void setPrice(Money refund) {
        if (refund == null || refund.getValue() == 0) {
            mRefund.setText("");
        } else {
            // the refund is shown as a reduction whether the calculation holds it negative or positive
            String money = Formatter.formatMoney(getContext(), refund);
            mRefund.setText(money.startsWith("-") ? money : "-" + money);
        }
    }

    private void showCoupon(CouponData coupon) {
        if (coupon != null && coupon.getCampaign() != null) {
            mCode.setText(coupon.getCampaign().getCode());
            mCode.setEnabled(false);
            mButton.setText(R.string.delete);
            mButton.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onDeleteCoupon();
                }
            });
        } else {
            mCode.setEnabled(true);
            mButton.setText(R.string.button_apply);
            mButton.setOnClickListener(v -> apply(mCode.getText().toString().trim()));
        }
    }

    private void apply(final String code) {
        if (code.isEmpty()) {
            return;
        }
        mButton.setEnabled(false);
        final XTCIService xtci = mController.getCEWE().getModule(CWMXTCIService.class).getXTCI();
        GCD.submit("check coupon", () -> xtci.getCouponData(code, xtci.checkCoupon(code))).addCallback(new PostFutureCallback<CouponData>() {
            @Override
            protected void onCompleted(CouponData data) {
                mButton.setEnabled(true);
                mController.getCEWE().getModule(CWMCart.class).getProperties().setCouponData(data);
                mController.getCEWE().getModule(CWMCart.class).commit();
                showCoupon(data);
                if (mListener != null) {
                    mListener.onChangeCoupon();
                }
            }

            @Override
            protected void onFailed(Throwable t) {
                mButton.setEnabled(true);
                LoggerFactory.getLogger(ViewControllerCoupon.class).warn("coupon {} refused", code, t);
                DialogBuilderFactory.showMessageDialog(getContext(), null, TextRes.from(getContext().getString(R.string.error_couponnotavailable, code))).show();
            }
        });
    }
}
