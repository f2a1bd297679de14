/*
 * Keeps the id-to-element index that lookups use, giving each registered element an id derived
 * from its backing object. Application elements get id 0. Activity elements take the id of their
 * activity, and other elements the id of their view; that id is computed once from hashCode and
 * then cached per object. Registration also hands WebViews to the web view registry and records
 * EditTexts in a list, and clear empties all of these together.
 */
package com.garsavio.android;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.garsavio.android.elementtree.ActivityElement;
import com.garsavio.android.elementtree.ApplicationElement;
import com.garsavio.android.webcache.WebViewRegistry;
import com.garsavio.util.ErrorLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ElementRegistry {

    private Map elementsById = new HashMap();
    private Map idsByElement = new HashMap();
    private List editTexts = new ArrayList();


    public UiElement getElementById(int id) {
        return elementsById.containsKey(id) ? (UiElement) elementsById.get(id) : null;
    }

    /**
     * Registering again for the same view or activity reuses the cached id, so the new element
     * replaces the earlier one under that key. The id is also written back onto the element.
     * Example: a view whose hashCode is 12345 is stored and tagged with id 12345.
     */
    public void register(UiElement element) {
        Integer id = 0;


        if (element instanceof ApplicationElement) {
            id = 0;
            storeId(element, id);
        } else {
            Object view;
            if (element instanceof ActivityElement) {
                view = ((ActivityElement) element).getActivity();
                id = idFor(view);
            } else {
                view = element.getView();
                id = idFor(view);
            }
        }

        elementsById.put(id, element);
        trackSpecialView(element);
        element.setId(id);
    }

    /**
     * Linear search over all registered elements, comparing views with equals. A miss logs a
     * warning and returns null; because the warning dereferences view, view must be non-null when
     * nothing matches.
     */
    public UiElement findByView(View view) {
        for (UiElement e : (Collection<UiElement>) elementsById.values()) {
            if (e.getView() != null && e.getView().equals(view))
                return e;
        }
        ErrorLog.warn("Could not find element " +  view.getClass().getName() + " (" + view.toString() + ")");
        return null;
    }

    public UiElement getElement(View view) {
        return findByView(view);
    }

    /**
     * Puts the element back under its current id, overwriting whatever is at that key; a null
     * argument is ignored.
     */
    public void reindex(UiElement oldItem) {
        if (oldItem != null)
            elementsById.put(oldItem.getId(), oldItem);
    }

    /**
     * The first id computed for an object sticks, so a later change in its hashCode does not move
     * it.
     */
    private int idFor(Object obj) {
        if (!idsByElement.containsKey(obj)) {
            idsByElement.put(obj, obj.hashCode());
        }
        return (Integer) idsByElement.get(obj);
    }

    private void storeId(UiElement element, int id) {
        idsByElement.put(element, id);
    }


    /**
     * A WebView is handed to the web view registry and checked no further. An EditText is added
     * once, with duplicates filtered by contains.
     */
    private void trackSpecialView(UiElement element) {
        if (element.getView() instanceof WebView) {
            WebViewRegistry.register((WebView) element.getView());
            return;
        }
        if (element.getView() instanceof EditText) {
            EditText textBox = (EditText) element.getView();
            if (!editTexts.contains(textBox)) {
                editTexts.add(textBox);
            }
        }
    }

    public List getEditTexts() {
        return editTexts;
    }

    /**
     * Builds a new list on each call from the elements that have a view; order follows the map's
     * iteration order.
     */
    public List getViews() {
        List viewList = new ArrayList();
        for (UiElement e : (Collection<UiElement>) elementsById.values()) {
            View view = e.getView();
            if (view != null)
                viewList.add(view);
        }
        return viewList;
    }

    /**
     * Through clearEditTexts this also clears the web view registry.
     */
    public void clear() {
        this.elementsById.clear();
        this.idsByElement.clear();
        this.clearEditTexts();
    }

    public void clearEditTexts() {

        this.editTexts.clear();
        WebViewRegistry.clear();
    }
}
