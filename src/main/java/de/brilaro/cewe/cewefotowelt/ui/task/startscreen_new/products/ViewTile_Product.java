/*
 * Shows one product as a start-screen tile: initContent builds a ViewTileProduct and fills its
 * image and either its title or brand flag on a forked thread, while a selection switches the view
 * context to this tile's selection state. Detaching from the window interrupts that thread.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import android.view.View;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileProduct;
import de.brilaro.core.concurrent.Forked;

public class ViewTile_Product extends AbsViewSelStateTile<ISelectionState> {

    /**
     * Thread filling the tile's content; kept so it can be interrupted on detach.
     */
    Thread mSetter;

    public ViewTile_Product(ViewContext viewContext, ISelectionState state, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
        super(viewContext, state, listener);
    }

    @Override
    protected View initContent() {
        ViewContext vc = getViewContext();
        Product p = getState().getProduct();
        ViewTileProduct b = new ViewTileProduct(getContext());

        // The tile is returned at once and filled in asynchronously.
        mSetter = Forked.fork(() -> {
            b.setImage(p.getImageRes());
            // Without an enabled brand flag the value is 0 and the tile title is shown instead of
            // a flag.
            int brandFlag = p.showBrandFlagIfAvailable(getContext()) ? p.getBrandFlagRes() : 0;

            if (brandFlag == 0)
                b.setTitle(p.getTileTitle(vc));
            else
                b.setBrandFlag(brandFlag);
        });
        return b;
    }

    @Override
    public void switchToNextChoice() {
        UtilSelectionState.switchToChoice(getViewContext(), getState());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Null until initContent has run.
        if(mSetter != null)
            mSetter.interrupt();
    }
}
