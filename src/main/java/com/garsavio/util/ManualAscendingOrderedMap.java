/*
 * Stores values under keys while keeping them sorted by an integer order given on insert. Entries
 * live in a TreeMap whose keys wrap the caller's key with its order and compare by order alone, so
 * iteration runs by ascending order. Lookups by caller key, the duplicate checks and getSortedKeys
 * each walk every entry.
 */
package com.garsavio.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class ManualAscendingOrderedMap {

	 public ManualAscendingOrderedMap() { entries = new TreeMap(); }
    private List getOrders()
    {
        List orders = new ArrayList();
        for (Iterator<OrderableKey> iter = entries.keySet().iterator(); iter.hasNext();)
        {
            orders.add(iter.next().getOrder());
        }
        return orders;
    }
    
    public void addWithOrder (int order, Object key, Object object)
    {
        // Rejects a repeated key or a repeated order; the order check matters because the TreeMap
        // would treat two entries with equal order as one and overwrite the value.
        if (getSortedKeys().contains(key))
        {
            throw new IllegalArgumentException("Key already exists.");
        }
        if (getOrders().contains(order))
        {
            throw new IllegalArgumentException("Order already exists.");
        }
        entries.put(new OrderableKey (order, key), object);
    }
    
    public boolean containsKey (Object key)
    {
        return getSortedKeys().contains(key);
    }
    
    public boolean containsValue (Object value)
    {
        return entries.values().contains(value);
    }
    
    public List getSortedKeys()
    {
        // Keys come out by ascending order, not insert order: adding (2, "b") then (1, "a") gives
        // ["a", "b"].
        List sortedKeys = new ArrayList();
        Set<OrderableKey> keySet = entries.keySet();
        Iterator<OrderableKey> iter = keySet.iterator();
        while (iter.hasNext())
        {
            sortedKeys.add(iter.next().getKey());
        }
        return sortedKeys;
    }
    
    public Object getValue (Object key)
    {
        OrderableKey compareKey;
        Iterator<OrderableKey> iter = entries.keySet().iterator();
        while (iter.hasNext())
        {
            compareKey = iter.next();
            if (compareKey.getKey().equals(key))
            {
                // Getting by the found OrderableKey works because the TreeMap locates it through
                // compareTo on its order.
                return entries.get(compareKey);
            }
        }
        return null;
    }
    
    TreeMap entries;

	/**
	 * A key of ManualAscendingOrderedMap, sorted by its order number.
	 */
	static class OrderableKey implements Comparable<OrderableKey>
	{
		private final int order;
		private final Object key;

		OrderableKey(int order, Object key)
		{
			this.order = order;
			this.key = key;
		}

		int getOrder()
		{
			return order;
		}

		Object getKey()
		{
			return key;
		}

		@Override
		public int compareTo(OrderableKey other)
		{
			return Integer.compare(order, other.order);
		}
	}
}
