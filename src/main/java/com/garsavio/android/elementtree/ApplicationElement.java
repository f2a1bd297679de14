/*
 * Root of the element tree, carrying device build identifiers as properties and holding at most
 * one ActivityElement. setActivity replaces that child, and capture, root lookup and hit testing
 * all delegate to it. With no activity set, these return null. The constructor registers the
 * element after filling its properties.
 */
package com.garsavio.android.elementtree;

import android.app.Activity;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.garsavio.android.UiElement;
import com.garsavio.android.helpers.Bounds;

import java.util.ArrayList;

public class ApplicationElement extends ElementBase {
    /**
     * Cleared before each add in setActivity, so it never holds more than one ActivityElement.
     */
    private ArrayList elements = new ArrayList();

    public ApplicationElement() {
        // Retrieve some basic device information
        this.putProperty("BuildId", Build.ID);
        this.putProperty("Device", Build.DEVICE);
        this.putProperty("Brand", Build.BRAND);
        this.putProperty("Manufacturer", Build.MANUFACTURER);
        
        super.register();
    }

    @Override
    public void injectEvent(MotionEvent event) {
    }

    @Override
    public void setAttribute(String name, Object value) {

    }

    @Override
    public void setNamedAttribute(String name, Object value, Object oldValue) {

    }

    @Override
    public byte[] captureBytes(String format, int quality, boolean fitToScreen) {

        try {

            // Capture fails quietly: with no activity set, or on any exception, the result is
            // null.
            if (elements.size() > 0) {
                UiElement rootElement = (UiElement) elements.get(0);
                return rootElement.captureBytes(format, quality, fitToScreen);
            }
        } catch (Exception exc) {
        }

        return null;
    }

    public ActivityElement getRootElement() {
        if (elements != null && elements.size() > 0)
            return (ActivityElement) elements.get(0);
        return null;
    }

    @Override
    public void refresh() {

    }

    @Override
    public ArrayList getChildren() {

        // Returns the internal list itself rather than a copy, so callers see later setActivity
        // changes and can modify the tree.
        return elements;
    }

    @Override
    public UiElement getParent() {
        return null;
    }

    @Override
    public View getView() {
        return null;
    }

    @Override
    public void invalidate() {

    }

    @Override
    public Bounds getBounds() {
        return null;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public UiElement findElementAt(float atx, float aty) {
        if (elements != null && elements.size() > 0) {
            UiElement rootElement = (UiElement) elements.get(0);
            return rootElement.findElementAt(atx, aty);
        }
        return null;
    }
    
    @Override
    public UiElement findTopmostAt(float atx, float aty) {
        if (elements != null && elements.size() > 0) {
            UiElement rootElement = (UiElement) elements.get(0);
            return rootElement.findTopmostAt(atx, aty);
        }
        return null;        
    }

    @Override
    public void release() {
    }

    public void setActivity(Activity activity) {
        // A new ActivityElement is built and registered for every call, even when the same
        // activity is passed again.
        elements.clear();
        ActivityElement activityElement = new ActivityElement(activity);
        elements.add(activityElement);
    }

    @Override
    public void setDepth(int depth) {
    }
}
