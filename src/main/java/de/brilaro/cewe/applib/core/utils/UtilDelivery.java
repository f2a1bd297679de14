/*
 * Chooses a delivery type for a product id or an article category. Mail order is preferred, and
 * the first type the provider lists is used only when mail order is missing from a non-empty list.
 * The two overloads differ only in which provider lookup they call.
 */
package de.brilaro.cewe.applib.core.utils;

import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;

import java.util.ArrayList;
import java.util.List;

public class UtilDelivery
{

    /**
     * Example: a listed [A, MAIL_ORDER] gives MAIL_ORDER, [A, B] gives A, and an empty list gives
     * MAIL_ORDER even though the provider offers no type at all.
     */
    public static DeliveryType getMailOrderOrFirstAvailableDeliveryType( ArticleProvider articleProvider, int productId )
    {
        DeliveryType defaultDeliverType = DeliveryType.MAIL_ORDER;

        List<DeliveryType> deliveryTypes;
        try
        {
            deliveryTypes = articleProvider.getDeliveryTypes( productId );
        }
        catch( EntityNotFoundException e )
        {
            // An unknown product is treated like one with no listed types, which falls through to
            // the mail-order default.
            deliveryTypes = new ArrayList<>();
        }
        if( !deliveryTypes.contains( defaultDeliverType ) && deliveryTypes.size() > 0 )
        {
            // mail order is not available, fall back to the first available delivery type
            return deliveryTypes.get( 0 );
        }

        return defaultDeliverType;
    }

    /**
     * Same selection as the product-id overload, but the list is looked up by category.
     */
    public static DeliveryType getMailOrderOrFirstAvailableDeliveryType( ArticleProvider articleProvider, ArticleCategory category )
    {
        DeliveryType defaultDeliverType = DeliveryType.MAIL_ORDER;

        List<DeliveryType> deliveryTypes;
        try
        {
            deliveryTypes = articleProvider.getDeliveryTypes( category );
        }
        catch( EntityNotFoundException e )
        {
            deliveryTypes = new ArrayList<>();
        }

        if( !deliveryTypes.contains( defaultDeliverType ) && deliveryTypes.size() > 0 )
        {
            // mail order is not available, fall back to the first available delivery type
            return deliveryTypes.get( 0 );
        }

        return defaultDeliverType;
    }
}
