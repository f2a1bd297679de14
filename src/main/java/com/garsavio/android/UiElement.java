/*
 * Defines what every node of the automation tree provides: an id, properties, parent and child
 * links, the backing view and its bounds, visibility, and hit testing by coordinates. It also
 * covers event injection, attribute setting, depth, release, and capturing the element as image
 * bytes.
 */
package com.garsavio.android;

import android.view.MotionEvent;
import android.view.View;

import com.garsavio.android.helpers.Bounds;

import java.util.ArrayList;
import java.util.Properties;

public interface UiElement {
	int getId();
	void setId(int id);
	Properties getProperties();
	void refresh();
	ArrayList getChildren();
	UiElement getParent();
    public View getView();


    public void invalidate();

    public Bounds getBounds();


    boolean isVisible();

    void injectEvent(MotionEvent event);

	void release();

    void setAttribute(String property, Object value);
    void setNamedAttribute(String attributeGroup, Object property, Object value);

    void setDepth(int depth);
    
    byte[] captureBytes(String format, int quality, boolean selfOnly);

    UiElement findTopmostAt(float x, float y);

	UiElement findElementAt(float x, float y);
}
