package de.brilaro.cewe.applib.core.ui.model;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.log.Log;

/**
 * The price disclaimer shown under prices: whether the prices include VAT and that shipping costs
 * come on top. The VAT part follows the installed resources (ArticleProvider.pricesIncludesVAT).
 */
public class PriceDisclaimer {

    /**
     * Where the disclaimer is shown. The cart says that shipping is calculated at checkout; the
     * other places name the shipping costs.
     */
    public enum DisclaimerType {
        NORMAL,
        CART,
        PRODUCT_DETAILS,
        PRICELIST
    }

    /**
     * The full disclaimer as HTML. With withLink the shipping part is underlined: it is the part a
     * caller makes clickable to open the price list.
     */
    public static String getPriceDisclaimer(UIController controller, DisclaimerType type, boolean withLink) {
        Context context = controller.getContext();
        String vat = context.getString(pricesIncludeVAT(controller) ? R.string.price_disclaimer_incl_vat : R.string.price_disclaimer_excl_vat);
        String shipping = context.getString(type == DisclaimerType.CART ? R.string.price_disclaimer_shipping_at_checkout : R.string.price_disclaimer_plus_shipping);
        if (withLink) {
            shipping = "<u>" + shipping + "</u>";
        }
        return "* " + vat + " " + shipping;
    }

    /**
     * The short form for narrow places (portrait bars): just the VAT part.
     */
    public static String getShortDisclaimer(Context context, DisclaimerType type, boolean withLink) {
        boolean inclVAT = true;
        try {
            inclVAT = pricesIncludeVAT(UIController.getInstance(context));
        } catch (RuntimeException e) {
            Log.e(PriceDisclaimer.class, e);
        }
        String text = "* " + context.getString(inclVAT ? R.string.price_disclaimer_incl_vat : R.string.price_disclaimer_excl_vat);
        return withLink ? "<u>" + text + "</u>" : text;
    }

    /**
     * A small grey footnote holding the disclaimer; a tap runs onClick when one is given.
     */
    public static View createPricedisclaimerFootnoteView(Context context, View.OnClickListener onClick, DisclaimerType type) {
        TextView footnote = new TextView(context);
        footnote.setText(Html.fromHtml(getPriceDisclaimer(UIController.getInstance(context), type, onClick != null)));
        footnote.setTextColor(Color.GRAY);
        footnote.setTextSize(12);
        int padding = UIProperties.dipToPix(8);
        footnote.setPadding(padding, padding, padding, padding);
        if (onClick != null) {
            footnote.setOnClickListener(onClick);
        }
        return footnote;
    }

    private static boolean pricesIncludeVAT(UIController controller) {
        try {
            ArticleProvider provider = controller.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();
            return provider.pricesIncludesVAT();
        } catch (Exception e) {
            Log.e(PriceDisclaimer.class, "VAT setting not readable, assuming prices include VAT", e);
            return true;
        }
    }
}
