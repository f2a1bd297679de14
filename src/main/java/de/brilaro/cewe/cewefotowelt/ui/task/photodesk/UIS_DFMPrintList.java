/*
 * Print-list screen for the fixed instant-print formats, priced through the store location's price
 * list rather than local base prices. The price is computed on a background task. The store's
 * price list is fetched, and each print is matched to an article by the part of its article id
 * after the colon. The lowest price of each matched article is multiplied by the print quantity
 * and summed. Going forward opens the download state.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.photodesk;

import android.content.Context;
import android.view.View;

import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.AbsUIS_PrintList;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.PrintType;
import de.brilaro.cewe.applib.print.ui.task.transfer.UIS_Download;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.UtilPhoto;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.i18n.Money;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;

public class UIS_DFMPrintList extends AbsUIS_PrintList<UIController, ActivityCeweFotowelt> {


    public UIS_DFMPrintList(final UIController controller, final CWProjectAbstractPrints project, final String menutext, final View... addflashviews) throws SwitchingException {
        super(controller, project, menutext, addflashviews);
        setIconActionButton(R.drawable.ic_wifi_white_24dp);
    }


    @Override
    protected void goToNextState() {
        setGoingForward(new OnSwitchState() {
            @Override
            public AbsUserInterfaceState switchState() throws SwitchingException {
                return new UIS_Download<>(mController, (CWProjectAbstractPrints) getProject(), "new Download");
            }
        });
    }

    @Override
    protected Task<Money> calculatePrice(final Collection<Print> prints) {
        // Errors with NoData when the project has no store location or no print could be priced,
        // and passes on any price-list request error unchanged.
        return Task.create(Exec.inBackground(), () -> {
            StoreLocation store = UtilPhoto.getStoreLocation(getProject());
            if (store == null) {
                return Result.err(new DSErr(DSErr.DSErrType.NoData));
            }
            XTCIService xtci = mController.getCEWE().getModule(CWMXTCIService.class).getXTCI();
            ArticleProvider articleProvider = mController.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();
            // await blocks this background thread until the price list has arrived.
            Result<PricelistResponse, AsyncErr> result = UtilPhoto.getPrices(store, xtci).await();
            if (result.hasErr()) {
                return Result.err(result.getErr());
            }
            PricelistResponse pricelistResponse = result.get();
            List<Article> articleList = pricelistResponse.getContent().getArticles().getArticles();
            List<SupportedPrint> supportedPrints = new ArrayList<>();
            for (Print print : prints) {
                // Keeps the text after the first colon, so DFM_InstantPrint:10x15ip becomes
                // 10x15ip; an id without a colon is used whole, because indexOf gives -1 and the
                // substring starts at 0.
                String articleType = print.articleId().get().substring(print.articleId().get().indexOf(':') + 1);
                SupportedPrint supportedPrint = new SupportedPrint();
                supportedPrint.supportedArticleType = articleType;
                supportedPrint.print = print;
                supportedPrints.add(supportedPrint);
            }


            for (SupportedPrint supportedPrint : supportedPrints) {
                // There is no break, so if several articles share the type, the last match in the
                // list sets the article and price.
                for (Article article : articleList) {
                    if (article.getType().equals(supportedPrint.supportedArticleType)) {
                        supportedPrint.article = article;
                        supportedPrint.price = UtilProductInfo.getLowestPrice(article, articleProvider, false);
                    }
                }
            }
            Money price = null;

            // The first priced print seeds the total, and prints with no matching article are left
            // out rather than failing the sum. Example: 0.50 times 4 plus 0.80 times 2 gives 3.60.
            for (SupportedPrint supportedPrint : supportedPrints) {
                if (price == null && supportedPrint.price != null) {
                    price = supportedPrint.price.mul(supportedPrint.print.quantity().get());
                } else if (supportedPrint.price != null) {
                    price = price.add(supportedPrint.price.mul(supportedPrint.print.quantity().get()));
                }
            }
            if (price == null) {
                return Result.err(new DSErr(DSErr.DSErrType.NoData));
            }
            return Result.ok(price);
        });
    }


    @Override
    protected AbsUserInterfaceState createUIS_Shoppingcart() throws SwitchingException {
        return null;
    }

    /**
     * Builds a new list on each call in this fixed order; the format returned by getStandardFormat
     * is the second entry.
     */
    public static List<PrintType> getSupportedPrintFormats(Context context){
        ArrayList<PrintType> res = new ArrayList<>();
        res.add(PrintType.fromId("DFM_InstantPrint:15x20ip", context));
        res.add(PrintType.fromId("DFM_InstantPrint:10x15ip", context));
        res.add(PrintType.fromId("DFM_InstantPrint:13x18ip", context));
        return res;
    }

    @Override
    protected List<PrintType> getPrintFormats() {
        return getSupportedPrintFormats(mContext);
    }

    @Override
    protected boolean showPriceDisclaimer() {
        // The disclaimer is shown exactly when a store location exists, which is the same
        // condition calculatePrice needs to fetch prices.
        return UtilPhoto.getStoreLocation(getProject()) != null;
    }

    public static String getStandardFormat(){
        return "DFM_InstantPrint:10x15ip";
    }

    private class SupportedPrint {
        Print print;
        String supportedArticleType;
        Article article;
        Money price;
    }

}
