/*
 * Fills a product-info view for one calendar format. The format supplies the title and subtitle,
 * and the article provider supplies the sorted sub-product entries for the format's article
 * category. A price disclaimer is set for that category. Every call re-registers setCalendarFormat
 * as the reconstruction method with its own format argument, so the view can be rebuilt from the
 * same input.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info.ViewProductInfo;

import java.util.List;

public class ViewProductInfoCalendarFormat extends ViewProductInfo
{
    public ViewProductInfoCalendarFormat(@NonNull final Context context)
    {
        this(context, null);
    }

    public ViewProductInfoCalendarFormat(@NonNull final Context context,
                                         @Nullable final AttributeSet attr)
    {
        this(context, attr, 0);
    }

    public ViewProductInfoCalendarFormat(@NonNull final Context context,
                                         @Nullable final AttributeSet attr,
                                         @AttrRes final int defStyle)
    {
        super(context, attr, defStyle);
        // Registers the reconstruction method with a null format until setCalendarFormat supplies
        // a real one.
        setReconstructionMethod(this::setCalendarFormat, null);
    }

    public void setCalendarFormat(ViewContext vc, CalendarFormat calendarFormat) throws InterruptedException
    {
        // Stores this call's format so that a rebuild repeats the same content; this must come
        // before the slow lookup below, so it is set even if that lookup is interrupted.
        setReconstructionMethod(this::setCalendarFormat, calendarFormat);
        // Fetches the sub-products of the format's category, already sorted by the utility, using
        // the fixed flag set passed here; this may throw InterruptedException, which leaves the
        // title and disclaimer unset.
        List<SubProductInfo> subProductInfos =
                UtilProductInfo.getSortedSubProductInfos(vc.getArticleProvider(), getContext(),
                        calendarFormat.getArticleCategory(), false, false, true, true,
                        false);

        String title = calendarFormat.getTitle(vc);
        String info = calendarFormat.getSubtitle(vc);

        setTitle(title);
        setSubtitle(info);

        setDisclaimerConfig(new DisclaimerConfig(
                PriceDisclaimer.DisclaimerType.NORMAL,
                calendarFormat.getArticleCategory(), PriceListCategories.allCategories()));

        // Appends each sub-product in sorted order; an empty list simply adds no entries.
        for(SubProductInfo subProductInfo : subProductInfos)
            addSubProductInfo(subProductInfo, true);

        // The content above may be set from a forked task, so the layout pass is posted through
        // the main-thread runner.
        main.run(this::forceLayout);
    }
}
