/*
 * Builds one row of the checkout overview: a padded light-background layout holding a vertical
 * text stack. The stack has a name label, then an optional title, then an optional sub-text. An
 * edit icon can be pinned to the top right. The constructor builds the stack first, because
 * createTitle inserts by index and relies on the name label already being there. The setters
 * replace the title or sub-text views after construction. Those setters let callers fill a row
 * once asynchronous data arrives.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

public class ViewEntry extends RelativeLayout {

    /**
     * Vertical stack that owns all text views of the row. The name label is always child 0, the
     * title is inserted at index 1, and the sub-text is appended last.
     */
    protected ViewGroup mContent;
    private TextView mTitle;
    private TextView mSubText;

    public ViewEntry(Context context, boolean gutterLeft, int icon, String name, String title, String subText) {
        this(context, gutterLeft, icon, name, title, subText, false, false);
    }

    public ViewEntry(Context context, boolean gutterLeft, int icon, String name, String title, String subText, boolean grayedOutValue,
                     boolean paddingRight) {
        super(context);
        setBackgroundColor(context.getResources().getColor(R.color.light_background));

        // Vertical padding is one margin. The horizontal gutter is doubled on tablets, so with a
        // margin of 8 px a tablet row gets 16 px on the left and right.
        int margin = UIProperties.GetMargin();
        int gutter;
        if (UIProperties.IsScreenTablet()) {
            gutter = UIProperties.GetMargin() * 2;
        } else {
            gutter = UIProperties.GetMargin();
        }
        setPadding(gutter, margin, gutter, margin);

        // Despite its name, this flag adds a faded edit icon, capped at 24 dp square and aligned
        // to the parent's top right. ViewExpressOverview passes its "selectable" flag here, so
        // only editable rows show the icon.
        if (paddingRight) {
            ImageView image = new ImageView(context);
            image.setId(24125);
            image.setMaxHeight(UIProperties.dipToPix(24));
            image.setMaxWidth(UIProperties.dipToPix(24));
            image.setAlpha(0.45f);
            image.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ico_common_edit));
            image.setAdjustViewBounds(true);

            RelativeLayout.LayoutParams paramsImage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramsImage.addRule(ALIGN_PARENT_RIGHT);
            paramsImage.addRule(ALIGN_PARENT_TOP);

            addView(image, paramsImage);
        }

        mContent = new LinearLayout(getContext());
        ((LinearLayout) mContent).setOrientation(LinearLayout.VERTICAL);
        // The stack spans the full row width.
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.addRule(ALIGN_PARENT_LEFT);
        addView(mContent, p);

        // The name label must be added before any title, because createTitle inserts at index 1
        // directly behind it.
        TextView tvName = new TextView(getContext());
        tvName.setText(name);
        tvName.setTextColor(getContext().getResources().getColor(R.color.href));

        RelativeLayout.LayoutParams ppp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ppp.bottomMargin = UIProperties.GetMargin();
        mContent.addView(tvName, ppp);

        // A null title or sub-text creates no view, so mTitle or mSubText stays null until the
        // matching setter runs.
        if (title != null) {
            createTitle(title);
        }
        if (subText != null) {
            mSubText = createSubText(subText, grayedOutValue);
        }
    }

    /**
     * Removes any previous title and inserts a new one at index 1, keeping the title between the
     * name and the sub-text. A null title still yields a view, but one set to GONE. This is how
     * setTitle(null) hides the line.
     */
    protected TextView createTitle(String title) {
        if (mTitle != null) {
            mContent.removeView(mTitle);
        }
        mTitle = new TextView(getContext());
        mTitle.setText(title);

        RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pp.bottomMargin = UIProperties.GetMarginMin();
        // Insert directly after the name label
        mContent.addView(mTitle, 1, pp);

        if (title == null) {
            mTitle.setVisibility(View.GONE);
        }
        return mTitle;
    }

    /**
     * The removal here repeats the one inside createTitle. Removing an already removed view leaves
     * the stack unchanged, so the result is one title at index 1.
     */
    public void setTitle(String title) {
        if (mTitle != null) {
            mContent.removeView(mTitle);
        }
        mTitle = createTitle(title);
    }

    /**
     * Appends to the end of the stack, so the sub-text stays below the name and the title. Grayed
     * text gets a fixed colour constant, otherwise the theme default applies. Null text gives a
     * GONE view.
     */
    protected TextView createSubText(String subText, boolean grayedOutValue) {
        TextView value = new TextView(getContext());
        value.setText(subText);
        if (grayedOutValue) {
            int c = 0xffafafaf;
            value.setTextColor(c);
        }
        mContent.addView(value);

        if (subText == null) {
            value.setVisibility(View.GONE);
        }

        return value;
    }

    /**
     * Replaces any earlier sub-text view. With a null text the row keeps a hidden placeholder at
     * the end of the stack.
     */
    public void setSubText(String subText, boolean grayedOutValue) {
        if (mSubText != null) {
            mContent.removeView(mSubText);
        }
        mSubText = createSubText(subText, grayedOutValue);
    }
}
