package de.brilaro.cewe.applib.print.ui.task.b_listprints.view;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.print.R;

/**
 * Lies beneath the print list and shows through where a row is swiped away.
 */
public class ViewRowDeleted extends FrameLayout {

    public ViewRowDeleted(UIController controller) {
        super(controller.getContext());
        setBackgroundColor(Color.rgb(0xC6, 0x28, 0x28));
        TextView text = new TextView(getContext());
        text.setText(R.string.ph_removed_photo);
        text.setTextColor(Color.WHITE);
        int pad = UIProperties.GetPadding();
        text.setPadding(pad, pad, pad, pad);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
