package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * The buttons below the cart: add another product, go to the checkout.
 */
public class ViewShoppingCartBottomButtons extends LinearLayout {
    private final Button mBtnAddProduct;
    private final Button mBtnToCheckout;

    public ViewShoppingCartBottomButtons(UIController<?> controller, float textSize) {
        super(controller.getContext());
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int padding = UIProperties.GetPadding();
        setPadding(padding, padding, padding, padding);

        mBtnAddProduct = new Button(getContext());
        mBtnAddProduct.setText(R.string.cart_btn_add_product);
        mBtnAddProduct.setTextSize(textSize);
        addView(mBtnAddProduct, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mBtnToCheckout = new Button(getContext());
        mBtnToCheckout.setText(R.string.cart_btn_to_checkout);
        mBtnToCheckout.setTextSize(textSize);
        addView(mBtnToCheckout, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setAddProductViewClickListener(OnClickListener listener) {
        mBtnAddProduct.setOnClickListener(listener);
    }

    public void setBtnToCheckoutListener(OnClickListener listener) {
        mBtnToCheckout.setOnClickListener(listener);
    }
}
