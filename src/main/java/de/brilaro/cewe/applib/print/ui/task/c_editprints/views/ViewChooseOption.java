/*
 * Shows one selectable option: a radio button with white icons, a title to its right and a smaller
 * grey description below the title, starting at the title's left edge. The title and description
 * are set after construction, each with an enabled flag that only changes colours. The radio
 * button is exposed so callers can check it and listen to it.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints.views;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.print.R;

public class ViewChooseOption extends RelativeLayout {

    RadioButton rb;
    TextView optionTitle;
    TextView optionText;
    Context mContext;

    public ViewChooseOption(Context context) {
        super(context);
        // Must be assigned before the radio button is built, because WhiteRadioButton reads its
        // drawables through this outer field.
        mContext = context;

        rb = new WhiteRadioButton(mContext);
        rb.setPadding(0, 0, UIProperties.dipToPix(10f), 0);
        optionTitle = new TextView(mContext);
        optionTitle.setTextColor(mContext.getResources().getColor(R.color.photodesk_text_color));

        // RelativeLayout rules refer to siblings by id. generateViewId exists only from API 17, so
        // older devices get fixed ids, which only need to differ within this layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rb.setId(View.generateViewId());
            optionTitle.setId(View.generateViewId());
        } else {
            rb.setId(5675475);
            optionTitle.setId(3245357);
        }

        optionText = new TextView(mContext);
        optionText.setTextColor(mContext.getResources().getColor(R.color.photodesk_text_color));

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_START);
        addView(rb, lp);

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // The title sits to the right of the radio button, and the description sits under the
        // title, aligned to its start.
        lp2.addRule(RIGHT_OF, rb.getId());
        addView(optionTitle, lp2);

        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lp3.addRule(BELOW, optionTitle.getId());
        lp3.addRule(ALIGN_START, optionTitle.getId());
        addView(optionText, lp3);

    }

    /**
     * Only the disabled case changes the colour. When enabled, the title keeps its current colour.
     */
    public void setOptionTitle(String title, boolean isEnabled) {
        optionTitle.setText(title);
        if (!isEnabled) {
            optionTitle.setTextColor(0x6affffff);
        }
    }

    public void setOptionText(String optText, boolean isEnabled) {
        optionText.setText(optText);
        // The description is 80% of the title size. The title's pixel size goes through pixToDip,
        // is scaled, and is passed to setTextSize, which reads the value in sp. For example, if
        // pixToDip gives 15, the description size is 12.
        optionText.setTextSize(UIProperties.pixToDip(optionTitle.getTextSize()) * 0.8f);
        optionText.setTextColor(0xffc3c3c3);
        if (!isEnabled) {
            optionText.setTextColor(0x6ac3c3c3);
        }
    }

    public RadioButton getRadioButton() {
        return rb;
    }


    /**
     * Replaces the radio icon with a state list of checked and unchecked white icons. The disabled
     * entry reuses the unchecked icon.
     */
    private class WhiteRadioButton extends RadioButton {

        public WhiteRadioButton(Context context) {
            super(context);

            StateListDrawable states = new StateListDrawable();
            int[] checked = {android.R.attr.state_checked};
            int[] unchecked = {-android.R.attr.state_checked};
            int[] unselected = {-android.R.attr.state_enabled};
            states.addState(checked, ContextCompat.getDrawable(ViewChooseOption.this.mContext,
                    R.drawable.ic_radio_button_checked_white_24dp));
            states.addState(unchecked, ContextCompat.getDrawable(ViewChooseOption.this.mContext,
                    R.drawable.ic_radio_button_unchecked_white_24dp));
            states.addState(unselected, ContextCompat.getDrawable(ViewChooseOption.this.mContext,
                    R.drawable.ic_radio_button_unchecked_white_24dp));

            setButtonDrawable(states);
        }
    }
}
