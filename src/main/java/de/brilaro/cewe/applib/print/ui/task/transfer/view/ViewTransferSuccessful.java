/*
 * A centered vertical column that shows a success message above a raised button. The message view
 * limits its width to 800 dip. The button comes from R.layout.raised_button and has no action
 * until setStartScreenButtonListener gives it a click listener.
 */
package de.brilaro.cewe.applib.print.ui.task.transfer.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.layouts.LayoutLinear;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.cewe.applib.print.R;

public class ViewTransferSuccessful extends LinearLayout
{

    protected UIController mController;

    TextView mText;

    Context mContext;

    private Button mBtnBackToStrartScreen;

    public ViewTransferSuccessful(UIController controller)
    {
        super(controller.getContext());
        setGravity(Gravity.CENTER);
        mController = controller;
        mContext = mController.getContext();
        setOrientation(LinearLayout.VERTICAL);

        mText = new TextView(mContext)
        {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
            {
                // Caps the width at 800 dip and always forces EXACTLY mode. If 800 dip is 1600 px,
                // a spec of 2000 px becomes exactly 1600, while 1000 px stays exactly 1000; the
                // text is then centered within that width.
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int maxWidth = UIProperties.dipToPix(800);

                if (width > maxWidth)
                {
                    width = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
                }
                else
                {
                    width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                }
                super.onMeasure(width, heightMeasureSpec);
            }
        };

        mText.setText(R.string.uis_pinstantprint_success_transferred);
        mText.setGravity(Gravity.CENTER);

        mText.setTextSize(TypedValue.COMPLEX_UNIT_PT, UIProperties.pt(13, 12, 10, 9));

        mText.setTextColor(mContext.getResources().getColor(R.color.photodesk_text_color));

        int dip20 = UIProperties.dipToPix(20);
        int dip100 = UIProperties.dipToPix(100);
        // The 100 dip bottom padding sets the gap between the message and the button.
        mText.setPadding(dip20, dip20, dip20, dip100);
        // Inflating with a null root drops the XML root's layout attributes, so addView below
        // supplies wrap-content params.
        mBtnBackToStrartScreen = (Button) LayoutInflater.from(mContext).inflate(R.layout.raised_button, null);
        mBtnBackToStrartScreen.setText(R.string.tostartscreen);
        mBtnBackToStrartScreen.setTextColor(Color.WHITE);

        addView(mText);
        addView(mBtnBackToStrartScreen, new LayoutLinear.LayoutParams(LayoutLinear.LayoutParams.WRAP_CONTENT, LayoutLinear.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Replaces any earlier listener; until this is called, clicking the button does nothing.
     */
    public void setStartScreenButtonListener(OnClickListener l)
    {
        mBtnBackToStrartScreen.setOnClickListener(l);
    }

}
