/*
 * Single printer entry in the chooser list: a centred, full-width text line on the light
 * background, with top and bottom padding and text size all taken from UIProperties.pixToDip(55f).
 */
package de.brilaro.cewe.applib.print.ui.task.printer.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.print.R;

public class ViewPrinterRow extends LinearLayout
{
    TextView mDfmText;
    Context mContext;

    public ViewPrinterRow(Context context)
    {
        super(context);
        mContext = context;
        // The text spans the row's width and wraps its height, so the row's height is the text
        // height plus the top and bottom padding.
        LinearLayout.LayoutParams lpChildFill = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        setPadding(0, UIProperties.pixToDip(55f), 0, UIProperties.pixToDip(55f));
        mDfmText = new TextView(mContext);
        mDfmText.setGravity(Gravity.CENTER);
        mDfmText.setTextColor(mContext.getResources().getColor(R.color.photodesk_text_color));
        mDfmText.setTextSize(UIProperties.pixToDip(55f));

        setGravity(Gravity.CENTER);
        setBackgroundColor(mContext.getResources().getColor(R.color.light_background));
        addView(mDfmText, lpChildFill);
    }

    /**
     * This sets text to show in the printer row view.
     * @param dfm return value of getInfo("desc")
     */
    public void setText(String dfm){
        mDfmText.setText(dfm);
    }
}
