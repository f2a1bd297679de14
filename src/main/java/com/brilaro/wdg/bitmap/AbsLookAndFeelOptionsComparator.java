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

	@java.lang.Override
	public int compare(java.lang.Object arg0, java.lang.Object arg1) {
		return BitmapLookAndFeelFactory.AbsLookAndFeelOptions.compareNames((Method) (arg0), (Method) (arg1));
	}
}
