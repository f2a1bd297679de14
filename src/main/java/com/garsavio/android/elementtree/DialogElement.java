/*
 * Represents a dialog root view. It reuses WindowElement's construction but fills properties with
 * a title taken from the first dialog title TextView found in the element's view. Bounds come from
 * getAbsoluteBounds, and the same offset walk runs from the content view up to the root. It never
 * has a secondary view.
 */
package com.garsavio.android.elementtree;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavio.android.UiElement;
import com.garsavio.android.helpers.Bounds;

public class DialogElement extends WindowElement
{
    public DialogElement(View view, View contentView, UiElement parent, boolean active)
    {
    	super(view, contentView, parent, active);
    }

    @Override
    protected void fillProperties(View view, View contentView, boolean active)
    {
        this.putProperty("FormType", "Dialog");
        this.putProperty("Active", active);

        String title = this.findTitleText(this.view);
        // Hashtable rejects null values, so "(none)" is stored when no title view exists.
        if(title != null)
        	this.putProperty("Title", title);
        else
        	this.putProperty("Title", "(none)");
        
        Bounds bounds = super.getAbsoluteBounds();
        this.putProperty("Top", (int)bounds.y);
        this.putProperty("Left", (int)bounds.x);
        this.putProperty("Height", (int)bounds.height);
        this.putProperty("Width", (int)bounds.width);
        this.walkAncestors(view, contentView, contentView);
    }
    
    protected final String findTitleText(View view)
    {
		// Depth-first search in child order; the first dialog title found wins, and deeper matches
		// under earlier children take precedence.
		if(com.garsavio.android.helpers.ViewTypes.isDialogTitle(view))
		{
			return ((TextView)view).getText().toString();
		}
		else if(ViewGroup.class.isInstance(view))
		{
			for(int i=0;i<((ViewGroup)view).getChildCount();i++)
			{
				View child = ((ViewGroup)view).getChildAt(i);
				
				String title = this.findTitleText(child);
				if(title != null)
					return title;
			}
		}
		
		return null;
    }
}
