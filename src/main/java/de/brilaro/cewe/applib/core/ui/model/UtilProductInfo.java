package de.brilaro.cewe.applib.core.ui.model;

import android.content.Context;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.OrderCalculationShippingTime;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Vec2i;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Prices, sizes and shipping times of products as the start screen and the price lists show them.
 * Prices are read from the installed resources (ArticleProvider) and formatted with the app's
 * money Formatter.
 */
public class UtilProductInfo {

    /**
     * "from 12,99 €*": the lowest base price of the articles, or "" when none has a price.
     */
    public static String getLowestPrice(List<Integer> articleIds, ArticleProvider provider, Context context) {
        return getLowestPrice(articleIds, provider, context, true);
    }

    public static String getLowestPrice(List<Integer> articleIds, ArticleProvider provider, Context context, boolean withPrefix) {
        Money lowest = null;
        for (Integer id : articleIds) {
            try {
                Money price = provider.getArticleBasePrice(id);
                if (price != null && (lowest == null || price.longValue() < lowest.longValue())) {
                    lowest = price;
                }
            } catch (EntityNotFoundException e) {
                Log.d(UtilProductInfo.class, "no price for article " + id);
            }
        }
        return format(context, lowest, withPrefix, true);
    }

    /**
     * The lowest of an article's own base prices (an article of a store's price list), in the
     * currency of the installed resources. Null when it has none.
     */
    public static Money getLowestPrice(Article article, ArticleProvider provider, boolean discounted) {
        List<Price> prices = null;
        if (discounted && article.getDiscountPrices() != null) {
            prices = article.getDiscountPrices().getPrices();
        } else if (article.getBasePrices() != null) {
            prices = article.getBasePrices().getPrices();
        }
        if (prices == null || prices.isEmpty()) {
            return null;
        }
        int lowest = Integer.MAX_VALUE;
        for (Price p : prices) {
            lowest = Math.min(lowest, p.getPrice());
        }
        try {
            return Money.moneyOf(provider.getCurrency(), lowest);
        } catch (EntityNotFoundException e) {
            Log.e(UtilProductInfo.class, e);
            return null;
        }
    }

    public static String getLowestPrice(Article article, ArticleProvider provider, Context context, boolean discounted) {
        return format(context, getLowestPrice(article, provider, discounted), false, false);
    }

    /**
     * The base price of one article; withPrefix puts "from" before it, withAsterisk marks it with
     * the disclaimer's asterisk. "" when the article has no price.
     */
    public static String getPrice(int articleId, boolean withPrefix, Context context, ArticleProvider provider, boolean withAsterisk) {
        try {
            return format(context, provider.getArticleBasePrice(articleId), withPrefix, withAsterisk);
        } catch (EntityNotFoundException e) {
            Log.d(UtilProductInfo.class, "no price for article " + articleId);
            return "";
        }
    }

    private static String format(Context context, Money money, boolean withPrefix, boolean withAsterisk) {
        if (money == null) {
            return "";
        }
        String price = Formatter.formatMoney(context, money, withAsterisk ? Asterisks.LEVEL_ONE : Asterisks.LEVEL_NONE);
        return withPrefix ? context.getString(R.string.price_from, price) : price;
    }

    public static String getSubtitleForPaperType(ArticlePaper paper, Context context) {
        if (paper == null) {
            return null;
        }
        switch (paper) {
            case BookPrintGlossy:
            case BookPrintMatt:
            case BookPrintPremiumMatt:
                return context.getString(R.string.paper_subtitle_print);
            case BookPhotopaperGlossy:
            case BookPhotopaperMatt:
            case CalendarPhotopaperGlossy:
                return context.getString(R.string.paper_subtitle_photopaper);
            default:
                return context.getString(R.string.paper_subtitle_premium);
        }
    }

    /**
     * The shortest shipping time of the article in days ("3"), standard (non-express) shipping
     * only; null when the article names none.
     */
    public static String getShortestShippingTime(Article article, DeliveryType deliveryType) {
        int[] range = shippingRange(article);
        return range == null ? null : String.valueOf(range[0]);
    }

    /**
     * The shipping time over all the articles: "3" when all ship alike, else "3-5"; null when none
     * names a shipping time.
     */
    public static String getLongestAndShortestShippingTime(List<Integer> articleIds, ArticleProvider provider, DeliveryType deliveryType) {
        int min = Integer.MAX_VALUE;
        int max = -1;
        for (Integer id : articleIds) {
            try {
                int[] range = shippingRange(provider.getArticleById(id));
                if (range != null) {
                    min = Math.min(min, range[0]);
                    max = Math.max(max, range[1]);
                }
            } catch (EntityNotFoundException e) {
                Log.d(UtilProductInfo.class, "unknown article " + id);
            }
        }
        if (max < 0) {
            return null;
        }
        return min == max ? String.valueOf(min) : min + "-" + max;
    }

    private static int[] shippingRange(Article article) {
        if (article == null || article.getShippingTimes() == null || article.getShippingTimes().getShippingTimes() == null) {
            return null;
        }
        int[] range = null;
        for (OrderCalculationShippingTime t : article.getShippingTimes().getShippingTimes()) {
            if (t.getExpress() != 0) {
                continue;
            }
            try {
                int min = Integer.parseInt(t.getMinTime().trim());
                int max = t.getMaxTime() == null ? min : Integer.parseInt(t.getMaxTime().trim());
                if (range == null) {
                    range = new int[]{min, max};
                } else {
                    range[0] = Math.min(range[0], min);
                    range[1] = Math.max(range[1], max);
                }
            } catch (RuntimeException e) {
                Log.d(UtilProductInfo.class, "unreadable shipping time of article " + article.getId());
            }
        }
        return range;
    }

    /**
     * The print size of a size category ("10 x 15 cm"), or "" for a category without a size.
     */
    public static String getReadablePrintSize(Context context, ArticleCategory category, ArticleProvider provider) {
        Vec2i size = ArticleCategory.getProductSizeInCM(category);
        if (size == null) {
            return "";
        }
        return context.getString(R.string.print_size_cm, size.x, size.y);
    }

    /**
     * The sub-products of a category (papers, or covers and papers), the cheapest first.
     */
    public static List<SubProductInfo> getSortedSubProductInfos(ArticleProvider provider, Context context, ArticleCategory category,
                                                                boolean extractCovers, boolean extractPapers, boolean getPrices,
                                                                boolean getDeliveryTimes, boolean withTabSubTitles) {
        List<SubProductInfo> infos = new ArrayList<>(SubProductInfo.getSubProductInfos(context, provider, category, extractCovers,
                extractPapers, getPrices, getDeliveryTimes, withTabSubTitles));
        Collections.sort(infos, (a, b) -> Long.compare(digits(a.getPrice()), digits(b.getPrice())));
        return infos;
    }

    private static long digits(String price) {
        if (price == null) {
            return Long.MAX_VALUE;
        }
        String d = price.replaceAll("\\D", "");
        return d.isEmpty() ? Long.MAX_VALUE : Long.parseLong(d);
    }
}
