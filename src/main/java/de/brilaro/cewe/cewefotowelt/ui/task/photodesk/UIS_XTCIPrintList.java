/*
 * Print-list screen priced from the local article provider's base prices, where going forward
 * calls order on the project. Photoprint articles are offered in the order of ARTICLES_SORT_ORDER,
 * followed by any others in provider order. getStandardFormat picks a default article from one of
 * three priority lists. Totals are computed on a background task with a per-call cache, so each
 * article's base price is looked up once.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.photodesk;

import android.view.View;

import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.generic.UIS_ShoppingcartGeneric;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.AbsUIS_PrintList;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.PrintType;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.i18n.Money;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;

public class UIS_XTCIPrintList extends AbsUIS_PrintList<UIController, ActivityCeweFotowelt> {


    /**
     * Display order for known photoprint ids; provider ids missing here are still offered, after
     * these.
     */
    private static String[] ARTICLES_SORT_ORDER = {"9008", "8157", "9395", "8117", "9009", "8158", "9396", "8118", "8802",
            "8804", "9011", "9012", "9397", "9398", "8828", "8829", "7230", "7232", "9014", "8159",
            "9399", "8119", "8803", "8805", "7231", "7233", "9400", "9015", "9016", "9041"};

    /**
     * Default-format candidates tried in order by getStandardFormat; the two lists below hold the
     * same ids in other orders for the flag-selected cases.
     */
    private static String[] DEFAULT_ARTICLES_PRIORITY = {"9011", "9012", "9397", "9398", "8828", "8829", "7230", "7232",
            "9009", "8158", "9396", "8118", "8802", "8804", "9014", "8159",
            "9399", "8119", "8803", "8805", "7231", "7233", "9008", "8157", "9395", "8117"};

    private static String[] HARTLAUER_ARTICLES_PRIORITY = {"9009", "8158", "9396", "8118", "8802", "8804", "9011", "9012", "9397", "9398",
            "8828", "8829", "7230", "7232", "9014", "8159", "9399", "8119", "8803", "8805", "7231", "7233", "9008", "8157", "9395", "8117"};

    private static String[] KRUIDVAT_DEFAULT_ARTICLES_PRIORITY = {"9009", "8158", "9396", "8118", "8802", "8804", "9011", "9012",
            "9397", "9398", "8828", "8829", "7230", "7232", "9008", "8157", "9395", "8117", "9014", "8159", "9399", "8119", "8803", "8805", "7231", "7233"};


    public UIS_XTCIPrintList(final UIController controller, final CWProjectAbstractPrints project, final String menutext, final View... addflashviews) throws SwitchingException {
        super(controller, project, menutext, addflashviews);
    }

    @Override
    protected AbsUserInterfaceState createUIS_Shoppingcart() throws SwitchingException {
        return new UIS_ShoppingcartGeneric(getController());
    }

    /**
     * The first flag wins if both are set. Returns the first id in the chosen list that the
     * provider has, so the result depends on the loaded articles. If none is found it returns 9008
     * without checking it.
     */
    public static String getStandardFormat(ArticleProvider articleProvider, boolean kruidvat, boolean hartlauer) {
        String[] priority;
        if (kruidvat) {
            priority = KRUIDVAT_DEFAULT_ARTICLES_PRIORITY;
        } else if (hartlauer) {
            priority = HARTLAUER_ARTICLES_PRIORITY;
        } else {
            priority = DEFAULT_ARTICLES_PRIORITY;
        }

        for (String p : priority) {
            if (articleProvider.hasArticle(Integer.valueOf(p))) {
                return p;
            }
        }

        return "9008";
    }

    @Override
    protected void goToNextState() {
        order(getProject());
    }

    @Override
    protected Task<Money> calculatePrice(final Collection<Print> prints) {
        // Prints whose article the provider cannot find are logged and skipped, and NoData is
        // returned only if no print was priced. Example: two prints of one id with 3 and 2 copies
        // at base price 0.30 fetch the price once and total 1.50.
        return Task.create(Exec.inBackground(), () -> {
            HashMap<Integer, Money> prices = new HashMap<>();
            Money tmp = null;

            for (Print print : prints) {
                try {
                    // The whole article id is parsed as an integer and used as the cache key.
                    Integer articleID = Integer.parseInt(print.articleId().get());

                    Money price = prices.get(articleID);

                    if (price == null) {
                        price = mController.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider().getArticleBasePrice(articleID);
                        prices.put(articleID, price);
                    }

                    if (tmp == null) {
                        tmp = price.mul(print.quantity().get());
                    } else {
                        tmp = tmp.add(price.mul(print.quantity().get()));
                    }
                } catch (EntityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (tmp == null) {
                return Result.err(new DSErr(DSErr.DSErrType.NoData));
            }
            return Result.ok(tmp);
        });
    }

    @Override
    protected List<PrintType> getPrintFormats() {
        final ArrayList<PrintType> res = new ArrayList<>();
        try {
            CWResources factory = mController.getCEWE().getModule(CWMResources.class).getFactory();
            List<Integer> prints = factory.getArticleProvider().getArticles(ArticleCategory.Photoprint);
            // Each listed id found among the provider's photoprints is added and removed from that
            // list, so the next loop adds only the remaining ids, in provider order.
            for (String s : ARTICLES_SORT_ORDER) {
                int valint = Integer.parseInt(s);

                for (Integer i : prints) {
                    if (valint == i) {
                        PrintType printType = new PrintType();
                        printType.setId("" + i);
                        printType.setName(factory.getArticleProvider().getName(i));
                        res.add(printType);
                        prints.remove(i);
                        break;
                    }
                }
            }

            for (Integer i : prints) {
                PrintType printType = new PrintType();
                printType.setId("" + i);
                printType.setName(factory.getArticleProvider().getName(i));
                res.add(printType);
            }

            // Raised when the provider offers no photoprint articles; only EntityNotFoundException
            // is caught below, so this reaches the caller.
            if (res.size() == 0) {
                throw new IllegalStateException("Zero prints!");
            }

        } catch (EntityNotFoundException e) {
            // On a name lookup failure the remaining ids are skipped and the formats gathered so
            // far are returned.
            e.printStackTrace();
        }

        return res;
    }

    @Override
    protected boolean showPriceDisclaimer() {
        return true;
    }

}
