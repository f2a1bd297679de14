/*
 * Builds one shopping-cart row for a project: a preview box on the left, an edit icon on the
 * right, the title between them, the description under the title and the total price at the bottom
 * right. The constructor creates and places all children with RelativeLayout rules that refer to
 * each other's ids. It then calls adjustPaddingAndSizes, which sets padding, margins and icon size
 * for the parent controller's current orientation; onConfigurationChanged repeats that step.
 * setModel fills the texts and preview from a ModelProject and then calls the updateButtons hook.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.content.res.Configuration;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.wdg.android.AndroidBitmap;

public class ViewProjectInCart extends RelativeLayout {
    /**
     * Next id handed out by nid(). The edit button, title, description and total price get 1234 to
     * 1237 in that order, and the RIGHT_OF, LEFT_OF and BELOW rules below depend on these ids.
     */
    private int mNid = 1234;
    private ViewMode mViewMode;

    public static enum ViewMode {
        FULLBUTTONS, MENU
    }

    private ModelProject mModel;
    private AbsViewShoppingCart mParent;

    private RelativeLayout mPreviewLayout;
    private ViewImage mPreview;
    private ImageView mEditButton;
    private TextView mTitle;
    private TextView mDescription;
    private TextView mTotalPrice;
    /**
     * Chosen in the constructor; when false the row gets no bottom padding in either orientation.
     */
    private boolean mWithBottomPadding;

    public ViewProjectInCart(AbsViewShoppingCart parent, boolean withBottomPadding) {
        super(parent.getContext());
        mParent = parent;
        mWithBottomPadding = withBottomPadding;

        int padding = UIProperties.dipToPix(12);

        int smallPadding = UIProperties.dipToPix(24);

        // Preview container whose width is forced on every measure: exactly 56dp in portrait and
        // 160dp otherwise. The height spec is passed through unchanged, so the preview width
        // follows orientation changes without extra code.
        mPreviewLayout = new RelativeLayout(mParent.getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int targetSize;
                if (ViewProjectInCart.this.mParent.getController().getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    targetSize = UIProperties.dipToPix(56);
                } else {
                    targetSize = UIProperties.dipToPix(160);
                }

                widthMeasureSpec = MeasureSpec.makeMeasureSpec(targetSize, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        // Fixed id so the title and description can be placed RIGHT_OF this box.
        mPreviewLayout.setId(33333);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mPreview = new ViewImage(mParent.getContext());
        // Shows the parent's placeholder bitmap until setModel supplies a preview.
        mPreview.setBitmap(AndroidBitmap.wrap(mParent.mNoPreview));
        mPreview.setId(2222);
        mPreviewLayout.addView(mPreview, params);
        {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // This right margin is overwritten by adjustPaddingAndSizes once the constructor
            // finishes.
            layoutParams.setMargins(0, 0, padding, 0);
            addView(mPreviewLayout, layoutParams);
        }

        mEditButton = new ImageView(getContext());
        // Ids must be set before the title's rules below reference them.
        mEditButton.setId(nid());
        mEditButton.setMaxHeight(UIProperties.dipToPix(24));
        mEditButton.setMaxWidth(UIProperties.dipToPix(24));
        mEditButton.setAlpha(0.7f);
        mEditButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ico_common_edit_plus));
        mEditButton.setAdjustViewBounds(true);
        {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.setMargins(padding, 0, 0, 0);
            addView(mEditButton, layoutParams);
        }



        mTitle = new TextView(getContext());
        mTitle.setId(nid());

        mTitle.setTextColor(getContext().getResources().getColor(R.color.href));
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mTitle.setSelected(true);
        // The title may only stretch between the preview box and the edit icon, so a long title is
        // cut with an ellipsis at its end.
        mTitle.setEllipsize(TextUtils.TruncateAt.END);
        {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, mPreviewLayout.getId());
            layoutParams.addRule(RelativeLayout.LEFT_OF, mEditButton.getId());
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.setMargins(0, 0, 0, smallPadding);
            addView(mTitle, layoutParams);
        }

        mDescription = new TextView(getContext());
        mDescription.setId(nid());

        mDescription.setTextColor(Color.DKGRAY);
        mDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, mTitle.getId());
            layoutParams.addRule(RelativeLayout.RIGHT_OF, mPreviewLayout.getId());
            layoutParams.setMargins(0, 0, padding, smallPadding);
            addView(mDescription, layoutParams);
        }

        mTotalPrice = new TextView(getContext());
        mTotalPrice.setId(nid());

        // The price stays on a single line and sits at the bottom right below the description, so
        // it sets the row's lower edge.
        mTotalPrice.setSingleLine(true);
        mTotalPrice.setTextColor(Color.DKGRAY);
        mTotalPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mTotalPrice.setSelected(true);
        {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.BELOW, mDescription.getId());
            addView(mTotalPrice, layoutParams);
        }


        // Must run after every child is added, because it reads and casts the preview and edit
        // button layout params that addView set above.
        adjustPaddingAndSizes();
    }

    /**
     * Portrait uses 12dp left and right padding, 24dp top padding and 12dp margins beside the
     * preview and icon, and caps the icon at 24dp. Otherwise the top padding is 56dp and the right
     * padding 20dp. The left padding is 5% of the controller width (1080 px wide gives 54 px) and
     * is also used for both margins, and the icon is capped at 32dp. Bottom padding equals the top
     * padding only when mWithBottomPadding is set.
     */
    private void adjustPaddingAndSizes() {
        RelativeLayout.LayoutParams layoutParamsPreview = (LayoutParams) mPreviewLayout.getLayoutParams();
        RelativeLayout.LayoutParams layoutParamsEditButton = (LayoutParams) mEditButton.getLayoutParams();

        if (ViewProjectInCart.this.mParent.getController().getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            int padding = UIProperties.dipToPix(12);
            int bottomPaddingForLastElement = UIProperties.dipToPix(24);

            if(mWithBottomPadding) {
                setPadding(padding, bottomPaddingForLastElement, padding, bottomPaddingForLastElement);
            } else {
                setPadding(padding, bottomPaddingForLastElement, padding, 0);
            }

            layoutParamsPreview.setMargins(0, 0, padding, 0);
            layoutParamsEditButton.setMargins(padding, 0, 0, 0);

            mEditButton.setMaxHeight(UIProperties.dipToPix(24));
            mEditButton.setMaxWidth(UIProperties.dipToPix(24));
        } else {
            int padding = UIProperties.dipToPix(56);
            int leftPadding = (int)(mParent.getController().getWidth() * 0.05);
            int rightPadding = UIProperties.dipToPix(20);
            if(mWithBottomPadding) {
                setPadding(leftPadding, padding, rightPadding, padding);
            } else {
                setPadding(leftPadding, padding, rightPadding, 0);
            }

            layoutParamsPreview.setMargins(0, 0, leftPadding, 0);
            layoutParamsEditButton.setMargins(leftPadding, 0, 0, 0);

            mEditButton.setMaxHeight(UIProperties.dipToPix(32));
            mEditButton.setMaxWidth(UIProperties.dipToPix(32));
        }
    }

    /**
     * Returns the current id and advances it, so each call yields a new id within this row.
     */
    private int nid() {
        return mNid++;
    }

    public void setViewMode(ViewMode viewMode) {
        if (mViewMode == viewMode)
            return;

        mViewMode = viewMode;
    }

    public void setModel(ModelProject model) {
        mModel = model;
        // Quantity comes first, so quantity 3 and the title "Photobook" read "3× Photobook".
        mTitle.setText(model.getQuantity() + "× " + model.getTitle());
        // a project without a preview (none rendered yet) shows an empty image
        mPreview.setBitmap(model.getPreview() == null ? null : AndroidBitmap.wrap(model.getPreview()));

        mTotalPrice.setText(model.getTotalPrice());
        // A null description leaves whatever text the view already held.
        if (model.getDescription() != null) {
            mDescription.setText(model.getDescription());
        }

        updateButtons();
    }

    /**
     * Empty here; setModel calls it last, so an override sees the new model already on screen.
     */
    protected void updateButtons() {
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only padding, margins and icon size need redoing here; the preview width is recomputed
        // by its own onMeasure.
        adjustPaddingAndSizes();
    }

    public ModelProject getModel() {
        return mModel;
    }

    public void setProjectActionCallback(ProjectActionCallback projectActionCallback){

    };
}
