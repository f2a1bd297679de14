/*
 * Shows a two-part spinner for the price list, with a delivery option and a quantity, and reports
 * every change to a listener. Delivery options combine the category's delivery types with its
 * shipment methods that are not excluded; each is stored as a string id tagged with
 * DeliverySpinnerType. Quantity choices are the discount thresholds for the selected delivery,
 * gathered from the category's articles and from transfers of the same article group, always
 * including 1. The constructor builds only the layout; initLazy must be called next to fill the
 * adapters, and setListener must be called before any change or the report posted 100 ms after
 * initLazy arrives.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new.pricelist_detail;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.brilaro.android.core.ui.model.AdapterArray;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.cewe.xtci.model.ShipmentMethodExcluded;
import de.brilaro.cewe.xtci.model.Transfer;
import de.brilaro.core.lang.Pair;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.LoggerFactory;

public class ViewPriceListSpinner extends LinearLayout {

    /**
     * Text size in scaled pixels, since setTextSize with one argument uses that unit, applied to
     * every row in both adapters.
     */
    private static final int SIZE_TEXT = 15;

    private IViewSpinner mListener;
    private ViewPriceListSpinnerAndroidStyle mSpinner;

    private ArticleCategory mSelectedCategory;
    private AdapterArray<Integer> mAdapterQuantity;
    private AdapterArray<Pair<String, DeliverySpinnerType>> mAdapterDelivery;
    /**
     * When true, any spinner with at most one option is hidden after each change.
     */
    private boolean mHideUnnecassarySpinners;
    private UIController mController;
    private CWResources mCWResources;

    public ViewPriceListSpinner(UIController controller, ArticleCategory articleCategory, boolean
            hideUnnecassarySpinners) {
        super(controller.getContext());
        this.mController = controller;
        // The resources factory is fetched once from the module and reused for all article and
        // shipment lookups.
        mCWResources = this.mController.getCEWE().getModule(CWMResources.class).getFactory();
        mSelectedCategory = articleCategory;
        mHideUnnecassarySpinners = hideUnnecassarySpinners;


        // Only the empty spinner is laid out here; the adapters and listener come in initLazy.
        initUI();
    }

    private void initUI() {
        Context ctx = getContext();

        setOrientation(VERTICAL);

        mSpinner = new ViewPriceListSpinnerAndroidStyle(ctx);
        mSpinner.setGravity(Gravity.FILL);
        addView(mSpinner, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout
                .LayoutParams.WRAP_CONTENT));
    }

    /**
     * Creates both adapters, attaches them to the spinner (delivery first, quantity second), wires
     * the change listener, fills delivery before quantity and selects the first entry of each.
     */
    public void initLazy() {
        Context ctx = getContext();
        mAdapterQuantity = new AdapterArray<Integer>(ctx, new ArrayList<Integer>()) {
            @Override
            protected void setText(Integer item, TextView textView, int position) {

                String desc = null;
                int quantity = item;

                // Each threshold is shown as a range up to one below the next threshold. For
                // thresholds [1, 10, 50], row 0 reads as 1 to 9, row 1 as 10 to 49, and the last
                // row uses the open-ended string for 50; for [1, 2], row 0 has nextQuantity 1,
                // equal to itself, so the single-amount string is used.
                if (position + 1 < mAdapterQuantity.getCount()) {
                    int nextQuantity = mAdapterQuantity.getItem(position + 1) - 1;
                    if (quantity == nextQuantity) {
                        desc = mController.getResources().getString(R.string.pl_amount_unique, quantity);
                    } else {
                        desc = mController.getResources().getString(R.string.pl_amount_interval, quantity,
                                nextQuantity);
                    }
                } else {
                    desc = mController.getResources().getString(R.string.pl_amount_of, quantity);
                }
                textView.setText(desc);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Open drop-down rows use the light price list color, while the closed view below
                // uses the link color.
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                view.setTextColor(mController.getContext().getResources().getColor(R.color
                        .text_color_pricelist_light));
                view.setGravity(Gravity.START);

                view.setTextSize(SIZE_TEXT);
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(mController.getContext().getResources().getColor(R.color.href));
                view.setGravity(Gravity.START);
                view.setTextSize(SIZE_TEXT);
                return view;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }
        };
        // getView and getDropDownView set SIZE_TEXT again, which has the same value.
        mAdapterQuantity.setTextSize(15f);

        mAdapterDelivery = new AdapterArray<Pair<String, DeliverySpinnerType>>(ctx, new ArrayList<Pair<String,
                DeliverySpinnerType>>()) {

            @Override
            protected void setText(Pair<String, DeliverySpinnerType> item, TextView textView, int position) {
                // The first value of the pair is the numeric id as a string, parsed back to the
                // matching enum to get its display text.
                switch (item.getSecond()) {
                    case DeliveryType:
                        textView.setText(Formatter.formatDeliveryType(mContext, mCWResources,
                                DeliveryType.fromId(Integer.valueOf(item.getFirst()))));
                        break;
                    case ShipmentMethod:
                        textView.setText(Formatter.formatShipmentMethod(mContext, mCWResources,
                                ShipmentMethod.fromId(Integer.valueOf(item.getFirst()))));
                        break;
                    default:
                        break;
                }
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                view.setTextColor(mController.getContext().getResources().getColor(R.color
                        .text_color_pricelist_light));
                view.setGravity(Gravity.START);

                view.setTextSize(SIZE_TEXT);

                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(mController.getContext().getResources().getColor(R.color.href));
                view.setGravity(Gravity.START);
                view.setTextSize(SIZE_TEXT);
                return view;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }
        };

        // The titles follow the adapter order, so index 0 is delivery and index 1 is quantity; the
        // hiding loop and setBackgroundForSpinner rely on these indices.
        String[] titles = new String[]{getContext().getString(R.string.pl_title_delivery), getContext()
                .getString(R.string
                        .pl_title_amount)};
        mSpinner.setMultipleAdapters(new AdapterArray[]{mAdapterDelivery, mAdapterQuantity}, titles,
                mHideUnnecassarySpinners);

        mSpinner.setOnItemChangedListener((adapter, pos, isCategory) -> {
            if (adapter == mAdapterDelivery) {
                // Thresholds depend on the delivery type, so a delivery change rebuilds the
                // quantity list from the newly selected delivery.
                List<Integer> average = createAverageQuantity(mSelectedCategory);
                mAdapterQuantity.setArray(average);

                int quantity;
                // The previous quantity position is kept if the new list still has it; otherwise
                // the first entry is used. With index 3 selected and a new list of two entries,
                // the quantity becomes average.get(0), which always exists because 1 is always in
                // the list.
                if (mSpinner.getSelectedPositionByAdapter(mAdapterQuantity) >= average.size()) {
                    quantity = average.get(0);
                } else {
                    quantity = average.get(mSpinner.getSelectedPositionByAdapter(mAdapterQuantity));
                }

                // mListener is called without a null check, so setListener must have been called
                // first.
                mListener.onChangeSpinner(mSelectedCategory, quantity, mAdapterQuantity.getArray(), mAdapterDelivery
                        .getItem(pos));

            } else if (adapter == mAdapterQuantity) {
                // A quantity change reports the delivery that is currently selected in the other
                // spinner.
                mListener.onChangeSpinner(mSelectedCategory, mAdapterQuantity.getItem(pos), mAdapterQuantity
                                .getArray(),
                        mAdapterDelivery.getItem(mSpinner.getSelectedPositionByAdapter(mAdapterDelivery)));
            }

            if (mHideUnnecassarySpinners) {
                // hide spinners if they would only show one option
                for (int i = 0; i < 2; i++) {

                    final Spinner bestView = mSpinner.getSpinner(i);
                    if (bestView.getAdapter().getCount() <= 1) {
                        bestView.setVisibility(GONE);
                    } else {
                        bestView.setVisibility(VISIBLE);
                    }
                }
            }
        });

        // Delivery must be filled and selected first, since createAverageQuantity reads the
        // selected delivery item.
        mAdapterDelivery.setArray(createDelivery(mSelectedCategory));
        mSpinner.selectChildBy(mAdapterDelivery, 0);

        mAdapterQuantity.setArray(createAverageQuantity(mSelectedCategory));
        mSpinner.selectChildBy(mAdapterQuantity, 0);

        mSpinner.setBackgroundForSpinner(0, Color.WHITE);
        mSpinner.setBackgroundForSpinner(1, Color.WHITE);

        // After 100 ms both spinners are reset to their first entries and one report is sent with
        // the first quantity and the first delivery, whether or not a change event has fired.
        mController.postDelayed(() -> {

            mSpinner.selectChildBy(mAdapterDelivery, 0);
            mSpinner.selectChildBy(mAdapterQuantity, 0);

            mListener.onChangeSpinner(mSelectedCategory, mAdapterQuantity.getItem(0), mAdapterQuantity.getArray(),
                    mAdapterDelivery.getItem(0));

        }, 100);
    }

    public void setListener(IViewSpinner listener) {
        this.mListener = listener;
    }

    public interface IViewSpinner {

        /**
         * Receives the chosen amount, the full list of thresholds shown, and the selected delivery
         * pair.
         */
        void onChangeSpinner(ArticleCategory category, int amount, List<Integer> average, Pair<String,
                DeliverySpinnerType> delivery);
    }

    /**
     * Used to discriminate between possible delivery types for the spinner
     */
    protected enum DeliverySpinnerType {
        DeliveryType,
        ShipmentMethod
    }

    private List<Integer> createAverageQuantity(ArticleCategory articleCategory) {
        // Uses whichever delivery entry is currently selected in the spinner.
        int delivery = mSpinner.getSelectedPositionByAdapter(mAdapterDelivery);
        return createAverageQuantity(articleCategory, mAdapterDelivery.getItem(delivery));
    }

    private List<Integer> createAverageQuantity(ArticleCategory articleCategory, Pair<String, DeliverySpinnerType>
            shipmentMethod) {

        //set 1 as standard quantity, is always available
        Set<Integer> sorted = new TreeSet<>();
        // A TreeSet keeps the thresholds ascending and free of duplicates; 1 is always added, so
        // the result is never empty.
        sorted.add(1);

        // try to get current delivery id, 1 is used by default
        int delivery = 1;

        // Only a DeliveryType entry provides the delivery id used to match prices; a
        // ShipmentMethod entry keeps 1. For example, ("3", DeliveryType) matches prices with
        // delivery type 3, while ("5", ShipmentMethod) matches delivery type 1.
        if (shipmentMethod.getSecond() == DeliverySpinnerType.DeliveryType) {
            delivery = Integer.valueOf(shipmentMethod.getFirst());
        }

        try {
            // check for different group
            int articeId = mCWResources.getArticleProvider().getArticles(articleCategory).get(0);
            Article article = mCWResources.getArticleProvider().getArticleById(articeId);
            int articleGroup = article.getGroup();

            // find all discount prices regarding the specific shipment method id or delivery id
            for (Integer id : mCWResources.getArticleProvider().getArticles(articleCategory)) {
                Article a = mCWResources.getArticleProvider().getArticleById(id);
                if (a.getDiscountPrices() != null) {
                    for (Price p : a.getDiscountPrices().getPrices()) {
                        // Only prices whose delivery type equals the chosen id add their quantity.
                        if (delivery == p.getDeliveryType()) {
                            sorted.add(p.getQuantity());
                        }
                    }
                }
            }

            // check if group of current article is full or discounted
            for (Transfer transfer : mCWResources.getArticleProvider().getTransfers()) {
                // Transfers count only when they belong to the first article's group and have
                // discount prices.
                if (transfer.getGroup() == articleGroup && transfer.getDiscountPrices() != null) {
                    for (Price p : transfer.getDiscountPrices().getPrices()) {
                        if (delivery == p.getDeliveryType()) {
                            sorted.add(p.getQuantity());
                        }
                    }
                }
            }
        } catch (EntityNotFoundException e) {
            // When an entity is missing, the stack trace is printed and whatever thresholds were
            // collected so far are returned.
            e.printStackTrace();
        }

        return new ArrayList<Integer>(sorted);
    }

    /**
     * Get all shipment methods which are available and not excluded by the article category.
     *
     * @param articleCategory The article category
     * @return List of all available shipment methods or empty list.
     */
    private List<ShipmentMethod> createShipmentMethods(ArticleCategory articleCategory) {
        // The method ids found in the shared list are mapped to enum values; methods that are
        // excluded or unknown are dropped.
        List<ShipmentMethod> shipmentMethods = new ArrayList<>();
        List<ShipmentMethodExcluded> excludeds = new ArrayList<>();

        List<Integer> articles = mCWResources.getArticleProvider().getArticles(articleCategory);

        try {
            for (Object sm : mCWResources.getArticleProvider().getShipmentMethods()) {
                excludeds = ((de.brilaro.cewe.xtci.model.ShipmentMethod) sm).getExcludeds();

                // the method is left out when any of its exclusion entries applies
                boolean isExcluded = false;
                for (ShipmentMethodExcluded excluded : excludeds) {

                    // The shipping group always comes from the category's first article.
                    int articleGroup = mCWResources.getArticleProvider().getShippingGroupOfArticle(articles.get(0));
                    // An entry applies when it is a "group" exclusion matching the article's
                    // shipping group; for POSTCARD every entry applies. A method is therefore
                    // left out when any of its entries applies. A method with no
                    // exclusion entries is always added.
                    if ((excluded.getName().equals("group") && excluded.getValue() == articleGroup)
                            || articleGroup == ShippingGroup.POSTCARD.getId()) {
                        LoggerFactory.getLogger(getClass())
                                .warn("shipment-method {} not supported for shipping-group {}", ((de.brilaro.cewe.xtci.model.ShipmentMethod) sm)
                                        .getId(), excluded.getValue());
                        isExcluded = true;
                        break;
                    }
                }
                if (isExcluded) {
                    continue;
                }

                // Get shipment method from article provider and add it to the list if found.
                ShipmentMethod s = ShipmentMethod.fromId(Integer.valueOf(((de.brilaro.cewe.xtci.model.ShipmentMethod) sm)
                        .getId()));

                // An unknown id adds nothing.
                if (s != null) {
                    shipmentMethods.add(s);
                }
            }
        } catch (Exception e) {
            // Any failure is logged as a warning, and methods gathered before it are kept.
            Log.w(ViewPriceListSpinner.class, "failed to retrieve available shipment methods" + e.getMessage());
        }

        return shipmentMethods;
    }

    private List<Pair<String, DeliverySpinnerType>> createDelivery(ArticleCategory articleCategory) {
        // Builds the delivery types first, then the shipment methods except standard delivery, and
        // finally sorts mail order to the front.
        List<Pair<String, DeliverySpinnerType>> result = new ArrayList<Pair<String, DeliverySpinnerType>>();

        try {
            // Each allowed delivery type is stored with its id as a string.
            for (DeliveryType delivery : mCWResources.getArticleProvider().getDeliveryTypes(articleCategory)) {

                //ignore on-site delivery
                if ((delivery == DeliveryType.POINT_OF_SALES && articleCategory == ArticleCategory.Postcards) ||
                        delivery == DeliveryType.ON_SITE) {
                    continue;// postcards are not sent to point of sales
                }

                result.add(new Pair<String, DeliverySpinnerType>(delivery.getId() + "", DeliverySpinnerType
                        .DeliveryType));
            }

            List<ShipmentMethod> shipmentMethods = createShipmentMethods(articleCategory);

            for (ShipmentMethod method : shipmentMethods) {
                // ignore standard_delivery
                if (method == ShipmentMethod.STANDARD_DELIVERY) {
                    continue;
                }

                // Shipment methods are stored as string ids too, tagged ShipmentMethod so setText
                // and createAverageQuantity treat them apart.
                result.add(new Pair<String, DeliverySpinnerType>(method.getId() + "", DeliverySpinnerType
                        .ShipmentMethod));
            }

            sortDeliveryTypes(result);

        } catch (EntityNotFoundException e) {
            // On a missing entity, the list built so far is returned, unsorted if sorting had not
            // yet run.
            e.printStackTrace();
        }

        return result;
    }

    private void sortDeliveryTypes(List<Pair<String, DeliverySpinnerType>> deliveries) {
        // Only MAIL_ORDER is moved forward; every other pair compares equal, and because
        // Collections.sort is stable they keep the order in which they were added.
        Collections.sort(deliveries, (lhs, rhs) -> {
            // Mail order should always be first
            if (DeliveryType.fromId(Integer.valueOf(lhs.getFirst())) == DeliveryType.MAIL_ORDER) {
                return -1;
            } else if (DeliveryType.fromId(Integer.valueOf(rhs.getFirst())) == DeliveryType.MAIL_ORDER) {
                return 1;
            }

            return 0;
        });
    }

}
