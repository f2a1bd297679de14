/*
 * Lays out the order-success content as a vertical stack of a hidden title, a description and, for
 * most build store values, a rate-the-app link. The constructor reads the background color, builds
 * the children, and then sizes padding and margins from the controller's dimensions. Portrait uses
 * the controller width and landscape uses its height. The owning screen fills in the texts
 * afterwards.
 */
package de.brilaro.cewe.applib.core.ui.task.ordersuccess;

import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.UnconfirmedOrdersToken;
import de.brilaro.cewe.applib.core.utils.Compat;

public class ViewOrderSuccess extends LinearLayout {

    protected TextView mTitle;
    protected TextView mDescription;

    protected UIController mController;
    private int mBackgroundColor;
    protected TextView mRating;

    public ViewOrderSuccess(UIController controller) {
        super(controller.getContext());
        mController = controller;
        // Read before createGUI because createGUI applies this color.
        mBackgroundColor = mController.getContext().getResources().getColor(R.color.light_background);
        createGUI();
        // Must follow createGUI, since the margins are set on layout params that the children
        // receive there.
        arrangeLayoutAccordingToOrientation();
    }

    private void createGUI() {

        setOrientation(VERTICAL);
        // This one params instance is shared by all children, so a margin set through any child
        // applies to every child added with it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);

        setBackgroundColor(mBackgroundColor);

        mTitle = new TextView(mController.getContext());
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25f);
        mTitle.setTextColor(mController.getContext().getResources().getColor(R.color.photodesk_text_color));
        addView(mTitle, params);
        // Hidden until setTitleText is called, so an unset title takes no space.
        mTitle.setVisibility(GONE);

        mDescription = new TextView(mController.getContext());
        mDescription.setGravity(Gravity.CENTER);
        mDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);
        mDescription.setTextColor(mController.getContext().getResources().getColor(R.color.photodesk_text_color));
        addView(mDescription, params);

        // The rating link is added for every build store value except "BILLINGADDRESS_OR_DIRECT".
        if(!((AbsActivityCewe) mController.getActivity()).getWDYApplication().getBuildAppstore().equals("BILLINGADDRESS_OR_DIRECT")){
            mRating = new TextView(mController.getContext());
            mRating.setGravity(Gravity.CENTER);
            mRating.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);
            mRating.setTextColor(getResources().getColor(R.color.href));

            mRating.setText(R.string.sc_completed_order_rateIt_button);

            mRating.setOnClickListener((view) -> {
                // The unconfirmed-orders token is cleared before the app store opens, the same as
                // pressing the order-success button.
                UnconfirmedOrdersToken.removeUnconfirmed();
                Compat.openAppStore((AbsActivityCewe) mController.getActivity());
            });


            addView(mRating, params);
        }
    }

    public void setTitleText(String text) {
        mTitle.setText(text);
        mTitle.setVisibility(VISIBLE);
    }

    public void setDescription(String description) {
        mDescription.setText(description);
    }

    private void arrangeLayoutAccordingToOrientation() {

        int bottomMargin;
        int padding;
        if (mController.getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait a width of 1080 gives a bottom margin of 45 and padding of 90; landscape
            // applies the same divisors to the height.
            bottomMargin = mController.getWidth() / 24;
            padding = mController.getWidth() / 12;

        } else {
            bottomMargin = mController.getHeight() / 24;
            padding = mController.getHeight() / 12;

        }

        // No bottom padding; the space below comes from the children's bottom margin instead.
        setPadding(padding, padding, padding, 0);
        // The rating link shares these params, so it gets the same bottom margin.
        setMargins(0, 0, 0, bottomMargin, mTitle, mDescription);


    }

    public static void setMargins(int left, int top, int right, int bottom, View... views) {
        for (View v : views) {
            setMargin(v, left, top, right, bottom);
        }
    }

    public static void setMargin(View v, int left, int top, int right, int bottom) {
        // Views whose params are not MarginLayoutParams are left unchanged without an error;
        // otherwise the margins are applied and a layout is requested so they take effect.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.setMargins(left, top, right, bottom);
            v.requestLayout();
        }
    }
}
