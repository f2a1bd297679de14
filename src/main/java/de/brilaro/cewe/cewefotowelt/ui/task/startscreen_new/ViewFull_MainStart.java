package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewTile_Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewTile_ProductPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.more.SelectionStateMore;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileProduct;

/**
 * The start page: a tile per product the start screen offers (in the season's order), then the
 * "more" tile. A tile opens its product's page.
 */
public class ViewFull_MainStart extends AbsViewStart {

    public ViewFull_MainStart(ViewContext viewContext) {
        super(viewContext);
        ScrollView scroll = new ScrollView(getContext());
        addView(scroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout tiles = new LinearLayout(getContext());
        tiles.setOrientation(LinearLayout.VERTICAL);
        int padding = UIProperties.dipToPix(8);
        tiles.setPadding(padding, padding, padding, padding);
        scroll.addView(tiles, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        for (Product product : Product.getValidValues(viewContext)) {
            View tile = product == Product.PHOTOBOOK
                    ? new ViewTile_ProductPhotobook(viewContext, product.createSelectionState(viewContext), null)
                    : new ViewTile_Product(viewContext, product.createSelectionState(viewContext), null);
            add(tiles, tile);
        }

        ViewTileProduct more = new ViewTileProduct(getContext());
        more.setImage(R.drawable.prod_more_products_01);
        more.setTitle(getContext().getString(R.string.tab_more));
        more.setOnClickListener(v -> UtilSelectionState.switchToChoice(viewContext, new SelectionStateMore()));
        add(tiles, more);
    }

    private static void add(LinearLayout tiles, View tile) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = UIProperties.dipToPix(8);
        tiles.addView(tile, params);
    }
}
