/*
 * Walks Android view hierarchies upward through getParent, stopping where a parent is not a View.
 * Along the way it finds child indexes, accumulated offsets and ancestors matched by class name.
 */
package com.garsavio.android.helpers;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewTreeUtils {

	public static int indexOfChild(ViewGroup parent, View child) {
		int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			if (parent.getChildAt(i) == child) {
				return i;
			}
		}
		return -1;
	}



	/**
	 * Sums getLeft and getTop of v and of each ancestor below ancestor, giving v's position in
	 * ancestor's coordinates with scroll offsets left out. For example, v at left 10 inside a
	 * parent at left 30 gives 40 when the grandparent is the ancestor. If ancestor is never
	 * reached, the sum up to the top View is returned.
	 */
	public static int[] offsetFromAncestor(View v, View ancestor) {
		int[] result = {0, 0};
		while (v != null) {
			if (v == ancestor) {
				return result;
			}
			result[0] += v.getLeft();
			result[1] += v.getTop();
			v = getParentView(v);
		}
		return result;
	}

	public static ViewGroup findAncestorByClass(View v, String clazz) {
		while (v != null) {
			// Matches the exact runtime class name only, so unlike ancestorsUntilClass a subclass
			// does not match.
			if (v.getClass().getName().equals(clazz)) {
				return (ViewGroup) v;
			}
			v = getParentView(v);
		}
		return null;
	}


	/**
	 * Collects v and its ancestors up to and including the first whose class, or any superclass of
	 * it, has the given name. Returns null when none matches.
	 */
	public static ArrayList ancestorsUntilClass(View v, String clazz) {
		ArrayList views = new ArrayList();
		while (v != null) {
			views.add(v);
			if (Reflection2.getClassNames(v).contains(clazz)) {
				return views;
			}
			v = getParentView(v);
		}
		return null;
	}

	public static View parentMatchingClass(View v, String clazz) {
		View parent = getParentView(v);
		if (parent == null)
			return null;

		// Checks only the direct parent, but against its whole superclass chain.
		if (Reflection2.getClassNames(parent).contains(clazz)) {
			return parent;
		}
		return null;
	}


//	returns null if the parent is not a view

	protected static View getParentView(View v) {
		try {
			// The ClassCastException is caught here, so the upward walks above end at the topmost
			// View.
			return (View) v.getParent();
		} catch (Exception e) {
			return null;
		}
	}

}
