/*
 * Holds one row of sub-product data (title, subtitle, cover, paper, page limit, delivery text and
 * formatted price) and builds lists of such rows from an ArticleProvider for one price-list
 * category. getSubProductInfo wraps the builder in a Callable, so the provider is queried only
 * when that callable is run. With both extractCovers and extractPapers set, one row is made for
 * each cover and paper pair; otherwise one row is made for each paper, based on its cheapest
 * article.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.utils.UtilDelivery;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import std.Callable;
import std.Err;
import std.Result;

public class SubProductInfo {

	String title;
	String subTitle;
	ArticlePaper paper;
	ArticleCover cover;
	int maxPages;
	String deliveryInDays;
	String price;

	public SubProductInfo() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public int getMaxPages() {
		return maxPages;
	}

	public void setMaxPages(int maxPages) {
		this.maxPages = maxPages;
	}

	public String getDeliveryInDays() {
		return deliveryInDays;
	}

	public void setDeliveryInDays(String deliveryInDays) {
		this.deliveryInDays = deliveryInDays;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setCover(ArticleCover cover) {
		this.cover = cover;
	}

	public void setPaper(ArticlePaper paper) {
		this.paper = paper;
	}

	public ArticlePaper getPaper() {
		return paper;
	}

	public ArticleCover getCover() {
		return cover;
	}

	public static Callable<Result<List<SubProductInfo>, ? extends Err<?>>> getSubProductInfo(final Context context, final ArticleProvider provider,
		final ArticleCategory pricelistCategory, final boolean extractCovers, final boolean extractPapers, final boolean getPrices,
		final boolean getDeliveryTimes, final boolean withTabSubTitles) {
		// The callable always yields Result.ok, even when the list is empty because a provider
		// lookup failed inside the builder.
		return () -> Result.ok(getSubProductInfos(context, provider, pricelistCategory, extractCovers, extractPapers, getPrices, getDeliveryTimes, withTabSubTitles));
	}

	public static List<SubProductInfo> getSubProductInfos(final Context context, final ArticleProvider provider, final ArticleCategory pricelistCategory,
		final boolean extractCovers, final boolean extractPapers, final boolean getPrices, final boolean getDeliveryTimes,
		final boolean withTabSubTitles) {

		Article article;
		List<SubProductInfo> result = new ArrayList<>();

		try {
			// Both flags must be true; if only one is set, the per-paper branch below runs.
			if (extractCovers && extractPapers) {

				for (ArticleCover cover : provider.getCovers(pricelistCategory).keySet()) {

					for (ArticlePaper paper : provider.getPapers(pricelistCategory, cover).keySet()) {
						article = provider.getArticle(pricelistCategory, cover, paper);
						SubProductInfo subProductInfo = new SubProductInfo();
						// The title joins the article's cover and the paper's enum name with an en
						// dash.
						subProductInfo.setTitle(article.getCover() + " – " + paper.name());
						subProductInfo.setMaxPages(article.getMaxPages());

						// get price
						if (getPrices) {
							subProductInfo.setPrice(UtilProductInfo.getPrice(article.getId(), true, context, provider, false));
						}

						if (withTabSubTitles) {
							subProductInfo.setSubTitle(UtilProductInfo.getSubtitleForPaperType(paper, context));
						}

						// In this branch the delivery text is set whenever shipping times exist,
						// whatever getDeliveryTimes says.
						if (article.getShippingTimes() != null) {
							subProductInfo.setDeliveryInDays(
								UtilProductInfo.getShortestShippingTime(article, UtilDelivery.getMailOrderOrFirstAvailableDeliveryType(provider, article.getId())));
						}

						subProductInfo.setCover(cover);
						subProductInfo.setPaper(paper);

						result.add(subProductInfo);
						Log.d(SubProductInfo.class, "SubProduct-Cover: " + article.getCover() + ", Paper: " + paper.name() + ", MaxPages: " + article.getMaxPages());
					}
				}
			} else {
				for (Map.Entry<ArticlePaper, List<Integer>> entry : provider.getPapers(pricelistCategory).entrySet()) {

					SubProductInfo subProductInfo = new SubProductInfo();
					Article cheapestPriceSubProduct = null;
					// Starts at Integer.MAX_VALUE so that any real price is lower. The strict
					// comparison keeps the first match on ties: base prices 499, 399, 399 select
					// the article holding the first 399.
					int cheapestPriceCents = Integer.MAX_VALUE;

					for (Integer id : entry.getValue()) {
						Article articleToCheck = provider.getArticleById(id);

						for (Price price : articleToCheck.getBasePrices().getPrices()) {
							if (price.getPrice() < cheapestPriceCents) {
								cheapestPriceSubProduct = articleToCheck;
								cheapestPriceCents = price.getPrice();
							}
						}
					}

					// Delivery time and price below come from the cheapest article found for this
					// paper.
					if (getDeliveryTimes && cheapestPriceSubProduct.getShippingTimes() != null) {
						subProductInfo.setDeliveryInDays(UtilProductInfo
							.getShortestShippingTime(cheapestPriceSubProduct, UtilDelivery.getMailOrderOrFirstAvailableDeliveryType(provider, cheapestPriceSubProduct.getId())));
					}

					// The title is the paper's enum name only, with no cover part.
					subProductInfo.setTitle(entry.getKey().name());
					subProductInfo.setPaper(entry.getKey());
					if (withTabSubTitles) {
						subProductInfo.setSubTitle(UtilProductInfo.getSubtitleForPaperType(entry.getKey(), context));
					}
					if (getPrices) {
						subProductInfo.setPrice(UtilProductInfo.getPrice(cheapestPriceSubProduct.getId(), true, context, provider, false));
					}

					result.add(subProductInfo);
				}
			}
		} catch (EntityNotFoundException e) {
			// A missing entity stops the whole build; rows added before the failure are still
			// returned.
			Log.d(SubProductInfo.class, "Could not get SubProductInfo for category: " + pricelistCategory);
		}

		return result;
	}
}
