package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart;

import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.i18n.Money;

/**
 * The total of the checkout, the note on the terms and the buy button.
 */
public class ViewTotalNTerms extends LinearLayout {

    public enum BUY_BUTTON_ALIGNMENT {
        CENTER, RIGHT
    }

    public interface TermsAndBuyListener {
        /** the user tapped buy; the button stays off until enableBtnBuy */
        void onBuy();

        /** the user wants to read the terms */
        void onClickTerms();
    }

    private final TextView mTotal;
    private final TextView mTerms;
    private final Button mBuy;
    private TermsAndBuyListener mListener;

    public ViewTotalNTerms(UIController<?> controller, int textSize, BUY_BUTTON_ALIGNMENT alignment) {
        super(controller.getContext());
        setOrientation(VERTICAL);
        int padding = UIProperties.GetPadding();
        setPadding(padding, padding, padding, padding);

        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        TextView label = new TextView(getContext());
        label.setText(R.string.ec_total_price_at_checkout);
        label.setTextSize(textSize);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mTotal = new TextView(getContext());
        mTotal.setTextSize(textSize);
        mTotal.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(mTotal);
        addView(row);

        mTerms = new TextView(getContext());
        mTerms.setText(R.string.checkout_terms_note);
        mTerms.setTextColor(getResources().getColor(R.color.href));
        mTerms.setPadding(0, padding, 0, padding);
        mTerms.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onClickTerms();
            }
        });
        addView(mTerms);

        mBuy = new Button(getContext());
        mBuy.setText(R.string.checkout_buy_now);
        mBuy.setTextSize(textSize);
        mBuy.setOnClickListener(v -> {
            if (mListener != null) {
                mBuy.setEnabled(false);
                mListener.onBuy();
            }
        });
        LayoutParams lp = new LayoutParams(alignment == BUY_BUTTON_ALIGNMENT.CENTER ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = alignment == BUY_BUTTON_ALIGNMENT.CENTER ? Gravity.CENTER_HORIZONTAL : Gravity.RIGHT;
        addView(mBuy, lp);
    }

    public void setModel(Money total) {
        mTotal.setText(total == null ? "" : Formatter.formatMoney(getContext(), total));
    }

    public void setListener(TermsAndBuyListener listener) {
        mListener = listener;
    }

    public void enableBtnBuy() {
        mBuy.setEnabled(true);
    }

    /**
     * The buy button's top within this view.
     */
    public int getBuyButtonY() {
        return getTop() + mBuy.getTop();
    }
}
