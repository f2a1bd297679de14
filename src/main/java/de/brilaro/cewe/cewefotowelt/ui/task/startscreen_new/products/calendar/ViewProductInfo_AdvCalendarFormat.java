/*
 * Fills a product-info view for one advent calendar type. The type gives title, subtitle, main
 * text and price, and the price is resolved through the view context's article provider. The
 * disclaimer is fixed to the AdventCalendar category, whatever type is passed. Unlike the regular
 * calendar format view, this view registers no reconstruction method.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info.ViewProductInfo;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;

public class ViewProductInfo_AdvCalendarFormat extends ViewProductInfo
{

	public ViewProductInfo_AdvCalendarFormat(@NonNull Context context)
	{
		super(context);
	}

	public ViewProductInfo_AdvCalendarFormat(@NonNull Context context,
			@Nullable AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ViewProductInfo_AdvCalendarFormat(@NonNull Context context,
			@Nullable AttributeSet attrs, @AttrRes int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public void setAdventCalendarType(ViewContext vc, AdventCalendarType calendarType) throws InterruptedException
	{
        ArticleProvider articleProvider = vc.getArticleProvider();

		setTitle(calendarType.getTitle(getContext()));
		setSubtitle(calendarType.getSubtitle(getContext()));
		setMainText(calendarType.getInfoText(getContext()));
		// Only the price needs the article provider; the text fields come from resources through
		// the context.
		setPrice(calendarType.getPrice(getContext(), articleProvider));
        // The disclaimer category is fixed rather than taken from calendarType, so every advent
        // type shows the same disclaimer.
        setDisclaimerConfig(new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, ArticleCategory.AdventCalendar, PriceListCategories.allCategories()));
	}
}
