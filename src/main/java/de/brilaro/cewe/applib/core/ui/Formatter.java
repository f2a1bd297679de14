package de.brilaro.cewe.applib.core.ui;

import android.content.Context;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.core.i18n.Money;

/**
 * Texts of prices, delivery types and shipment methods as the screens show them.
 */
public final class Formatter {

    private Formatter() {
    }

    private static Locale locale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    /**
     * @return the amount with its currency in the device's locale, e.g. "12,99 €"
     */
    public static String formatMoney(Context context, Money money) {
        NumberFormat f = NumberFormat.getCurrencyInstance(locale(context));
        try {
            Currency c = Currency.getInstance(money.getCurrency().getISOCode());
            f.setCurrency(c);
            f.setMaximumFractionDigits(c.getDefaultFractionDigits());
            f.setMinimumFractionDigits(c.getDefaultFractionDigits());
        } catch (IllegalArgumentException e) {
            return money.doubleValue() / money.getSubunit().getDivisor() + " " + money.getCurrency().getISOCode();
        }
        return f.format(money.doubleValue() / money.getSubunit().getDivisor());
    }

    /**
     * @return the amount followed by the asterisks of the level
     */
    public static String formatMoney(Context context, Money money, int asterisksLevel) {
        return formatMoney(context, money) + Asterisks.get(asterisksLevel);
    }

    /**
     * @param html with true the asterisks are set as superscript in HTML
     */
    public static String formatMoney(Context context, Money money, int asterisksLevel, boolean html) {
        String a = Asterisks.get(asterisksLevel);
        return formatMoney(context, money) + (html && !a.isEmpty() ? "<sup>" + a + "</sup>" : a);
    }

    /**
     * @return the starting price: "from" and the amount
     */
    public static String formatMoneyOf(Context context, Money money, int asterisksLevel, boolean html) {
        return context.getString(R.string.price_from, formatMoney(context, money, asterisksLevel, html));
    }

    public static String formatDeliveryType(Context context, CWResources resources, DeliveryType type) {
        if (type == null) {
            return "";
        }
        switch (type) {
            case POINT_OF_SALES:
                return context.getString(R.string.delivery_type_point_of_sales);
            case ON_SITE:
                return context.getString(R.string.delivery_type_on_site);
            default:
                return context.getString(R.string.delivery_type_mail_order);
        }
    }

    public static String formatShipmentMethod(Context context, CWResources resources, ShipmentMethod method) {
        if (method == null) {
            return "";
        }
        if (method == ShipmentMethod.STANDARD_DELIVERY) {
            return context.getString(R.string.shipment_method_standard);
        }
        return context.getString(method.arePickupPointsAvailable() ? R.string.shipment_method_pickup : R.string.shipment_method_delivery,
                method.name().replace('_', ' '));
    }
}
