/*
 * Classifies views for the automation layer in three ways: by widget type for scroll views, by
 * class-name text for framework internals such as action bars, popups, menus and dialog titles,
 * and by the knownTypes and typeMapping tables. getMappedClassName returns the name of a
 * substitute class for a view whose own class is not a mapping value. It walks typeMapping's keys
 * and takes the first key the view is an instance of.
 */
package com.garsavio.android.helpers;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.garsavio.util.ErrorLog;
import com.garsavio.util.ManualAscendingOrderedMap;

import java.util.ArrayList;
import java.util.Iterator;

public class ViewTypes {
	
	static final ManualAscendingOrderedMap typeMapping = new ViewTypeMapping();
	
    static final ArrayList knownTypes = new KnownTypeList();
	
	public static boolean isAndroid7OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

    public static boolean isScrollable(View view) {
        if (view instanceof ScrollView) {
            return true;
        }
        if (view instanceof HorizontalScrollView) {
            return true;
        }
        return false;
    }

    public static boolean isActionBarView(View view) {
        String className = view.getClass().getName();
        if (className.equals("com.android.internal.widget.ActionBarContainer")) {
            return true;
        }
        if (className.startsWith("com.actionbarsherlock.internal.widget.ActionBar")) {
            return true;
        }
        return false;
    }

    public static boolean isPopupContainer(View view) {
        String className = view.getClass().getName();
        if (className.equals("android.widget.PopupWindow$PopupViewContainer")) {
            return true;
        }
        return false;
    }

    public static boolean isMenuView(View view) {
        String className = view.getClass().getName();
        if (className.contains("com.android.internal.view.menu.")) {
            return true;
        }
        return false;
    }

    public static boolean isDialogTitle(View view) {
        String className = view.getClass().getName();
        if (className.equalsIgnoreCase("com.android.internal.widget.DialogTitle")) {
            return true;
        }
        return false;
    }

    public static boolean isActivityDecor(View view) {
        // From Android 7 the check looks at the context's class name; before that it asks whether
        // the context is an Activity.
        if (isAndroid7OrLater()) {
            return isDecorContext(view);
        } else {
            return view.getContext() instanceof Activity;
        }
    }

    private static boolean isDecorContext(View view) {
        // Class.toString() starts with "class ", so contains is used rather than equals.
        return view.getContext().getClass().toString().contains("com.android.internal.policy.DecorContext");
    }

    public static boolean isKnownType(View view) {
        try {
            Iterator knownTypesIterator = knownTypes.iterator();
		    while (knownTypesIterator.hasNext()) {
			    Class knownType = (Class)knownTypesIterator.next();
			    // isInstance also counts subclasses of a known type as known.
			    if (knownType.isInstance(view)) {
				    return true;
			    }
		    }
            return false;
        } catch (Exception e) {
			ErrorLog.logException(e);
            return false;
        }
    }

    public static String getMappedClassName(View view) {
		Class viewType = view.getClass();
		String className = viewType.getName();
		// Framework, ActionBarSherlock and android.view classes always report null, meaning no
		// substitute name.
		if (className.startsWith("com.android.internal") || className.startsWith("com.actionbarsherlock") || className.startsWith("android.widget")) {
			return null;
		}
        if (className.startsWith("android.view")) {
            return null;
        }
		// AppCompatCheckedTextView is the one support class reported under a framework name,
		// CheckedTextView.
		if (className.startsWith("android.support.v7.widget.AppCompatCheckedTextView")) {
			return "android.widget.CheckedTextView";
		}

		// A view whose exact class is already a mapping value needs no substitute and returns
		// null.
		if (typeMapping.containsValue(viewType)) {
			return null;
		}
		// Keys are tried in the order getSortedKeys returns, and the first key the view is an
		// instance of wins. If a class and its superclass are both keys, that order decides which
		// value is returned.
		Iterator typesIterator = typeMapping.getSortedKeys().iterator();
		while (typesIterator.hasNext()) {
			Class mappedType = (Class)typesIterator.next();
			if (mappedType.isInstance(view)) {
				Class mappedClassValue = (Class)typeMapping.getValue(mappedType);
				return mappedClassValue.getName();
			}
		}
		return null;
	}
}
