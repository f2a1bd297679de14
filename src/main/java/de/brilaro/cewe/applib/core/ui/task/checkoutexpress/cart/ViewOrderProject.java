package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelProject;

/**
 * One project of the checkout's cart: preview, quantity and title, description, price.
 */
public class ViewOrderProject extends LinearLayout {
    private final ImageView mPreview;
    private final TextView mTitle;
    private final TextView mDescription;
    private final TextView mPrice;

    public ViewOrderProject(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        int padding = UIProperties.GetPadding();
        setPadding(padding, padding, padding, padding);
        mPreview = new ImageView(context);
        int size = UIProperties.dipToPix(56);
        addView(mPreview, new LayoutParams(size, size));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(padding, 0, padding, 0);
        mTitle = new TextView(context);
        mTitle.setTextSize(16);
        mDescription = new TextView(context);
        texts.addView(mTitle);
        texts.addView(mDescription);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mPrice = new TextView(context);
        mPrice.setTextSize(16);
        addView(mPrice);
    }

    public void setModel(ModelProject model) {
        if (model.getPreview() != null) {
            mPreview.setImageBitmap(model.getPreview());
        }
        mTitle.setText(model.getQuantity() + "\u00D7 " + model.getTitle());
        mDescription.setText(model.getDescription() == null ? "" : model.getDescription());
        mPrice.setText(model.getTotalPrice() == null ? "" : model.getTotalPrice());
    }
}
