package de.brilaro.shoppingcart;

import de.brilaro.core.collections.TypedMap;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A calculated cart: the costs of each order's parts, the cart's total costs, and per shipping
 * group its shipping options and costs.
 */
public class CartOrderpartsCalculations {
    private final List<OrderWithPartsCalculation> mOrders;
    private final TypedMap mProperties;
    private final List<CostAggregated> mCosts;
    private final Cart mOriginalCart;
    private final Map<String, String> mGroupIdToShippingOptions;
    private final Map<String, String> mOrderToShippingGroup;
    private final Map<String, ShippingGroupCosts> mGroupIdToShippingGroupCosts;

    public CartOrderpartsCalculations(List<OrderWithPartsCalculation> orders, TypedMap properties, List<CostAggregated> costs,
                                      Cart originalCart, Map<String, String> groupIdToShippingOptions,
                                      Map<String, String> orderToShippingGroup, Map<String, ShippingGroupCosts> groupIdToShippingGroupCosts) {
        mOrders = orders;
        mProperties = properties;
        mCosts = costs;
        mOriginalCart = originalCart;
        mGroupIdToShippingOptions = groupIdToShippingOptions;
        mOrderToShippingGroup = orderToShippingGroup;
        mGroupIdToShippingGroupCosts = groupIdToShippingGroupCosts;
    }

    public List<OrderWithPartsCalculation> getOrders() {
        return mOrders;
    }

    public TypedMap getProperties() {
        return mProperties;
    }

    public List<CostAggregated> getCosts() {
        return mCosts;
    }

    /**
     * The cart cost of the given type, null if there is none.
     */
    public CostAggregated getCost(CostType type) {
        for (CostAggregated c : mCosts) {
            if (c.getType() == type) {
                return c;
            }
        }
        return null;
    }

    public Cart getOriginalCart() {
        return mOriginalCart;
    }

    public Map<String, String> getGroupIdToShippingOptions() {
        return mGroupIdToShippingOptions;
    }

    public Map<String, String> getOrderToShippingGroupMapping() {
        return mOrderToShippingGroup;
    }

    public Map<String, ShippingGroupCosts> getGroupIdToShippingGroupCosts() {
        return mGroupIdToShippingGroupCosts;
    }

    /**
     * The shipping group (id) the order of the content goes in, null if unknown.
     */
    public String getShippingGroupOfContent(String contentId) {
        return mOrderToShippingGroup == null ? null : mOrderToShippingGroup.get(contentId);
    }

    /**
     * The shipping groups (ids) of the cart.
     */
    public Set<String> getShippingGroups() {
        return mGroupIdToShippingGroupCosts == null ? new TreeSet<String>() : new TreeSet<>(mGroupIdToShippingGroupCosts.keySet());
    }

    public ShippingGroupCosts getShippingGroupCosts(String shippingGroup) {
        return mGroupIdToShippingGroupCosts == null ? null : mGroupIdToShippingGroupCosts.get(shippingGroup);
    }

    /**
     * The delivery times per shipping group (id), as text.
     */
    public Map<String, String> getShippingTimes() {
        return mGroupIdToShippingOptions;
    }
}
