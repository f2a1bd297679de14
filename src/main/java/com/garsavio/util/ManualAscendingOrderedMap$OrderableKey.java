package com.garsavio.util;

/**
 * A key of ManualAscendingOrderedMap, sorted by its order number.
 */
class ManualAscendingOrderedMap$OrderableKey implements Comparable<ManualAscendingOrderedMap$OrderableKey>
{
	private final int order;
	private final Object key;

	ManualAscendingOrderedMap$OrderableKey(int order, Object key)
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
	public int compareTo(ManualAscendingOrderedMap$OrderableKey other)
	{
		return Integer.compare(order, other.order);
	}
}
