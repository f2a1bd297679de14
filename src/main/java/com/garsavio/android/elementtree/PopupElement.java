/*
 * A popup root view with a fixed title of "Popup". Bounds come from getAbsoluteBounds, and the
 * offset walk runs from the content view up to the root view.
 */
package com.garsavio.android.elementtree;

import android.view.View;

import com.garsavio.android.UiElement;
import com.garsavio.android.helpers.Bounds;

public class PopupElement extends WindowElement {
	public PopupElement(View view, View content, UiElement parent, boolean active) 
	{
		super(view, content, parent, active);
	}

	@Override
	protected void fillProperties(View view, View contentView, boolean active)
	{
		this.putProperty("FormType", "Popup");
		this.putProperty("Title", "Popup");
		this.putProperty("Active", active);

		Bounds bounds = super.getAbsoluteBounds();
		this.putProperty("Top", (int)bounds.y);
		this.putProperty("Left", (int)bounds.x);
		this.putProperty("Height", (int)bounds.height);
		this.putProperty("Width", (int)bounds.width);
		// Accumulates offsets that getChildren later adds to each child's Left and Top.
		this.walkAncestors(view, contentView, contentView);
	}	
}
