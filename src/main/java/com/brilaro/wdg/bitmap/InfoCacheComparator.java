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
	public int compare(Object arg0, Object arg1) {
		return InfoCache.compareLastUse((InfoCache.CacheEntry) (arg0), (InfoCache.CacheEntry) (arg1));
	}
}
