package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.List;
import java.util.concurrent.Future;

/**
 * A start screen as its product tiles (ViewProduct) see it: its styles, sizes, images and the
 * price list it opens.
 */
public interface ICeweScreen {
    Context getContext();

    UIController getUIController();

    int getMarginSmall();

    int getMarginMed();

    int getMarginBig();

    /**
     * The unit of the text sizes (a TypedValue.COMPLEX_UNIT_* value).
     */
    int getTextSizeType();

    float getTextSizeSmall();

    float getTextSizeMed();

    float getTextSizeBig();

    void initStyleButton(Button button);

    void initStyleTile(View view);

    void initStyleTileBackground(View view, Bitmap background);

    Bitmap getStartScreenBitmap(String imageId);

    Future<Bitmap> getStartScreenBitmapAsync(String imageId);

    void openPriceList(List<PriceListCategories> categories, ArticleCategory selected);
}
