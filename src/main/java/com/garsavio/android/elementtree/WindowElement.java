/*
 * Element for a window's root view. Its children are the content view, or the root's direct
 * children when they are the same view, plus an optional secondary view. Each child is shifted by
 * offsets from walkAncestors so its Left and Top become absolute. refresh resets the offsets and
 * calls fillProperties, which subclasses override, and the constructors trigger this during
 * construction. getChildren builds children under the shared treeLock.
 */
package com.garsavio.android.elementtree;

import android.app.Activity;
import android.app.TabActivity;
import android.view.View;
import android.view.ViewGroup;

import com.garsavio.android.UiElement;
import com.garsavio.android.helpers.Bounds;
import com.garsavio.util.ErrorLog;

import java.util.ArrayList;
import java.util.Properties;

public class WindowElement extends AndroidViewElement {
	private View contentView;
	private View rootView;
	/**
	 * Optional extra child, the action bar view found by ActivityElement; null for dialogs and
	 * popups.
	 */
	private View secondaryView;
	private boolean active;

	/**
	 * Running sums of ancestor getLeft/getTop, filled during fillProperties and read in
	 * createOffsetElement.
	 */
	private int offsetX = 0;
	private int offsetY = 0;

	public WindowElement(View rootView, View content, View secondaryView, UiElement parent, boolean active)
	{
		super(rootView, parent);
		this.initialize(rootView, content, secondaryView, active);		
	}

	public WindowElement(View rootView, View content, UiElement parent, boolean active)
	{
		super(rootView, parent);
		this.initialize(rootView, content, null, active);
	}

	private UiElement createOffsetElement(View view, UiElement parent)
	{
		UiElement childElement = new AndroidViewElement(view, parent);
		//apply offset for absolute positioning
		Properties props = childElement.getProperties();
		// Assumes the child stored Integer Left and Top values; a missing entry throws on
		// unboxing, and getChildren then logs it and returns the children built so far.
		int valLeft = (Integer)props.get("Left");
		props.put("Left", valLeft + offsetX);
		int valTop = (Integer)props.get("Top");
		props.put("Top", valTop + offsetY);

		return childElement;
	}

	private void initialize(View rootView, View content, View secondaryView, boolean active)
	{
		this.contentView = content;
		this.secondaryView = secondaryView;
		this.rootView = rootView;
		this.active = active;

		this.refresh();		
	}

	/**
	 * Example: root R, R's child A, and A's child C as content, called as (R, C, C). C is swapped
	 * for its parent A, A's offset is added, and the recursion stops at R. So C's own position is
	 * excluded. If content is the root itself, nothing is added.
	 */
	protected void walkAncestors(View recentView, View contentView, View secondaryView) 
	{
		if(recentView == contentView)
			return;

		//check for secondary window view
		if(contentView == secondaryView)
			contentView = this.getParentView(secondaryView);

		this.addOffset(contentView);

		View parent = this.getParentView(contentView);
		if(parent != null)
			walkAncestors(recentView, parent, secondaryView);
	}

	protected void fillProperties(View view, View contentView, boolean active)
	{
		this.putProperty("FormType", "Window");
		this.putProperty("Active", active);   

		
		String title = "(none)";
		// The title is the activity's simple class name, or "TabActivity" for TabActivity
		// subclasses. It stays "(none)" when the parent is not an ActivityElement.
		if(this.parentElement instanceof ActivityElement)
		{
			ActivityElement activity = (ActivityElement)this.parentElement;
			Activity packageActivity = activity.getActivity();
			
			android.content.ComponentName callingActivity = packageActivity.getCallingActivity();
			
			if(!(packageActivity instanceof TabActivity))
			{
				title = packageActivity.getClass().getSimpleName();
			}
			else {				
				title = "TabActivity";
			}
		}
		this.putProperty("Title", title);

		this.walkAncestors(view, contentView, contentView);
	}

	@Override
	protected Bounds getAbsoluteBounds()
	{
		return this.getBounds();
	}

	protected void addOffset(View contentView)
	{
		offsetY += contentView.getTop();
		offsetX += contentView.getLeft();
	}

	protected View getParentView(View view)
	{
		try
		{
			// The root's parent is a ViewParent that need not be a View; the failed cast, or a
			// null view, returns null and ends walkAncestors.
			return (View)view.getParent();
		}
		catch(Exception exc)
		{
			return null;
		}
	}

	@Override
	public void refresh() 
	{
		super.refresh();
		// walkAncestors only adds to these fields, so without the reset every refresh would shift
		// children further.
		offsetX = 0;
		offsetY = 0;
		this.fillProperties(rootView, contentView, active);
	}

	@Override
	public ArrayList getChildren() 
	{    	
		ArrayList elements = new ArrayList();

		try 
		{
			try {
				// The lock is released in finally even when building a child throws.
				treeLock.lock();

				// Content differing from the root means tree simplification found a content view,
				// which becomes the sole main child. Otherwise the root's direct children are each
				// added.
				if(contentView != this.getView())
				{
					//add shifted view
					UiElement child = this.createOffsetElement(contentView, this);
					elements.add(child);
				}
				else if(contentView instanceof ViewGroup)
				{
					//window has no separate content view, add child nodes         
					ViewGroup group = (ViewGroup)contentView;
					for(int i=0;i<group.getChildCount();i++)
					{
						View innerView = group.getChildAt(i);
						UiElement child = this.createOffsetElement(innerView, this);
						elements.add(child);
					}
				}

				if(this.secondaryView != null)
				{
					//add shifted view
					UiElement child = this.createOffsetElement(secondaryView, this);
					elements.add(child);            	
				} 
			}
			catch (Exception e) 
			{
				ErrorLog.logError(e);
			}
		} 
		catch (Throwable re) 
		{
		}
		finally 
		{
			treeLock.unlock();
		}
		return elements;
	}	
}
