package de.brilaro.cewe.applib.core.ui.task.ordersuccess;

import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * The offer to keep the ordered projects in the cloud: title, text, yes and no.
 */
public class ViewAdvertisementCMP extends LinearLayout {
    private final TextView mTitle;
    private final TextView mDescription;
    private final Button mYes;
    private final Button mNo;

    public ViewAdvertisementCMP(UIController<?> controller) {
        super(controller.getContext());
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = UIProperties.GetPadding() * 2;
        setPadding(padding, padding, padding, padding);
        mTitle = new TextView(getContext());
        mTitle.setTextSize(22);
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mTitle.setGravity(Gravity.CENTER);
        addView(mTitle);
        mDescription = new TextView(getContext());
        mDescription.setTextSize(16);
        mDescription.setGravity(Gravity.CENTER);
        mDescription.setPadding(0, padding, 0, padding);
        addView(mDescription);
        mYes = new Button(getContext());
        addView(mYes, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mNo = new Button(getContext());
        mNo.setText(R.string.cmp_advertisement_button_no);
        addView(mNo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitleText(String title) {
        mTitle.setText(title);
    }

    public void setDescription(String description) {
        mDescription.setText(description);
    }

    public void setButtonYesText(int text) {
        mYes.setText(text);
    }

    public void setButtonYesText(String text) {
        mYes.setText(text);
    }

    public void setButtonYesListener(OnClickListener listener) {
        mYes.setOnClickListener(listener);
    }

    public void setButtonNoListener(OnClickListener listener) {
        mNo.setOnClickListener(listener);
    }
}
