/*
 * Centred vertical layout shown while waiting: a hint text above an indeterminate spinner, both
 * built from the controller's context. The text view overrides measurement to cap its width, so on
 * wide screens the hint wraps within a bounded column instead of stretching across the whole
 * layout.
 */
package de.brilaro.cewe.applib.print.ui.task.printer.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.cewe.applib.print.R;

/**
 * Shows a hint to choose the app on the printer together with an indeterminate progress indicator.
 */
public class ViewPrinterWait extends LinearLayout
{
    UIController mController;
    TextView     mText;
    ProgressBar  mProgress;
    Context      mContext;

    public ViewPrinterWait(UIController controller) {
        super(controller.getContext());
        mController = controller;
        mContext = mController.getContext();

        setGravity(Gravity.CENTER);
        // 20dp is converted to pixels once and used on all four sides.
        int padding = UIProperties.dipToPix(20);
        setPadding(padding, padding, padding, padding);

        setOrientation(LinearLayout.VERTICAL);

        // Shared by both children: full width, content height and zero weight, so neither child
        // takes spare space and centre gravity keeps the pair in the middle.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.f);

        mText = new TextView(mContext){
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // limits the text width to at most 800dp
                int desiredWidth = UIProperties.dipToPix(800);
                // The incoming mode is dropped and the width is always forced EXACTLY. If 800dp is
                // 1600 px, a 1200 px spec stays 1200 exact, while a 2000 px spec is cut to 1600
                // exact.
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                if (widthSize > desiredWidth)
                    widthSize = MeasureSpec.makeMeasureSpec(desiredWidth,
                            MeasureSpec.EXACTLY);
                else
                    widthSize = MeasureSpec.makeMeasureSpec(widthSize,
                            MeasureSpec.EXACTLY);
                super.onMeasure(widthSize, heightMeasureSpec);
            }
        };

        mText.setText(R.string.dfm_user_info_choose_app_on_dfm);
        mText.setGravity(Gravity.CENTER);
        mText.setTextSize(TypedValue.COMPLEX_UNIT_PT, UIProperties.pt(13,12,10,9));
        mText.setTextColor(mContext.getResources().getColor(R.color.photodesk_text_color));

        mProgress = new ProgressBar(mContext);
        // A top padding of 70dp separates the spinner from the hint text.
        mProgress.setPadding(0, UIProperties.dipToPix(70), 0, 0);
        mProgress.setIndeterminate(true);

        addView(mText, lp);
        addView(mProgress, lp);
    }
}
