/*
 * Shows the photobook tile at a fixed aspect ratio, clipped through a MaskedFrameLayout component
 * that wraps dispatchDraw and follows the attach and detach calls. Its layout is inflated and
 * bound on an async init thread, and view changes are posted to the main thread. A boolean
 * resource picks one of three looks: a key visual bitmap, the photobook brand flag, or the plain
 * product title. A click notifies the optional listener, then switches the view context to the
 * given selection state.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewFixedAspectRatio;
import de.brilaro.cewe.applib.core.ui.views.MaskedFrameLayout;
import de.brilaro.cewe.applib.core.utils.UtilResources;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.KeyVisual;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.KeyVisualGenerator;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewResourceImage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.core.log.Log;

public class ViewTile_ProductPhotobook extends ViewFixedAspectRatio{

    @BindView(R.id.product_title)
    TextView mTitle;

    @BindView(R.id.image)
    ViewResourceImage mImage;

    @BindView(R.id.key_visual)
    ImageView mKeyVisual;

    @BindView(R.id.key_visual_frame)
    ViewGroup mKeyVisualFrame;

    @BindView(R.id.product_tile_brand_text)
    ViewGroup mTitleFrame;

    @BindView(R.id.product_tile_brand_flag)
    ViewResourceImage mBrandFlag;

    View mContent;

    /**
     * Applies the mask to this view's drawing; it needs the attach and detach calls forwarded
     * below.
     */
    MaskedFrameLayout.ViewComponent mMaskComponent = new MaskedFrameLayout.ViewComponent(this);

    /**
     * Holds the async init thread returned by UIController.asyncViewInit.
     */
    Thread mWorker;

    public ViewTile_ProductPhotobook(@NonNull final ViewContext context, ISelectionState state, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
        super(context.getContext());
        // The listener is told first, and the state switch happens even when no listener was
        // given.
        setOnClickListener((v) -> {
            if (listener != null)
                listener.onSwitchToNextState();
            UtilSelectionState.switchToChoice(context, state);
        });
        init(context);
    }

    protected void init(ViewContext context) {
        // Set synchronously so the first measure already uses the fixed ratio, before any content
        // exists.
        setAspectRatio(UtilResources.getFloat(getContext(), R.dimen.product_tile_photobook_aspect_ratio));


        mWorker = UIController.asyncViewInit(() -> {
            View child = LayoutInflater.from(getContext()).inflate(R.layout.view_tile_product_photobook, this, false);
            mContent = child;
            // Binds the annotated fields to views in the inflated child, which is not attached
            // yet.
            ButterKnife.bind(this, child);

            final Product product = Product.PHOTOBOOK;

            // The child is added on the main thread; the branch below runs on the worker thread
            // and posts each view change separately.
            main.run(()->{
                mImage.setImageResource(product.getImageRes());
                addView(child);
            });
            // determine what kind of layout to choose
            if (getContext().getResources().getBoolean(R.bool.starscreen_show_ille)) {
                // The key visual is decoded to a 150 dp square.
                int rasterSize = UIProperties.dipToPix(150);
                try {
                    // Decoding runs on the worker thread; only the finished bitmap is posted to
                    // the main thread.
                    final Bitmap bitmap = KeyVisual.getKeyVisualIlle(getContext()).loadBitmap(getContext(), rasterSize, rasterSize);
                    main.run(() ->  mKeyVisual.setImageBitmap(bitmap));
                } catch (KeyVisualGenerator.DecodingException e) {
                    // On a decoding error the error is logged and the key visual stays empty.
                    Log.e(getClass(),e);
                } catch (InterruptedException e) {
                    // interrupted while loading, nothing left to show
                    return;
                }
            } else if (getContext().getResources().getBoolean(R.bool.startscreen_show_photobook_brand_flag)) {
                main.run(() -> {
                    mKeyVisualFrame.setVisibility(GONE);
                    mBrandFlag.setVisibility(VISIBLE);
                    // PHOTOBOOK's show-flag resource is this same boolean, so the check passes
                    // again here and the start_brand_cfb drawable is set.
                    int brandFlag = product.showBrandFlagIfAvailable(getContext()) ? product.getBrandFlagRes() : 0;

                    if (brandFlag != 0)
                        mBrandFlag.setImageResource(brandFlag);
                });
            } else {
                // The title string is read on the worker thread and only the finished text is
                // posted.
                final String t = product.getTitle(context);
                main.run(() -> {
                    mKeyVisualFrame.setVisibility(GONE);
                    mTitleFrame.setVisibility(VISIBLE);
                    mTitle.setText(t);
                });
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The mask component receives a callback to the superclass drawing, so the children are
        // drawn through it.
        mMaskComponent.dispatchDraw(canvas, () -> ViewTile_ProductPhotobook.super.dispatchDraw(canvas));
    }

    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mMaskComponent.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mMaskComponent.onAttachedToWindow();
    }
}
