/*
 * Singleton raw Comparator that orders InfoCache.CacheEntry objects by InfoCache.compareLastUse;
 * any other argument type fails the cast.
 */
package com.brilaro.wdg.bitmap;

import java.util.Comparator;

final class InfoCacheComparator implements Comparator {
	private final static InfoCacheComparator instance = new InfoCacheComparator();


	private InfoCacheComparator() {
	}

	public static Comparator getInstance() {
		return instance;
	}

	@Override
	public int compare(Object a, Object b) {
		return InfoCache.compareLastUse((InfoCache.CacheEntry) a, (InfoCache.CacheEntry) b);
	}
}
