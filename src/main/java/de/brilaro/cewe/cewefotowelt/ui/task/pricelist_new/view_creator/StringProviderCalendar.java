/*
 * A decorator over a price-list string provider that sends the four interface methods unchanged to
 * the wrapped provider. It adds a lookup that turns a CalendarType into its product-name string
 * resource, resolved through that same delegate.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator;

import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.resources.ArticleCategory;

public class StringProviderCalendar implements AbsUIS_PriceList.IStringProviderPriceList
{

    /**
     * Provider that receives every forwarded call and every resource lookup; the constructor
     * stores it as given.
     */
    private AbsUIS_PriceList.IStringProviderPriceList mDelegate;

    public StringProviderCalendar(AbsUIS_PriceList.IStringProviderPriceList delegate)
    {
        mDelegate = delegate;
    }

    @Override
    public String getStringForProductCEWE(PriceListCategories categorie)
    {
        return mDelegate.getStringForProductCEWE(categorie);
    }

    @Override
    public String getStringForProductCEWE(ArticleCategory categorie)
    {
        return mDelegate.getStringForProductCEWE(categorie);
    }

    @Override
    public String getPriceString(int priceCent, boolean isExchanged)
    {
        return mDelegate.getPriceString(priceCent, isExchanged);
    }

    @Override
    public String getStringResource(int resId)
    {
        return mDelegate.getStringResource(resId);
    }

    /**
     * Six calendar types have their own string resource; any type outside the switch returns an
     * empty string. A null calendarType throws when the switch runs.
     */
    public String getStringForCalendarType(ViewCreatorCalendar.CalendarType calendarType)
    {
        switch (calendarType)
        {
            case CalA3:
                return getStringResource(R.string.pl_product_calendar_a3);
            case CalA4:
                return getStringResource(R.string.pl_product_calendar_a4);
            case CalA3Quer:
                return getStringResource(R.string.pl_product_calendar_a3across);
            case CalA4Quer:
                return getStringResource(R.string.pl_product_calendar_a4across);
            case CalTable:
                return getStringResource(R.string.pl_product_calendar_table_planer_quad);
            case AdventCalendar:
                return getStringResource(R.string.pl_product_adventcalendar);
            default:
                return "";
        }
    }

}
