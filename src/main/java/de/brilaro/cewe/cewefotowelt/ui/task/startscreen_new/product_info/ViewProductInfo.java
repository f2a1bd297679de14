/*
 * Product-detail panel with title, subtitle, price, a list of sub-products, optional text
 * sections, a price disclaimer and a footer. The constructor inflates the layout on a background
 * init path and signals mLoaded once the view fields are set. Every setter waits on mLoaded, so it
 * can block its caller and throws InterruptedException, and then posts the UI change to the main
 * looper. showAsDialog wraps the panel in a fullscreen dialog. When that dialog closes
 * automatically, the static sSavedDialog keeps the subclass name and saved state. reopenDialog
 * then builds a new instance by reflection and restores it. Restoring runs the reconstruction
 * method with the saved enum and shows the dialog again.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialog;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewChoicePageLayout;
import de.brilaro.core.concurrent.SimpleCondition;

public abstract class ViewProductInfo extends FrameLayout {
    /**
     * Static, so it holds at most one saved dialog for all instances. The dismiss listener sets or
     * clears it, and reopenDialog consumes it.
     */
    public static Bundle sSavedDialog;
    protected ViewGroup mMainTextFrame;
    protected ViewGroup mTeaserFrame;
    protected ViewGroup mDeliveryTextFrame;
    protected ViewGroup mCategoriesTextFrame;
    protected ViewGroup mMainLayout;

    /**
     * Guards every view field below. Each accessor waits on it before reading a field that the
     * background init assigns.
     */
    protected SimpleCondition mLoaded = new SimpleCondition();
    protected TextView mTitle;
    protected TextView mSubtitle;
    protected TextView mPrice;
    protected ViewGroup mSubProductInfos;
    protected TextView mTeaser;
    protected TextView mMainText;
    protected TextView mPriceDisclaimer;
    protected TextView mDeliveryText;
    protected TextView mCategoriesText;
    protected ViewGroup mFooterFrame;
    protected FullscreenDialog mDialog;
    /**
     * Created lazily in postDelayed and bound to the main looper. Posted work therefore reaches
     * the UI thread whether or not this view is attached yet.
     */
    Handler mMainHandler;

    /**
     * The enum written by onSaveInstanceState through putEnum and handed to the reconstruction
     * method on restore.
     */
    Enum mReconstructionArgs;
    ReconstructionMethod mReconstructionMethod;

    /**
     * Inflates with a null parent and attaches the layout later, on the main thread, with addView.
     */
    public ViewProductInfo(@NonNull final Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // the layout is inflated in the background; mLoaded is signalled once the views are available
        UIController.asyncViewInit(() -> {
            mMainLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.view_product_info, null);
            mTitle = (TextView) mMainLayout.findViewById(R.id.title);
            mSubtitle = (TextView) mMainLayout.findViewById(R.id.subtitle);
            mPrice = (TextView) mMainLayout.findViewById(R.id.price);
            mSubProductInfos = (ViewGroup) mMainLayout.findViewById(R.id.subproduct_infos);
            mTeaser = (TextView) mMainLayout.findViewById(R.id.teaser);
            mMainText = (TextView) mMainLayout.findViewById(R.id.main_text);
            mMainTextFrame = (ViewGroup) mMainLayout.findViewById(R.id.main_text_frame);
            mTeaserFrame = (ViewGroup) mMainLayout.findViewById(R.id.teaser_frame);
            mPriceDisclaimer = (TextView) mMainLayout.findViewById(R.id.price_disclaimer);
            mDeliveryText = (TextView) mMainLayout.findViewById(R.id.delivery_text);
            mDeliveryTextFrame = (ViewGroup) mMainLayout.findViewById(R.id.delivery_text_frame);
            mCategoriesText = (TextView) mMainLayout.findViewById(R.id.categories_text);
            mCategoriesTextFrame = (ViewGroup) mMainLayout.findViewById(R.id.categories_text_frame);
            mFooterFrame = (ViewGroup) mMainLayout.findViewById(R.id.footer_frame);
            LinearLayout contentLayout = (LinearLayout) mMainLayout.findViewById(R.id.content_layout);
            // Keeps the other three paddings and sets the bottom padding to three times the
            // disclaimer dimension, for example 16px becomes 48px.
            contentLayout.setPadding(contentLayout.getPaddingLeft(), contentLayout.getPaddingTop(), contentLayout.getPaddingRight(), context.getResources().getDimensionPixelSize(R.dimen.disclaimer_padding_vertical) * 3);

            post(() -> {
                mPriceDisclaimer.setBackgroundColor(context.getResources().getColor(R.color.disclaimer_background_light));
                // Opaque black text (alpha ff) on the light disclaimer background.
                mPriceDisclaimer.setTextColor(0xff000000);
                addView(mMainLayout);
            });
            // Signalled after addView has been queued. Any setter that passes await then posts to
            // the same main handler, so its change runs after the layout is added.
            mLoaded.signal();
        });

    }

    public ViewProductInfo(@NonNull Context context) {
        this(context, null);
    }

    public ViewProductInfo(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Waits for the layout, then returns the frame directly, without posting.
     */
    public ViewGroup getFooterFrame() throws InterruptedException {
        mLoaded.await();
        return mFooterFrame;
    }

    /**
     * The view and params are captured, then added on the main thread in call order.
     */
    public void addToSubProductInfos(final View view, final LinearLayout.LayoutParams params) throws InterruptedException {
        mLoaded.await();
        post(() -> mSubProductInfos.addView(view, params));
    }

    /**
     * Adds a full-width sub-product row. When addSeparator is set, it also adds an empty spacer
     * whose height comes from subproduct_info_separator_height. Both go through the same posted
     * queue, so the spacer follows its row.
     */
    public void addSubProductInfo(SubProductInfo subProductInfo, boolean addSeparator) throws InterruptedException {
        ViewSubProductInfo viewSubProductInfo = new ViewSubProductInfo(getContext());
        viewSubProductInfo.setSubProductInfo(subProductInfo);
        addToSubProductInfos(viewSubProductInfo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (addSeparator) {
            addToSubProductInfos(new View(getContext()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getContext().getResources().getDimension(R.dimen.subproduct_info_separator_height)));
        }
    }


    public void setTitle(final String title) throws InterruptedException {
        mLoaded.await();
        post(() -> mTitle.setText(title));
    }

    public void setSubtitle(final String subtitle) throws InterruptedException {
        mLoaded.await();
        post(() -> mSubtitle.setText(subtitle));
    }

    public void setPrice(final String price) throws InterruptedException {
        mLoaded.await();
        post(() -> {
            mPrice.setText(price);
        });
    }

    /**
     * Null hides the whole frame. Any non-null string, even an empty one, shows the frame and sets
     * the text. The three setters below follow the same rule for their own sections.
     */
    public void setMainText(final String mainText) throws InterruptedException {
        mLoaded.await();
        post(() -> {
            if (mainText == null) {
                mMainTextFrame.setVisibility(View.GONE);
            } else {
                mMainTextFrame.setVisibility(View.VISIBLE);
                mMainText.setText(mainText);
            }
        });
    }

    public void setCategoriesText(final String categoriesText) throws InterruptedException {
        mLoaded.await();
        post(() -> {
            if (categoriesText == null) {
                mCategoriesTextFrame.setVisibility(View.GONE);
            } else {
                mCategoriesTextFrame.setVisibility(View.VISIBLE);
                mCategoriesText.setText(categoriesText);
            }
        });
    }

    public void setTeaserText(final String teaserText) throws InterruptedException {
        mLoaded.await();
        post(() -> {
            if (teaserText == null) {
                mTeaserFrame.setVisibility(View.GONE);
            } else {
                mTeaserFrame.setVisibility(View.VISIBLE);
                mTeaser.setText(teaserText);
            }
        });
    }

    public void setDeliveryText(final String deliveryText) throws InterruptedException {
        mLoaded.await();
        post(() -> {
            if (deliveryText == null) {
                mDeliveryTextFrame.setVisibility(View.GONE);
            } else {
                mDeliveryTextFrame.setVisibility(View.VISIBLE);
                mDeliveryText.setText(deliveryText);
            }
        });
    }

    public void setDisclaimerConfig(DisclaimerConfig disclaimerConfig) throws InterruptedException {
        mLoaded.await();
        // Like the other setters, this is posted to the main thread.
        post(() -> ViewChoicePageLayout.setDisclaimerConfig(mPriceDisclaimer, disclaimerConfig));
    }

    /**
     * Routes every post, including those of the setters above, through the main-looper handler
     * with no delay.
     */
    @Override
    public boolean post(Runnable action) {
        return postDelayed(action, 0);
    }

    @Override
    public boolean postDelayed(Runnable action, long delayMillis) {
        if (mMainHandler == null) {
            mMainHandler = new Handler(Looper.getMainLooper());
        }
        return mMainHandler.postDelayed(action, delayMillis);
    }

    /**
     * "__class" records the concrete subclass, so restoreInstance can build the same type from the
     * bundle.
     */
    public static Bundle saveInstanceBundle(ViewProductInfo view) {
        Bundle bundle = new Bundle();
        bundle.putString("__class", view.getClass().getName());
        bundle.putParcelable("__state", view.onSaveInstanceState());
        return bundle;
    }

    /**
     * Any reflection failure is rethrown unchecked. onRestoreInstanceState also shows the dialog
     * when a UIS_MainStart instance exists, so a successful restore then reopens it.
     */
    public static View restoreInstance(Bundle bundle, Context uiContext) {
        try {
            // getConstructor only finds public constructors, so each subclass needs a public
            // constructor that takes just a Context.
            Class<? extends ViewProductInfo> viewClass = (Class<? extends ViewProductInfo>) Class.forName(bundle.getString("__class"));
            ViewProductInfo viewProductInfo = viewClass.getConstructor(Context.class).newInstance(uiContext);
            viewProductInfo.onRestoreInstanceState(bundle.getParcelable("__state"));
            return viewProductInfo;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stores the enum's class name and ordinal under the key plus a suffix. For example, the key
     * "enum" gives "enum_class" and "enum_ord".
     */
    public static void putEnum(Bundle bundle, String key, Enum object) {
        bundle.putString(key + "_class", object.getClass().getName());
        bundle.putInt(key + "_ord", object.ordinal());
    }

    /**
     * Calls the enum class's static values() and indexes it with the saved ordinal, so the ordinal
     * is read against declaration order at restore time. Reflection errors are rethrown unchecked.
     */
    public static Enum getEnum(Bundle bundle, String key) {
        try {
            Class<? extends Enum> enumClass = (Class<? extends Enum>) Class.forName(bundle.getString(key + "_class"));
            return ((Enum[]) enumClass.getMethod("values").invoke(enumClass))[bundle.getInt(key + "_ord")];
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Nests the superclass state under "super" next to the enum entries. onRestoreInstanceState
     * unpacks this same layout.
     */
    @Nullable
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        Parcelable superState = super.onSaveInstanceState();
        bundle.putParcelable("super", superState);
        putEnum(bundle, "enum", mReconstructionArgs);
        return bundle;
    }

    /**
     * Only the enum ends up in the saved bundle; the method object is kept on this instance alone.
     */
    public <X> void setReconstructionMethod(ReconstructionMethod<X> reconstructionMethod, Enum reconstructionArgs) {
        this.mReconstructionArgs = reconstructionArgs;
        this.mReconstructionMethod = reconstructionMethod;
    }

    /**
     * Does nothing when no UIS_MainStart instance exists or no method is set. Otherwise the method
     * receives that screen's view context and the enum read from the bundle.
     */
    protected void reconstructFrom(Bundle bundle) {
        try {
            UIS_MainStart ui = UIS_MainStart.getInstance();
            if (ui != null && mReconstructionMethod != null) {
                mReconstructionMethod.reconstruct(ui.getViewContext(), getEnum(bundle, "enum"));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle built by onSaveInstanceState and passes the nested "super" state on
        // to FrameLayout.
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        reconstructFrom(bundle);
        // If the wait for the layout is interrupted, the dialog is not shown and the restore still
        // returns normally.
        try {
            UIS_MainStart ui = UIS_MainStart.getInstance();
            if (ui != null) {
                showAsDialog(ui.getViewContext());
            }
        } catch (InterruptedException e) {

        }
    }

    /**
     * Waits for the layout, then builds the dialog on the main thread with this view as its
     * content and st_tile_title_pip as its title. The next button only dismisses it, and each call
     * replaces mDialog.
     */
    public void showAsDialog(ViewContext viewContext) throws InterruptedException {
        mLoaded.await();
        post(() -> {
            mDialog = UtilDialog.createFullscreen((UIController) UIController.getInstance(viewContext.getContext()), this, viewContext.getContext().getString(R.string.st_tile_title_pip)).setNextButtonListener(dialog -> {
                dialog.dismiss();
            }).create();
            mDialog.setOnDismissListener(new Dialog.ListenerOnDismiss() {
                @Override
                public void onDismiss(Dialog dialog, boolean canceled) {
                    // keep the state when the dialog was closed automatically so it can be reopened later
                    if (FullscreenDialog.isAutoClosing(mDialog)) {
                        sSavedDialog = saveInstanceBundle(ViewProductInfo.this);

                    } else {
                        sSavedDialog = null;
                    }
                }
            });
            mDialog.show();
        });
    }

    /**
     * restoreInstance already shows the dialog through onRestoreInstanceState. The saved bundle is
     * cleared afterwards, so a second call does nothing.
     */
    public static void reopenDialog(Context uiContext) {
        if (sSavedDialog != null) {
            restoreInstance(sSavedDialog, uiContext);
            sSavedDialog = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * The enum argument comes from getEnum, and the view context comes from the current
     * UIS_MainStart instance.
     */
    public interface ReconstructionMethod<EnumType> {
        void reconstruct(ViewContext viewContext, EnumType arg) throws Exception;
    }
}
