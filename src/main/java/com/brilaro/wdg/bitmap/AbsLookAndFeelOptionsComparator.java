/*
 * Singleton raw Comparator that orders Method objects through AbsLookAndFeelOptions.compareNames;
 * passing anything other than a Method makes the cast throw ClassCastException.
 */
package com.brilaro.wdg.bitmap;

import java.lang.reflect.Method;
import java.util.Comparator;

final class AbsLookAndFeelOptionsComparator implements Comparator {
	private final static AbsLookAndFeelOptionsComparator instance = new AbsLookAndFeelOptionsComparator();


	private AbsLookAndFeelOptionsComparator() {
	}

	public static Comparator getInstance() {
		return instance;
	}

	@Override
	public int compare(Object m1, Object m2) {
		return BitmapLookAndFeelFactory.AbsLookAndFeelOptions.compareNames((Method) m1, (Method) m2);
	}
}
